/*
 * Drives the QR scanner from the main tab menu under Robolectric. A denied camera permission must
 * leave an AlertDialog showing and start no CaptureActivity. With the permission granted, the test
 * builds the requested CaptureActivity and feeds its camera preview callback synthetic NV21 frames
 * made by frame. A decoded training number must then open SingleWebActivity, and pausing the
 * scanner must release the camera.
 */
package gov.welnonex.pdac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zijunlin.zxing.demo.CaptureActivity;

import gov.welnonex.pdac.activity.MainTabActivity;
import gov.welnonex.pdac.activity.SingleWebActivity;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class ScanTest extends AppTestBase {

    /** An NV21 preview frame: white, with the QR code of text at its top left when text is given. */
    private static byte[] frame(Camera.Size size, String text) throws Exception {
        // NV21 holds a full-size luminance plane followed by interleaved chroma at quarter
        // resolution, so a 640x480 preview needs 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        // Luminance 255 paints every pixel white, and chroma 128 is the neutral midpoint, so the
        // frame has no colour cast.
        Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
        if (text != null) {
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
            for (int y = 0; y < 240; y++) {
                for (int x = 0; x < 240; x++) {
                    // Dark modules become luminance 0 and light ones 255, drawn 20 pixels in from
                    // the top left, so the preview must be at least 260 pixels wide and high for
                    // the code to fit in the luminance plane.
                    frame[(y + 20) * size.width + x + 20] = code.get(x, y) ? 0 : (byte) 255;
                }
            }
        }
        return frame;
    }

    @Test
    public void refusedCameraShowsTheDialogAndNoScanner() {
        MainTabActivity tabs = startTabs();
        tabs.imageContents.get("img_menu_qrc_ode").performClick();
        // Answers the camera request with a denial, as the system would after the user refuses it.
        tabs.onRequestPermissionsResult(136, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof androidx.appcompat.app.AlertDialog && dialog.isShowing());
        assertNull(started(CaptureActivity.class));
    }

    @Test
    public void scannerOpensTheCoursePageOfAScannedTrainingNumber() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        MainTabActivity tabs = startTabs();
        tabs.imageContents.get("img_menu_qrc_ode").performClick();
        ActivityController<CaptureActivity> controller =
                Robolectric.buildActivity(CaptureActivity.class, started(CaptureActivity.class)).setup();
        CaptureActivity scanner = controller.get();
        Camera camera = ReflectionHelpers.getField(scanner, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();

        // A frame with nothing to decode must leave the scanner running; only the next frame,
        // which carries a code, may end it.
        shadowOf(camera).invokePreviewCallback(frame(size, null));
        assertFalse(scanner.isFinishing());
        shadowOf(camera).invokePreviewCallback(frame(size, "C2021-0007"));
        Intent course = started(SingleWebActivity.class);
        assertEquals(DataUtils.qrcodeUrl + "C2021-0007", course.getStringExtra("url"));
        assertTrue(scanner.isFinishing());
        controller.pause();
        assertTrue(shadowOf(camera).isReleased());
    }
}

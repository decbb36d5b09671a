/*
 * Checks that starting the tab host copies bundled files into a pdac folder on external storage
 * when write permission is granted. It also checks that a later start leaves an existing file
 * alone, and that nothing is created when the permission request is refused.
 */
package gov.welnonex.pdac;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Environment;

import gov.welnonex.pdac.activity.MainTabActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
public class OfflineDataTest extends AppTestBase {

    private static File pdac(String path) {
        return new File(Environment.getExternalStorageDirectory(), "pdac/" + path);
    }

    @Test
    public void grantedStorageGetsTheBundledFilesOnceAndKeepsChangedOnes() throws Exception {
        // Write permission is granted before the first start so the copy happens during it.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        startTabs();
        for (String path : new String[]{"jsonp/news.jsonp", "jsonp/clause.jsonp", "ad_image/39100.jpg",
                "ad_image_p/39592.jpg", "video_image/39646.jpg", "video_mp4/3.mp4"}) {
            assertTrue(path, pdac(path).isFile());
        }
        assertEquals(Application.getNewsJsonpPath(), pdac("jsonp/news.jsonp").getPath());
        // The buffer is sized to the copied file, and the raw news resource is compared with it
        // byte for byte.
        byte[] bundled = new byte[(int) pdac("jsonp/news.jsonp").length()];
        app().getResources().openRawResource(R.raw.news).read(bundled);
        assertArrayEquals(bundled, Files.readAllBytes(pdac("jsonp/news.jsonp").toPath()));

        // The copied news file is overwritten with "{}". A second start keeps that content instead
        // of copying the bundled file again.
        FileOutputStream changed = new FileOutputStream(pdac("jsonp/news.jsonp"));
        changed.write("{}".getBytes());
        changed.close();
        startTabs();
        assertEquals("{}", new String(Files.readAllBytes(pdac("jsonp/news.jsonp").toPath())));
    }

    @Test
    public void refusedStorageCopiesNothing() {
        MainTabActivity tabs = startTabs();
        // Request code 136 is answered with a denial, and no jsonp folder appears.
        tabs.onRequestPermissionsResult(136, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(pdac("jsonp").exists());
    }
}

/*
 * Scans QR codes from the live camera preview. While the activity is resumed it holds the camera,
 * shows the preview on the layout's surface and tries a QR decode on every preview frame. The
 * camera is opened in onResume and released in onPause. The surface callbacks only record whether
 * a surface exists, and whichever side arrives second attaches the preview display. The first
 * frame that decodes opens SingleWebActivity on DataUtils.qrcodeUrl followed by the decoded text,
 * and then this screen finishes.
 */
package com.zijunlin.zxing.demo;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import gov.welnonex.pdac.DataUtils;
import gov.welnonex.pdac.R;
import gov.welnonex.pdac.activity.SingleWebActivity;
import gov.welnonex.pdac.base.BasisRoboActivity;

import java.io.IOException;

/**
 * 扫描二维码: shows the camera preview, decodes QR codes from its frames and opens the course page
 * of the scanned training number.
 */
public class CaptureActivity extends BasisRoboActivity implements SurfaceHolder.Callback,
        Camera.PreviewCallback {

    /**
     * Set only between onResume and onPause; surfaceCreated checks it, so it does nothing with a
     * camera while paused.
     */
    private Camera camera;
    /**
     * The live preview surface, or null before surfaceCreated and after surfaceDestroyed; onResume
     * uses it to give a newly opened camera the surface that outlived the pause.
     */
    private SurfaceHolder holder;
    private QRCodeReader reader = new QRCodeReader();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.capture);
        ((SurfaceView) findViewById(R.id.preview_view)).getHolder().addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        camera = Camera.open();
        camera.setPreviewCallback(this);
        // A surface that survived the pause gets no new surfaceCreated call, so the call is
        // repeated here to attach the new camera to it.
        if (holder != null) {
            surfaceCreated(holder);
        }
        camera.startPreview();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The preview callback is cleared before stopping and releasing, and the field is nulled
        // so surfaceCreated will not touch a released camera.
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The preview size is read on each frame, so the luminance source always matches the size
        // the camera delivers; the crop spans the whole frame and is not mirrored.
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The preview frames are NV21: the first width * height bytes are the luminance.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width,
                size.height, 0, 0, size.width, size.height, false);
        Result result;
        try {
            // decode throws on frames with no readable code, so most frames end in the catch below
            // and the preview keeps running.
            result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (Exception e) {
            // no code in this frame: keep scanning
            return;
        }
        // Only a decoded frame reaches this point; finish() closes the scanner, which goes through
        // onPause and releases the camera.
        Intent intent = new Intent(this, SingleWebActivity.class);
        intent.putExtra("url", DataUtils.qrcodeUrl + result.getText());
        startActivity(intent);
        finish();
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        holder = surfaceHolder;
        if (camera != null) {
            try {
                camera.setPreviewDisplay(surfaceHolder);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        holder = null;
    }
}

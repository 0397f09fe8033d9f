/*
 * Runs a one-shot camera screen. onCreate builds a full-screen SurfaceView preview with a single
 * button at the bottom. The camera is opened and configured only once that surface exists, in
 * surfaceCreated. A tap calls takePicture, and onPictureTaken either saves at once or holds the
 * bytes in picture until a second tap. save writes the bytes to the intent's output Uri and ends
 * through finishWith. The camera is released on pause, on surface loss and on finish, and
 * releaseCamera nulls the field so that repeat calls do nothing.
 */
package com.elvobex.camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import java.io.OutputStream;

/**
 * The app's own camera screen (ImageTools.createCameraIntent, when the system camera is not
 * chosen): takes one JPEG at the supported picture size nearest the asked one, with the asked
 * quality, writes it to the intent's MediaStore.EXTRA_OUTPUT and returns RESULT_OK. Without quick
 * capture the shot is kept on screen until the button is tapped again.
 */
public class CameraActivity extends Activity implements SurfaceHolder.Callback, Camera.PictureCallback, View.OnClickListener {
    /**
     * Keys of the extras that makeIntent writes and the callbacks read. A missing width or height
     * reads as 0, and a missing quality reads as 90.
     */
    private static final String EXTRA_WIDTH = "com.elvobex.camera.WIDTH";
    private static final String EXTRA_HEIGHT = "com.elvobex.camera.HEIGHT";
    private static final String EXTRA_QUALITY = "com.elvobex.camera.QUALITY";
    private static final String EXTRA_QUICK_CAPTURE = "com.elvobex.camera.QUICK_CAPTURE";

    private Camera camera;
    private Button button;
    /**
     * JPEG bytes of a shot waiting for confirmation. While this is null, a tap takes a picture
     * instead of saving one.
     */
    private byte[] picture;

    public static Intent makeIntent(Context context, int width, int height, int quality, boolean quickCapture) {
        return new Intent(context, CameraActivity.class)
                .putExtra(EXTRA_WIDTH, width)
                .putExtra(EXTRA_HEIGHT, height)
                .putExtra(EXTRA_QUALITY, quality)
                .putExtra(EXTRA_QUICK_CAPTURE, quickCapture);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        SurfaceView preview = new SurfaceView(this);
        root.addView(preview);
        button = new Button(this);
        button.setText("Take Photo");
        button.setOnClickListener(this);
        root.addView(button, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        setContentView(root);
        // The camera opens only in surfaceCreated, once the view is laid out. Until then camera
        // stays null and onClick does nothing.
        preview.getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera = Camera.open();
            Camera.Parameters params = camera.getParameters();
            // With no size extras, both values are 0 and the target area is 0, so nearestSize
            // picks the smallest supported size.
            Camera.Size size = nearestSize(params, getIntent().getIntExtra(EXTRA_WIDTH, 0), getIntent().getIntExtra(EXTRA_HEIGHT, 0));
            if (size != null)
                params.setPictureSize(size.width, size.height);
            params.setJpegQuality(getIntent().getIntExtra(EXTRA_QUALITY, 90));
            camera.setParameters(params);
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            finishWith(RESULT_CANCELED);
        }
    }

    private static Camera.Size nearestSize(Camera.Parameters params, int width, int height) {
        Camera.Size best = null;
        if (params.getSupportedPictureSizes() == null)
            return null;
        for (Camera.Size s : params.getSupportedPictureSizes()) {
            // Only areas are compared, not aspect ratios. For 1000x1000 (area 1,000,000), 1280x720
            // (921,600) is off by 78,400 and 1600x1200 (1,920,000) is off by 920,000, so 1280x720
            // wins. On a tie the earlier size stays, because the comparison is strict.
            if (best == null || Math.abs(s.width * s.height - width * height) < Math.abs(best.width * best.height - width * height))
                best = s;
        }
        return best;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    @Override
    public void onClick(View v) {
        if (picture != null) {
            save(picture);
        } else if (camera != null) {
            // The button stays disabled until onPictureTaken, so a second tap cannot start another
            // capture while one is running.
            button.setEnabled(false);
            // Only the JPEG callback is given; the shutter and raw callbacks are null.
            camera.takePicture(null, null, this);
        }
    }

    @Override
    public void onPictureTaken(byte[] data, Camera c) {
        if (getIntent().getBooleanExtra(EXTRA_QUICK_CAPTURE, false)) {
            save(data);
        } else {
            // The preview is not restarted, so the last frame stays on screen while the shot
            // waits, and the next tap saves these bytes.
            picture = data;
            button.setText("Use Photo");
            button.setEnabled(true);
        }
    }

    private void save(byte[] data) {
        // The caller must supply the target Uri under MediaStore.EXTRA_OUTPUT. Any failure while
        // opening or writing gives RESULT_CANCELED.
        Uri output = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = getContentResolver().openOutputStream(output)) {
            out.write(data);
            finishWith(RESULT_OK);
        } catch (Exception e) {
            finishWith(RESULT_CANCELED);
        }
    }

    private void finishWith(int result) {
        // The camera is released before finish, and releaseCamera nulls the field, so the later
        // onPause release does nothing.
        releaseCamera();
        setResult(result);
        finish();
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    @Override
    protected void onPause() {
        // Releasing on pause gives the camera back while the screen is hidden. When the surface is
        // created again, surfaceCreated opens the camera anew.
        releaseCamera();
        super.onPause();
    }
}

/*
 * Shows a live camera preview and hands each preview frame to a VideoTransmitController, whose
 * streaming the play/pause button starts and stops. Once camera and storage permissions are held,
 * the activity becomes the preview surface's callback. Creating the surface opens and sets up the
 * camera, a surface change restarts the preview, and destroying the surface releases the camera.
 * Setup picks the supported preview size nearest in pixel count to the configured transmit size,
 * gives that width and height to the controller, and has YV12 frames delivered through one reused
 * buffer. Leaving the foreground stops the stream.
 */
package com.renratia.mobile.symphony.ui.activities;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.widget.ImageButton;

import com.renratia.mobile.symphony.ISymphonyApplication;
import com.renratia.mobile.symphony.R;
import com.renratia.mobile.symphony.ui.controllers.impl.VideoTransmitController;
import com.renratia.mobile.symphony.ui.impl.SymphonyActivityBase;

import java.util.List;

public class VideoTransmitActivity extends SymphonyActivityBase<VideoTransmitController> implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final String TAG = "VideoTransmitActivity";

    /**
     * Opened in startCamera and set back to null by stopCamera, so it is null whenever no camera
     * is held.
     */
    Camera camera;
    SurfaceHolder previewHolder;
    /**
     * The single buffer the camera fills for every preview frame; startCamera sizes it for one
     * full YV12 frame at the chosen preview size.
     */
    byte[] previewBuffer;

    protected ImageButton getTransmitPlayPauseButton() {
        return (ImageButton) findViewById(R.id.transmitPlayPauseButton);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setController(new VideoTransmitController(this));

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.video_transmit);

        // Picks the branch from the controller's isStreaming flag, and shows the pause icon while
        // streaming and the play icon otherwise.
        getTransmitPlayPauseButton().setOnClickListener(view -> {
            if (getController().isStreaming) {
                getController().stopStream();
                getTransmitPlayPauseButton().setImageResource(R.drawable.play);
            } else {
                getController().startStream();
                getTransmitPlayPauseButton().setImageResource(R.drawable.pause);
            }
        });

        // The preview starts once both permissions are held and the surface exists. Otherwise
        // onRequestPermissionsResult calls this again after each grant.
        getPermissions();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Streaming stops whenever the activity leaves the foreground, and the icon is reset to
        // play; the camera itself is released only when the surface is destroyed.
        getController().stopStream();
        getTransmitPlayPauseButton().setImageResource(R.drawable.play);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // With setPreviewCallbackWithBuffer the camera delivers frames only into queued buffers,
        // so the one buffer must be queued again here or no further frame would arrive.
        this.camera.addCallbackBuffer(previewBuffer);
        getController().addData(data);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        startCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        configCamera();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stopCamera();
    }

    private void startCamera() {
        try {
            camera = Camera.open();
            List<Camera.Size> supportedSizes = camera.getParameters().getSupportedPreviewSizes();
            Camera.Size bestSize = supportedSizes.get(0);
            int targetPixels = ((ISymphonyApplication)getApplication()).getSettingsManager().getTransmitVideoWidth() * ((ISymphonyApplication)getApplication()).getSettingsManager().getTransmitVideoHeight();
            int minPixelDifference = Integer.MAX_VALUE;
            // Pick the preview size whose pixel count is closest to the configured transmit size
            for(Camera.Size supportedSize : supportedSizes) {
                // Strict less-than keeps the earlier size on a tie. Example: the target 640x480 is
                // 307200 pixels; 1280x720 differs by 614400 and 640x480 by 0, so 640x480 wins.
                if(Math.abs(supportedSize.width * supportedSize.height - targetPixels) < minPixelDifference) {
                    bestSize = supportedSize;
                    minPixelDifference = Math.abs(supportedSize.width * supportedSize.height - targetPixels);
                }
            }
            getController().setWidth(bestSize.width);
            getController().setHeight(bestSize.height);
            // Gives the surface the same dimensions as the preview frames.
            previewHolder.setFixedSize(bestSize.width, bestSize.height);
            // YV12 frame size with 16-byte aligned luma and chroma strides
            int yStride = (int)Math.ceil(bestSize.width / 16.0f) * 16;
            int ySliceHeight = bestSize.height;
            int uvStride = (int)Math.ceil(bestSize.width / 32.0f) * 16;
            int uvSliceHeight = bestSize.height;
            // Example for 176x144: yStride is 176 and uvStride is ceil(5.5)*16 = 96, so the frame
            // is 176*144 + (96*144/2)*2 = 25344 + 13824 = 39168 bytes.
            int frameSize = (yStride * ySliceHeight) + (uvStride * uvSliceHeight / 2) * 2;
            previewBuffer = new byte[frameSize];
            camera.setPreviewDisplay(previewHolder);

            Camera.Parameters p = camera.getParameters();
            p.setPreviewSize(bestSize.width, bestSize.height);
            p.setPreviewFormat(ImageFormat.YV12);
            camera.setParameters(p);
            // The buffer is queued before the callback is set and the preview starts, so the first
            // frame has a buffer to fill.
            camera.addCallbackBuffer(previewBuffer);
            camera.setPreviewCallbackWithBuffer(this);
            camera.startPreview();
        } catch(Exception e) {
            // Any failure, including Camera.open throwing, is only printed to the stack trace, and
            // the preview does not start.
            e.printStackTrace();
        }
    }

    private void configCamera() {
        try {
            // Runs on every surface change: the preview is stopped, reattached to the holder and
            // restarted with the buffer callback.
            camera.stopPreview();
            camera.setPreviewDisplay(previewHolder);
            camera.setPreviewCallbackWithBuffer(this);
            camera.startPreview();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private void stopCamera() {
        if(camera != null) {
            // Clears the frame callback before stopping, so onPreviewFrame is not called for a
            // released camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Each permission is requested on its own, with request code 0 for the camera and 1 for
     * storage, which match the cases in onRequestPermissionsResult.
     */
    private void getPermissions() {
        boolean getCameraPermission = false;
        boolean getStoragePermission = false;
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 0);
        } else {
            getCameraPermission = true;
        }
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        } else {
            getStoragePermission = true;
        }
        if(getCameraPermission && getStoragePermission) {
            SurfaceView preview = (SurfaceView) findViewById(R.id.svCameraPreview);
            previewHolder = preview.getHolder();
            previewHolder.addCallback(this);
            // surfaceCreated starts the camera, unless the surface already exists (a grant while
            // the screen was shown).
            if (previewHolder.getSurface() != null && previewHolder.getSurface().isValid()) {
                startCamera();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a grant calls getPermissions again, so after a denial the preview never starts.
        switch (requestCode) {
            case 0: {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getPermissions();
                }
            } break;
            case 1: {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getPermissions();
                }
            } break;
        }
    }
}

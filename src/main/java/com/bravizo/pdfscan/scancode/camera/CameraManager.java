/*
 * openDriver opens the default camera once and points its preview at the surface, turned 90
 * degrees and set to continuous focus where offered. startPreview and stopPreview track
 * previewing, so repeated calls do nothing, and requestPreviewFrame works only while previewing.
 * closeDriver stops the preview, releases the camera and drops the framing square so it is
 * measured again. Methods that touch the camera or its state synchronize on the instance.
 */
package com.bravizo.pdfscan.scancode.camera;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;

/**
 * The back camera while codes are scanned: it shows the preview on the given surface and hands
 * single preview frames (NV21 bytes, with the frame size in arg1 and arg2) to a handler.
 */
public class CameraManager {
    private final Context context;
    private Camera camera;
    private boolean previewing;
    private Rect framingRect;

    public CameraManager(Context context) {
        this.context = context;
    }

    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        if (camera == null) {
            // Camera.open without an argument gives the first back-facing camera, or null when
            // there is none, hence the IOException.
            camera = Camera.open();
            if (camera == null) {
                throw new IOException("No back camera");
            }
        }
        // Runs even when the camera is already open, so calling openDriver again attaches a new
        // surface.
        camera.setPreviewDisplay(holder);
        // This turns only the shown preview; the frame bytes handed to the handler keep the
        // sensor's orientation.
        camera.setDisplayOrientation(90);
        Camera.Parameters parameters = camera.getParameters();
        List<String> focusModes = parameters.getSupportedFocusModes();
        // Parameters are written only when the mode is supported, because setParameters rejects
        // unsupported values.
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            camera.setParameters(parameters);
        }
    }

    public synchronized boolean isOpen() {
        return camera != null;
    }

    public synchronized void closeDriver() {
        if (camera != null) {
            // The preview is stopped before release so previewing is false for the next open.
            stopPreview();
            camera.release();
            camera = null;
            framingRect = null;
        }
    }

    public synchronized void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public synchronized void stopPreview() {
        if (camera != null && previewing) {
            // Clearing the one-shot callback first stops a requested frame from arriving after the
            // preview ends.
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            previewing = false;
        }
    }

    /**
     * The next preview frame goes to handler as message what, with obj the bytes.
     */
    public synchronized void requestPreviewFrame(final Handler handler, final int what) {
        if (camera != null && previewing) {
            // A one-shot callback fires once, so every frame must be asked for; ScanDecodeHandler
            // asks again after each failed decode.
            camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    // The size is read from the camera's parameters when the frame arrives.
                    Camera.Size size = camera.getParameters().getPreviewSize();
                    handler.obtainMessage(what, size.width, size.height, data).sendToTarget();
                }
            });
        }
    }

    public synchronized void setTorch(boolean on) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        List<String> flashModes = parameters.getSupportedFlashModes();
        String mode = on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
        // When a device has no flash, the list is null or lacks the mode, and nothing is changed.
        if (flashModes != null && flashModes.contains(mode)) {
            parameters.setFlashMode(mode);
            camera.setParameters(parameters);
        }
    }

    public void zoomIn() {
        zoomBy(1);
    }

    public void zoomOut() {
        zoomBy(-1);
    }

    private synchronized void zoomBy(int step) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        if (parameters.isZoomSupported()) {
            // Clamped to 0..getMaxZoom, so at the maximum zoomIn keeps the same level and at 0
            // zoomOut does nothing.
            int zoom = Math.max(0, Math.min(parameters.getMaxZoom(), parameters.getZoom() + step));
            parameters.setZoom(zoom);
            camera.setParameters(parameters);
        }
    }

    /**
     * The square the viewfinder marks: 5/8 of the screen's shorter side, centred.
     */
    public synchronized Rect getFramingRect() {
        // Measured once and cached until closeDriver, so rotating the screen does not change it
        // while the camera stays open.
        if (framingRect == null) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            // For example on a 1080x1920 screen: side 1080*5/8 = 675, left (1080-675)/2 = 202, top
            // (1920-675)/2 = 622, giving the square 202,622 to 877,1297.
            int side = Math.min(metrics.widthPixels, metrics.heightPixels) * 5 / 8;
            int left = (metrics.widthPixels - side) / 2;
            int top = (metrics.heightPixels - side) / 2;
            framingRect = new Rect(left, top, left + side, top + side);
        }
        return framingRect;
    }
}

/*
 * start stores the camera and schedules one torch-off a minute later on the main looper. Calling
 * start again restarts the minute; stop cancels it and forgets the camera.
 */
package com.bravizo.pdfscan.scancode;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.bravizo.pdfscan.scancode.camera.CameraManager;

/**
 * Switches the torch off once the camera has scanned for a minute, so a torch left on does not
 * drain the battery.
 */
public final class InactivityTimer {
    /**
     * 60 × 1000 = 60000 ms.
     */
    private static final long TORCH_TIMEOUT_MS = 60 * 1000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private CameraManager cameraManager;
    private final Runnable torchOff = new Runnable() {
        @Override
        public void run() {
            if (cameraManager != null) {
                cameraManager.setTorch(false);
            }
        }
    };

    public InactivityTimer(Activity activity) {
    }

    public void start(CameraManager cameraManager) {
        this.cameraManager = cameraManager;
        handler.removeCallbacks(torchOff);
        // Removing first keeps one pending torch-off, so the minute counts from the latest start.
        handler.postDelayed(torchOff, TORCH_TIMEOUT_MS);
    }

    public void stop() {
        handler.removeCallbacks(torchOff);
        // After stop no torch-off is pending and no camera is held.
        cameraManager = null;
    }
}

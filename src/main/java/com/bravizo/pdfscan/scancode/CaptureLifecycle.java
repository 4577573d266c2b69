/*
 * Keeps one delayed finish task on the main looper: onActivity and onResume schedule it a full
 * five minutes ahead, and onPause and shutdown cancel it. Time spent paused does not count.
 */
package com.bravizo.pdfscan.scancode;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Closes the scanner after five minutes in which nothing was read, so a forgotten scanner does
 * not keep the camera and the screen on.
 */
public final class CaptureLifecycle {
    /**
     * 5 × 60 × 1000 = 300000 ms.
     */
    private static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;

    private final Activity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable finishTask = new Runnable() {
        @Override
        public void run() {
            activity.finish();
        }
    };

    public CaptureLifecycle(Activity activity) {
        this.activity = activity;
    }

    /**
     * Something happened: the five minutes start again.
     */
    public void onActivity() {
        // Removing first keeps at most one pending finish, so repeated calls push the deadline out
        // instead of stacking tasks.
        handler.removeCallbacks(finishTask);
        handler.postDelayed(finishTask, INACTIVITY_DELAY_MS);
    }

    public void onResume() {
        onActivity();
    }

    public void onPause() {
        handler.removeCallbacks(finishTask);
    }

    /**
     * Drops the pending task so the main looper no longer holds a reference to the activity.
     */
    public void shutdown() {
        handler.removeCallbacks(finishTask);
    }
}

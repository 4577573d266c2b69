/*
 * Coalesces bursts of prod calls into a single run of the task on the view's thread; while a run
 * is queued, further prods are ignored.
 */
package com.bravizo.reader.core;

import android.os.Build;
import android.view.View;

public class CoalescedPoster {
    protected final View mPoster;
    protected final Runnable mTask;
    protected boolean mPending;

    public CoalescedPoster(View poster, Runnable task) {
        mPoster = poster;
        mTask = task;
        mPending = false;
    }

    public void prod() {
        if (!mPending) {
            mPending = true;
            // From API 16 the run is tied to the next animation frame; older versions use a plain
            // post.
            if (Build.VERSION.SDK_INT >= 16) {
                mPoster.postOnAnimation(new Runnable() {
                    public void run() {
                        // The flag is cleared before the task runs, so a prod made from inside the
                        // task queues another run instead of being dropped.
                        mPending = false;
                        mTask.run();
                    }
                });
            } else {
                mPoster.post(new Runnable() {
                    public void run() {
                        mPending = false;
                        mTask.run();
                    }
                });
            }
        }
    }
}

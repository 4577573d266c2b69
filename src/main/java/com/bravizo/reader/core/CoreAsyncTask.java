package com.bravizo.reader.core;

import android.os.AsyncTask;

/**
 * Background work of the reader's pages, run on AsyncTask's pool (THREAD_POOL_EXECUTOR). A task
 * is marked as a thumbnail task when it renders a thumbnail rather than a full page.
 */
public abstract class CoreAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    private boolean thumbTask = false;

    public CoreAsyncTask() {
    }

    /**
     * The page and view a task is made for are not kept: its body reaches them itself.
     */
    public CoreAsyncTask(int page, PageView pageView) {
    }

    public boolean isThumbTask() {
        return thumbTask;
    }

    public void setThumbTask(boolean thumbTask) {
        this.thumbTask = thumbTask;
    }
}

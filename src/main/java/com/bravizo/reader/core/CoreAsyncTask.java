package com.bravizo.reader.core;

import android.os.AsyncTask;

/**
 * Background work of the reader's pages, run on AsyncTask's pool (THREAD_POOL_EXECUTOR). A task
 * may name the page and view it works for, and is marked as a thumbnail task when it renders a
 * thumbnail rather than a full page.
 */
public abstract class CoreAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    public final int page;
    public final PageView pageView;
    private boolean thumbTask = false;

    public CoreAsyncTask() {
        this(-1, null);
    }

    public CoreAsyncTask(int page, PageView pageView) {
        this.page = page;
        this.pageView = pageView;
    }

    public boolean isThumbTask() {
        return thumbTask;
    }

    public void setThumbTask(boolean thumbTask) {
        this.thumbTask = thumbTask;
    }
}

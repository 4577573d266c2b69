/*
 * Runs in two steps: doInBackground asks the core how many chapters there are and lays each one
 * out, then onPostExecute records each chapter's start page in service.chapterPages and launches,
 * on the shared pool, every page task queued in service.pendingShowTasks.
 */
package com.bravizo.reader.service;

import android.graphics.PointF;

import com.bravizo.reader.core.CoreAsyncTask;
import com.bravizo.reader.core.Doc88Core;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays out the chapters of one EPUB book in the background and records the pages each chapter
 * starts on in the service's chapterPages. When it ends, the page tasks that waited for it run.
 */
class EpubIndexTask extends CoreAsyncTask<Void, Integer, Integer> {
    private final EpubReaderService service;
    private final Doc88Core core;

    EpubIndexTask(EpubReaderService service, Doc88Core core) {
        this.service = service;
        this.core = core;
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        int chapters = core.countChapterAndroid();
        for (int i = 0; i < chapters; i++) {
            // In this build each chapter is laid out as the page of its own number.
            core.epubLayoutChapterAndroid(i, i);
        }
        return chapters;
    }

    @Override
    protected void onPostExecute(Integer chapters) {
        // Chapter i gets a one-entry list holding page i, matching the layout call above; with 3
        // chapters the map becomes 0 to [0], 1 to [1], 2 to [2].
        for (int i = 0; i < chapters; i++) {
            List<Integer> pages = new ArrayList<>();
            pages.add(i);
            service.chapterPages.put(i, pages);
        }
        for (CoreAsyncTask<Void, Void, PointF> task : service.pendingShowTasks.values()) {
            task.executeOnExecutor(CoreAsyncTask.THREAD_POOL_EXECUTOR);
        }
        // The queue is emptied only after every waiting task has been started, so the same tasks
        // are not started from it again.
        service.pendingShowTasks.clear();
    }
}

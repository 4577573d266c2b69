/*
 * Loads short text bodies from URLs into TextViews through the chain
 * with(context).load(url).into(view), backed by a lazily created static instance. Each start
 * registers its task in a table keyed by TextView, after stopping any other task for that view.
 * Successful responses are trimmed and cached by URL, so repeat loads skip the network.
 * pauseRequests cancels in-flight calls and resumeRequests restarts every unfinished task, and
 * both prune finished tasks from the table.
 */
package com.bravizo.lib.utils;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.bravizo.reader.util.http.ResultCallback;
import com.bravizo.reader.util.http.HttpManager;

import java.util.Hashtable;
import java.util.Iterator;

import okhttp3.Call;
import okhttp3.Request;

public class RemoteTextLoader {
    private HttpManager httpApi;
    /**
     * Holds one task per view, and the latest start wins. Finished entries stay until the next
     * pause or resume pass removes them.
     */
    private Hashtable<TextView, LoadTask> loadrecode = new Hashtable<TextView, LoadTask>();
    /**
     * Maps each URL to its trimmed response text. Entries are added on success, and nothing here
     * removes them.
     */
    private Hashtable<String, String> cache = new Hashtable<String, String>();

    public static RemoteTextLoader instance;
    private static boolean isPause;
    private static boolean isInitializing;

    public static void init() {
        isInitializing = true;
        instance = new RemoteTextLoader();
        instance.httpApi = HttpManager.newInstance();
        isInitializing = false;
    }


    public static class LoadTaskBuilder {
        public String url;
        public Context context;
        public TextView targetView;
        public LoadTaskBuilder(Context context) {
            this.context = context;
        }

        public LoadTaskBuilder load(String url) {
            this.url = url;

            return this;
        }

        /**
         * load must be called before into, because into builds and starts the task at once with
         * whatever url is set.
         */
        public LoadTask into(TextView targetView) {
            this.targetView = targetView;

            LoadTask task = new LoadTask(context, url, targetView);
            task.start();

            return task;
        }
    }

    public static LoadTaskBuilder with(Context context) {
        if (instance == null) {
            init();
        }
        return new LoadTaskBuilder(context);
    }

    public static void pauseRequests() {
        isPause = true;
        if (instance == null) {
            init();
        }
        Iterator<TextView> iterator = instance.loadrecode.keySet().iterator();
        while (iterator.hasNext()) {
            LoadTask lt = instance.loadrecode.get(iterator.next());
            // Cancelling leaves finished false, so the task is restarted on resume. call is null
            // when the task was registered while paused or was served from the cache.
            if (!lt.finished) {
                if (lt.call != null) {
                    lt.call.cancel();
                }
            } else {
                iterator.remove();
            }
        }
    }

    public static void resumeRequests() {
        isPause = false;
        if (instance == null) {
            init();
        }
        Iterator<TextView> iterator = instance.loadrecode.keySet().iterator();
        while (iterator.hasNext()) {
            LoadTask lt = instance.loadrecode.get(iterator.next());
            if (!lt.finished) {
                lt.start();
            } else {
                iterator.remove();
            }
        }
    }

    /**
     * Acts only when a task was registered for the view. The stopped task stays in the table,
     * marked finished.
     */
    public static void clear(TextView view) {
        if (instance == null) {
            init();
        }
        LoadTask lt = instance.loadrecode.get(view);
        if (lt != null) {
            view.setText("");
            lt.stop();
        }
    }

    public static class LoadTask {
        public Request request;
        public String url;
        public Call call;
        public Context context;
        public boolean finished;
        public TextView targetView;
        public boolean isLoading = false;

        public LoadTask(Context context, String url, TextView targetView) {
            this.context = context;
            this.url = url;
            this.targetView = targetView;
        }

        /**
         * Any other task bound to this view is stopped before this one takes its place in the
         * table.
         */
        public void start() {
            if (instance.loadrecode.containsKey(targetView)) {
                LoadTask lt = instance.loadrecode.get(targetView);
                if (lt != null && lt != this) {
                    lt.stop();
                }
            }

            // While paused nothing is fetched, but the task is still registered below, so
            // resumeRequests starts it later. A cache hit also leaves finished false, so a resume
            // replays it from the cache.
            if (!isPause) {
                // the cache is keyed by url
                String val = instance.cache.get(url);
                if (val != null) {

                    if (targetView != null && val != null) {
                        if (targetView.getVisibility() == View.VISIBLE) {
                            targetView.setText(val);
                        }
                    }
                } else {
                    request = instance.httpApi.buildRequest(url);

                    call = instance.httpApi.execute(request, new ResultCallback<String>() {

                        @Override
                        public void onSuccess(String response) {
                            String result = response.trim();
                            // The cache is filled even when the view is hidden, and the text is
                            // set only while the view is VISIBLE.
                            instance.cache.put(url, result);
                            if (targetView != null && result != null) {
                                if (targetView.getVisibility() == View.VISIBLE) {
                                    targetView.setText(result);
                                }
                            }
                            finished = true;
                        }

                        @Override
                        public void onFailure(Exception ex, Request req) {
                            // A failure that arrives while paused keeps the task unfinished, so
                            // resumeRequests retries it.
                            if (!isPause) {
                                finished = true;
                            }
                        }

                    });
                }
            }
            instance.loadrecode.put(targetView, this);
        }

        public void stop() {
            // The task is marked finished first, so pause and resume treat it as done and drop it.
            finished = true;
            if (call != null) {
                call.cancel();
            }
        }
    }
}

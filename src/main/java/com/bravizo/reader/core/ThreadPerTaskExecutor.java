/*
 * Executor that starts a fresh thread for every submitted task, with no pooling or queue.
 */
package com.bravizo.reader.core;

import java.util.concurrent.Executor;

class ThreadPerTaskExecutor implements Executor {
    public void execute(Runnable r) {
        new Thread(r).start();
    }
}

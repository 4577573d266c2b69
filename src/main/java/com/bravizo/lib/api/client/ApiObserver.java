/*
 * Adapts RxJava's DefaultObserver to success and failure callbacks and ignores completion. It
 * turns byte counts into a percentage for onProgress.
 */
package com.bravizo.lib.api.client;

import io.reactivex.observers.DefaultObserver;

public abstract class ApiObserver<T> extends DefaultObserver<T> {
    @Override
    public void onNext(T t) {
        onSuccess(t);
    }

    @Override
    public void onError(Throwable e) {
        onFailure(e);
    }

    @Override
    public void onComplete() {

    }

    public abstract void onProgress(int progress);

    public  void onProgressChange(long bytesRead, long contentLength) {
        // Multiplies before dividing in long arithmetic, so 512 of 2048 bytes gives 25; a
        // contentLength of zero throws ArithmeticException.
        onProgress((int) ((bytesRead * 100) / contentLength));
    }

    public abstract void onSuccess(T t);

    public abstract void onFailure(Throwable e);
}

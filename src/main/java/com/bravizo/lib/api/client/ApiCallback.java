/*
 * An ApiObserver whose onProgress does nothing, for callers that only want the result.
 */
package com.bravizo.lib.api.client;

/**
 * The callback the ApiManager calls take: an ApiObserver whose callers only want the result, so
 * upload progress is ignored.
 */
public abstract class ApiCallback<T> extends ApiObserver<T> {
    @Override
    public void onProgress(int progress) {

    }
}

/*
 * Wraps a file upload as an application/octet-stream body and forwards each progress report to the
 * given ApiObserver, passing bytes written first and total length second. The progress listener is
 * built inside the constructor, so the observer cannot be swapped once the body exists.
 */
package com.bravizo.lib.api.client;

import com.bravizo.reader.util.http.ProgressListener;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * A file body whose write progress goes to the observer's onProgressChange.
 */
public class ProgressRequestBody extends com.bravizo.reader.util.http.ProgressRequestBody {

    public ProgressRequestBody(File file, final ApiObserver<String> observer) {
        super(RequestBody.create(MediaType.parse("application/octet-stream"), file), new ProgressListener() {
            @Override
            public void onRequestProgress(long contentLength, long downloadLength, boolean done) {
                // The argument order is swapped from the listener's: bytes so far first, then the
                // total.
                observer.onProgressChange(downloadLength, contentLength);
            }
        });
    }
}

/*
 * Keeps one shared instance. enqueueUpload and postForCall each build a request, hand it to the
 * private HttpManager and record the returned Call, so cancelAll can cancel every call made here
 * and then empty the list.
 */
package com.bravizo.reader.util.http;

import android.os.Handler;
import android.os.Looper;

import com.bravizo.lib.model.db.DownloadTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

/**
 * 
 * 类说明 上传请求管理: 文件上传与可取消的表单请求.  <br/>
 * Runs on its own HttpManager client, so cancelAll stops only the calls made here.
 */
public class OkHttpManager {
	private static OkHttpManager instance;
	private final HttpManager httpManager = HttpManager.newInstance();
	/**
	 * Grows with each request and is emptied only by cancelAll.
	 */
	private final List<Call> calls = new ArrayList<Call>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public static synchronized OkHttpManager getInstance() {
		if (instance == null) {
			instance = new OkHttpManager();
		}
		return instance;
	}

	/**
	 * Posts the task's local file (remote url field) from its upload start position on, as the
	 * multipart part "file", to the task's source url, which carries the upload parameters;
	 * progress reaches callback.onLoading on the main thread.
	 */
	public Call enqueueUpload(DownloadTask task, final ResultCallback<String> callback) {
		final File file = new File(task.getRemoteUrl());
		// The start is clamped to the file length so the part length is never negative. A
		// 1000-byte file with start 400 sends the last 600 bytes; with start 1200 it sends none.
		final long start = Math.min(task.getStartTime(), file.length());
		RequestBody rest = new RequestBody() {
			@Override
			public MediaType contentType() {
				return MediaType.parse("application/octet-stream");
			}

			@Override
			public long contentLength() {
				return file.length() - start;
			}

			@Override
			public void writeTo(BufferedSink sink) throws IOException {
				// A fresh source is opened on each write, so the body can be written more than
				// once.
				BufferedSource source = Okio.buffer(Okio.source(file));
				try {
					source.skip(start);
					sink.writeAll(source);
				} finally {
					source.close();
				}
			}
		};
		MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
				.addFormDataPart("file", file.getName(), rest).build();
		// Progress is measured on the whole multipart body, so its counts include part headers and
		// boundaries, not only file bytes.
		Request request = new Request.Builder().url(task.getSourceUrl()).post(new ProgressRequestBody(body, new ProgressListener() {
			@Override
			public void onRequestProgress(final long contentLength, final long written, final boolean done) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// callback is used without a null check, so it must be given.
						callback.onLoading(contentLength, written, done);
					}
				});
			}
		})).build();
		return track(httpManager.execute(request, callback));
	}

	public Call postForCall(String url, Params params, ResultCallback<String> callback) {
		return track(httpManager.postBody(url, params, callback));
	}

	/**
	 * Shares the instance lock with cancelAll, so no call is added while the list is being walked.
	 */
	private synchronized Call track(Call call) {
		calls.add(call);
		return call;
	}

	public synchronized void cancelAll() {
		for (Call call : calls) {
			call.cancel();
		}
		calls.clear();
	}
}

/*
 * Starts one OkHttp call per download and writes the body on OkHttp's thread in 8 KB reads,
 * posting each step to the handler. The running flag is set at start and cleared on success,
 * failure or cancel; it and the call field are shared with isRunning and cancel.
 */
package com.bravizo.reader.util.http;

import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 
 * 类说明 单个文件下载.  <br/>
 * Saves a response body to filePath/fileName. With connectionEnabled the body is the rest of a
 * partly downloaded file and is appended to it; otherwise the file is written anew. Progress,
 * success and failure reach the callback on the handler's thread.
 */
public class FileDownloader<T> {
	private final OkHttpClient okHttpClient;
	private final Handler handler;
	private Call call;
	private volatile boolean running;

	public FileDownloader(OkHttpClient okHttpClient, Handler handler) {
		this.okHttpClient = okHttpClient;
		this.handler = handler;
	}

	public void download(String filePath, String fileName, final boolean connectionEnabled, Request request, final ResultCallback callback) {
		final File file = new File(filePath, fileName);
		running = true;
		// Each download replaces call, so cancel stops only the newest one.
		call = okHttpClient.newCall(request);
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				fail(call.request(), e, callback);
			}

			@Override
			public void onResponse(Call call, Response response) {
				try {
					if (!response.isSuccessful()) {
						throw new IOException("HTTP " + response.code());
					}
					file.getParentFile().mkdirs();
					// OkHttp gives -1 when the length is unknown, and then every progress step
					// inside the loop carries total -1.
					final long total = response.body().contentLength();
					long current = 0;
					byte[] buf = new byte[8192];
					InputStream is = response.body().byteStream();
					FileOutputStream fos = new FileOutputStream(file, connectionEnabled);
					try {
						int len;
						while ((len = is.read(buf)) != -1) {
							fos.write(buf, 0, len);
							// current counts only this response's bytes, not any already in an
							// appended file. A 20000-byte body reports 8192, 16384 and 20000 if
							// each read fills the buffer.
							current += len;
							loading(total, current, false, callback);
						}
					} finally {
						fos.close();
						response.close();
					}
					// The last step reports current as its own total with done true, so the end
					// has a real total even when the header lacked one.
					loading(current, current, true, callback);
					running = false;
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (callback != null) {
								callback.onSuccess(file);
							}
						}
					});
				} catch (IOException e) {
					response.close();
					fail(response.request(), e, callback);
				}
			}
		});
	}

	private void loading(final long total, final long current, final boolean done, final ResultCallback callback) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (callback != null) {
					callback.onLoading(total, current, done);
				}
			}
		});
	}

	private void fail(final Request request, final Exception e, final ResultCallback callback) {
		running = false;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (callback != null) {
					callback.onFailure(e, request);
				}
			}
		});
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * A cancelled OkHttp call ends in onFailure or in an IOException inside the read loop, so the
	 * callback normally still gets onFailure.
	 */
	public void cancel() {
		running = false;
		if (call != null) {
			call.cancel();
		}
	}
}

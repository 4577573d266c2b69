/*
 * Wraps any request body. writeTo puts a counting sink between the body and OkHttp's sink, and
 * every write through it reports the running total to the listener.
 */
package com.bravizo.reader.util.http;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * 
 * 类说明 带写入进度的请求体.  <br/>
 * Writes the wrapped body and tells the listener how many bytes have gone out so far.
 */
public class ProgressRequestBody extends RequestBody {
	private final RequestBody body;
	private final ProgressListener listener;

	public ProgressRequestBody(RequestBody body, ProgressListener listener) {
		this.body = body;
		this.listener = listener;
	}

	@Override
	public MediaType contentType() {
		return body.contentType();
	}

	@Override
	public long contentLength() throws IOException {
		return body.contentLength();
	}

	@Override
	public void writeTo(BufferedSink sink) throws IOException {
		final long total = contentLength();
		BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
			long written = 0;

			@Override
			public void write(Buffer source, long byteCount) throws IOException {
				super.write(source, byteCount);
				written += byteCount;
				// done is true only when the count reaches total; a body of unknown length (-1)
				// never reports done. For example, 5000 bytes written as 4096 then 904 report
				// 4096, then 5000 with done.
				listener.onRequestProgress(total, written, written == total);
			}
		});
		body.writeTo(counting);
		// The counting sink is buffered; without this flush, its last bytes would stay in the
		// buffer and would be neither counted nor sent.
		counting.flush();
	}
}

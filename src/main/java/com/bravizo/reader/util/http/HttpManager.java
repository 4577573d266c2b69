/*
 * Sends the reader app's HTTP requests through one OkHttpClient that applies SERVER_SETTING and
 * keeps cookies in memory. The GET, form, multipart, XML and raw-body methods each build a Request
 * and hand it to deliveryRequest. Several of them first add clientType, a token and clientVersion
 * to the caller's Params. deliveryRequest enqueues the call and posts the outcome to the main
 * thread through mainHandler. File downloads use a new FileDownloader per call, kept in
 * handlerList so cancelAll can stop the running ones, while downloadBytes reads a body into memory
 * with progress reports. getInstance shares one manager; newInstance gives a separate client and
 * cookie store.
 */
package com.bravizo.reader.util.http;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.bravizo.reader.ReaderApp;
import com.bravizo.reader.util.http.Params.Param;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.Dispatcher;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpManager {
	/**
	 * Built once per manager; every request method, downloadBytes and each FileDownloader use it,
	 * so they share its dispatcher, interceptor and cookie jar.
	 */
	private OkHttpClient okHttpClient;
	/**
	 * Created lazily by getInstance; managers made by newInstance are never stored here.
	 */
	private static HttpManager instance;
	/**
	 * Bound to the main looper; every callback this class sends to a ResultCallback is posted
	 * through it, so onSuccess, onFailure and onLoading run on the UI thread.
	 */
	private Handler mainHandler;
	private static final int TIMEOUT= 100000000;
	/**
	 * Downloaders started by download, held until cancelAll clears the list; nothing else removes
	 * entries.
	 */
	private List<FileDownloader> handlerList;

	/**
	 * The server setting: with the system property daoke.server set (for example
	 * http://127.0.0.1:8080/), every request of the app's clients goes to that scheme, host and
	 * port, keeping its path and query. Unset, requests go to the hosts the code names.
	 */
	public static final Interceptor SERVER_SETTING = new Interceptor() {
		@Override
		public Response intercept(Chain chain) throws IOException {
			Request request = chain.request();
			String base = System.getProperty("daoke.server");
			// HttpUrl.parse gives null for a value it cannot parse, so an unset or malformed
			// property leaves the request as it is.
			HttpUrl server = base == null ? null : HttpUrl.parse(base);
			if (server != null) {
				request = request.newBuilder().url(request.url().newBuilder().scheme(server.scheme())
						.host(server.host()).port(server.port()).build()).build();
			}
			return chain.proceed(request);
		}
	};

	/**
	 * Private so callers go through getInstance or newInstance; each construction builds its own
	 * client, so cookies are not shared between managers.
	 */
	private HttpManager() {
		okHttpClient = buildOkHttpClient();
		mainHandler =  new Handler(Looper.getMainLooper());
		handlerList = new ArrayList<FileDownloader>();
	}
	
	private static OkHttpClient buildOkHttpClient() {
		OkHttpClient.Builder builder = new OkHttpClient.Builder();
		// A fresh Dispatcher gives each client its own queue and its own limits on concurrent
		// calls.
		builder.dispatcher(new Dispatcher());
		builder.addInterceptor(SERVER_SETTING);

		// 按 URL 在内存中保存 Cookie
		builder.cookieJar(new CookieJar() {

			// Keyed by the full HttpUrl, so saved cookies are sent again only to a request whose
			// URL, path and query included, equals the one that set them; a later response from
			// that URL replaces the whole list.
			private final HashMap<HttpUrl, List<Cookie>> cookieStore = new HashMap<HttpUrl, List<Cookie>>();

			@Override
			public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
				cookieStore.put(url, cookies);
			}

			@Override
			public List<Cookie> loadForRequest(HttpUrl url) {
				List<Cookie> cookies = cookieStore.get(url);
				// An empty list rather than null is returned when nothing was saved for the URL.
				return cookies != null ? cookies : new ArrayList<Cookie>();
			}
		});

		return builder.build();
	}

	/**
	 * The lock is taken only while instance is null, and the inner check stops a thread that
	 * waited on the lock from building a second manager.
	 */
	public static HttpManager getInstance() {
		if (instance == null) {
			synchronized (HttpManager.class) {
				if (instance == null)
					instance = new HttpManager();
			}
		}
		return instance;
	}

	/**
	 * Gives an independent manager with its own client, cookies and downloader list, unlike
	 * getInstance.
	 */
	public static HttpManager newInstance() {
		return new HttpManager();
	}

	/**
	 * Plain GET with no added parameters; the result arrives through deliveryRequest.
	 */
	public Call get(String url, ResultCallback<String> callback) {
		Request request = new Request.Builder().url(url).build();
		return deliveryRequest(callback, request);
	}
	/**
	 * Builds the query by hand: params {q: "a b"} give
	 * url?q=a%20b&clientType=...&token=...&clientVersion=..., since Uri.encode turns the space
	 * into %20 and the three defaults land after the caller's entries.
	 */
	public Call getWithParams(String url, Params params, ResultCallback<String> callback) {
		StringBuffer sb = new StringBuffer();
		// The caller's Params is changed in place; reusing it replaces rather than duplicates the
		// three defaults, because the String overload of addBodyParameter drops an entry of the
		// same name.
		if (params == null) {
			params = new Params();
		}
		params.addBodyParameter("clientType", ReaderApp.CLIENTTYPE + "");
		// This query names the value token, while the form, multipart and raw-body builders send
		// the same value as tokenId.
		params.addBodyParameter("token", ReaderApp.getInstance().getUserInfo().getTokenid());
		params.addBodyParameter("clientVersion", ReaderApp.VERSIONCODE + "");
		for (Param param : params.getParams()) {
			// Entries with a null name are left out of the query entirely.
			if (param.getName() == null) {
				continue;
			}
			if (sb.length() != 0) {
				sb.append("&");
			}
			// Always true because getValue never returns null; names and values are URL-encoded,
			// and a File value makes the String cast throw.
			if (param.getValue() != null) {
				sb.append(Uri.encode(param.getName())).append("=").append(Uri.encode((String) param.getValue()));
			} else {
				sb.append(param.getName()).append("=").append("");
			}
		}
		Request request = new Request.Builder().url(url + "?" + sb).build();
		return deliveryRequest(callback, request);
	}

	/**
	 * Chooses multipart when a File was added to params (hasFile), otherwise a URL-encoded form;
	 * both builders add the three client parameters.
	 */
	public Call post(String url, Params params, ResultCallback<String> callback) {
		Call call;
		if (params.hasFile) {
			call = deliveryRequest(callback, buildMultipartFormRequest(url, params));
		} else {
			call = deliveryRequest(callback, buildPostRequest(url, params));
		}
		return call;
	}

	/**
	 * Sends xml as the whole body, with no client parameters added.
	 */
	public Call postXml(String url, String xml, ResultCallback<String> callback) {
		Call call = deliveryRequest(callback, buildXmlPostRequest(url, xml));
		return call;
	}

	/**
	 * Sends a prebuilt request unchanged, with the same main-thread delivery as the other methods.
	 */
	public Call execute(Request request, ResultCallback<String> callback) {
		return deliveryRequest(callback, request);
	}

	/**
	 * Unlike post, adds no client parameters and always uses multipart, wrapping the body in
	 * ProgressRequestBody whose listener below posts each report to callback.onLoading on the main
	 * thread.
	 */
	public Call postBody(final String url, Params params, final ResultCallback<String> callback) {
		if (params == null) {
			params = new Params();
		}
		MultipartBody.Builder multipartBodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
		for (Param param : params.getParams()) {
			// String values become plain fields and File values become file parts typed by
			// guessMimeType; a null value arrives as "" from getValue and becomes an empty field,
			// and values of other types are skipped.
			if (param.getValue() instanceof String) {
				multipartBodyBuilder.addPart(Headers.of("Content-Disposition", "form-data; name=\"" + param.getName() + "\""), RequestBody
						.create(null, (String) param.getValue()));
			} else if (param.getValue() instanceof File) {
				File file = (File) param.getValue();
				String fileName = file.getName();
				RequestBody fileBody = RequestBody.create(MediaType.parse(guessMimeType(fileName)), file);
				multipartBodyBuilder.addPart(Headers.of("Content-Disposition", "form-data; name=\"" + param.getName() + "\"; filename=\""
						+ fileName + "\""), fileBody);
			}
		}
		return deliveryRequest(callback, new Request.Builder().url(url).post(new ProgressRequestBody(multipartBodyBuilder.build(), new ProgressListener() {
			@Override
			public void onRequestProgress(final long contentLength, final long downloadLength, final boolean done) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// A null callback only skips the progress report.
						if (callback != null) {
							callback.onLoading(contentLength, downloadLength, done);
						}
					}
				});
			}
		})).build());
	}

	/**
	 * 文件下载，文件名取自网络地址
	 */
	public FileDownloader<File> download(String url, String filePath, ResultCallback callback) {
		return download(url, filePath, getFileName(url), callback);
	}
	/**
	 * The shorter overloads fill in connectionEnabled false and an empty Params.
	 */
	public FileDownloader<File> download(String url, String filePath, String fileName, ResultCallback callback) {
		return download(url, filePath, fileName, false, new Params(), callback);
	}
	public FileDownloader<File> download(String url, String filePath, String fileName, boolean connectionEnabled, ResultCallback callback) {
		return download(url, filePath, fileName, connectionEnabled,  new Params(), callback);
	}

	public FileDownloader<File> download(String url, String filePath, String fileName, Params params, ResultCallback callback){
		return download(url, filePath, fileName, false, params, callback);
	}

	/**
	 * 文件下载
	 * @param url					网络地址
	 * @param fileName				文件名称
	 * @param callback				回调
	 */
	public FileDownloader<File> download(String url, String filePath, String fileName, boolean connectionEnabled, Params params, ResultCallback callback) {
		// Each call creates a new FileDownloader sharing this manager's client and main-thread
		// handler, hands it the request, and records it in handlerList so cancelAll can reach it.
		Request request = new Request.Builder().url(url).build();
		FileDownloader<File> downloadManager = new FileDownloader<File>(okHttpClient, mainHandler);
		downloadManager.download(filePath, fileName, connectionEnabled, request, callback);
		handlerList.add(downloadManager);
		return downloadManager;
	}

	/**
	 * 取得下载文件名字
	 */
	private String getFileName(String url) {
		// Returns the text after the last slash, query included: a/b/c.pdf?v=2 gives c.pdf?v=2, a
		// URL ending in a slash gives an empty name, and one with no slash is returned whole.
		int subStart = url.lastIndexOf("/");
		if (subStart >= 0) {
			url = url.substring(subStart + 1, url.length());
		}
		return url;
	}

	/**
	 * enqueue returns at once; OkHttp calls back on its own thread, where the body is read fully
	 * into a String before anything is posted to the main thread.
	 */
	private Call deliveryRequest(final ResultCallback<String> callback, Request request) {
		Call call = okHttpClient.newCall(request);
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				// Network failures, cancellation included, go to onFailure with the call's
				// request.
				sendFailedStringCallback(call.request(), e, callback);
			}

			@Override
			public void onResponse(Call call, final Response response) {
				try {
					// The status code is not checked, so error responses still reach onSuccess
					// with their body text; only an IOException while reading becomes onFailure.
					final String str = response.body().string();
					// Only callbacks declared as ResultCallback<String> get onSuccess; for any
					// other type argument the body is read and dropped without a callback.
					if (callback.responseType == String.class) {
						sendSuccessResultCallback(str, callback);
					}

				} catch (IOException e) {
					sendFailedStringCallback(response.request(), e, callback);
				}
			}
		});
		return call;
	}

	/**
	 * Each send helper posts to the main looper and skips a null callback, so worker-thread code
	 * can call them directly.
	 */
	private void sendSuccessResultCallback(final Object object, final ResultCallback callback) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (callback != null) {
					callback.onSuccess(object);
				}
			}
		});
	}

	private void sendLoadingCallback(final long total, final long current, final boolean done, final ResultCallback<?> callback) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (callback != null) {
					callback.onLoading(total, current, done);
				}
			}
		});
	}

	private void sendFailedStringCallback(final Request request, final Exception e, final ResultCallback<?> callback) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (callback != null) {
					callback.onFailure(e, request);
				}
			}
		});
	}
	
	/**
	 * Adds the client parameters (token as tokenId) to the caller's Params, then maps String
	 * entries to fields and File entries to file parts; unlike postBody it reports no upload
	 * progress.
	 */
	private Request buildMultipartFormRequest(String url, Params params) {
		if (params == null) {
			params = new Params();
		}
		params.addBodyParameter("clientType", ReaderApp.CLIENTTYPE + "");
		params.addBodyParameter("tokenId", ReaderApp.getInstance().getUserInfo().getTokenid());
		params.addBodyParameter("clientVersion", ReaderApp.VERSIONCODE + "");
		MultipartBody.Builder multipartBodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
		for (Param param : params.getParams()) {
			if (param.getValue() instanceof String) {
				multipartBodyBuilder.addPart(Headers.of("Content-Disposition", "form-data; name=\"" + param.getName() + "\""), RequestBody
						.create(null, (String) param.getValue()));
			} else if (param.getValue() instanceof File) {
				File file = (File) param.getValue();
				String fileName = file.getName();
				RequestBody fileBody = RequestBody.create(MediaType.parse(guessMimeType(fileName)), file);
				multipartBodyBuilder.addPart(Headers.of("Content-Disposition", "form-data; name=\"" + param.getName() + "\"; filename=\""
						+ fileName + "\""), fileBody);
			}
		}
		return new Request.Builder().url(url).post(multipartBodyBuilder.build()).build();
	}

	private String guessMimeType(String path) {
		FileNameMap fileNameMap = URLConnection.getFileNameMap();
		// Strips ;, # and & before the lookup; a name whose extension the platform map does not
		// know falls back to application/octet-stream.
		path = path.replace(";", "").replace("#", "").replace("&", "");
		String contentTypeFor = fileNameMap.getContentTypeFor(path);
		if (contentTypeFor == null) {
			contentTypeFor = "application/octet-stream";
		}
		return contentTypeFor;
	}

	/**
	 * post sends only Params without files here, so every value added through addBodyParameter is
	 * a String and the cast holds; the three client parameters are added first.
	 */
	private Request buildPostRequest(String url, Params params) {
		if (params == null) {
			params = new Params();
		}
		params.addBodyParameter("clientType", ReaderApp.CLIENTTYPE + "");
		params.addBodyParameter("tokenId", ReaderApp.getInstance().getUserInfo().getTokenid());
		params.addBodyParameter("clientVersion", ReaderApp.VERSIONCODE + "");
		FormBody.Builder formEncodingBuilder = new FormBody.Builder();
		for (Param param : params.getParams()) {
			if (param.getName() == null) {
				continue;
			}
			if (param.getValue() != null) {
				formEncodingBuilder.add(param.getName(), (String) param.getValue());
			} else {
				formEncodingBuilder.add(param.getName(), "");
			}
		}
		RequestBody requestBody = formEncodingBuilder.build();
		Request build = new Request.Builder().url(url).post(requestBody).build();
		return build;
	}

	/**
	 * RequestBody.create appends charset=utf-8 to text/xml because the type names no charset, and
	 * encodes xml as UTF-8.
	 */
	private Request buildXmlPostRequest(String url, String xml) {
		MediaType MEDIA_TYPE_MARKDOWN = MediaType.parse("text/xml");
		RequestBody body = RequestBody.create(MEDIA_TYPE_MARKDOWN, xml);
		Request request = new Request.Builder().url(url).post(body).build();
		return request;
	}

	/**
	 * Cancels only downloaders that report isRunning, then forgets all of them, so a later call
	 * sees an empty list.
	 */
	public void cancelAll() {
		try {
			for (FileDownloader downloadManager : handlerList) {
				if (downloadManager.isRunning()) {
					downloadManager.cancel();
				}
			}
			handlerList.clear();
		} catch (ConcurrentModificationException e) {

		}
	}

	/**
	 * Unlike the String methods, this delivers bytes without checking responseType or the status
	 * code.
	 */
	public void downloadBytes(String url, final ResultCallback<byte[]> callback) {
		Request request = new Request.Builder().url(url).build();
		Call call = okHttpClient.newCall(request);
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				sendFailedStringCallback(call.request(), e, callback);
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				InputStream is = null;
				byte[] buf = new byte[2048];
				int len = 0;
				int current = 0;
				ByteArrayOutputStream bos = new ByteArrayOutputStream();

				try {
					is = response.body().byteStream();

					// Reads of 2048, 2048 and 904 bytes give reports (-1, 2048), (-1, 4096), (-1,
					// 5000), then (5000, 5000, done) before onSuccess gets the 5000 bytes.
					while ((len = is.read(buf)) != -1) {
						bos.write(buf, 0, len);
						current += len;
						// Progress has total -1 while the length is unknown.
						sendLoadingCallback(-1, current, false, callback);
					}
					// Taken before the streams close, and final so the posted Runnable can hold
					// it.
					final byte[] bytes = bos.toByteArray();
					bos.flush();
					// The last report gives the byte count as both total and current, so a
					// progress view can reach full even when the length was never known.
					sendLoadingCallback(current, current, true, callback);
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							if (callback != null)
								callback.onSuccess(bytes);
						}
					});

				} catch (IOException e) {
					sendFailedStringCallback(response.request(), e, callback);
				} finally {
					// Close failures are ignored so they cannot replace the result already posted.
					try {
						if (is != null)
							is.close();
					} catch (IOException e) {
					}
					try {
						bos.close();
					} catch (IOException e) {
					}
				}

			}
		});
	}

	/**
	 * Exposes the shared client, so outside calls get the same server rewrite and cookie jar.
	 */
	public OkHttpClient getOkHttpClient() {
		return okHttpClient;
	}

	public Call postWithBody(String url, Params params, RequestBody body, ResultCallback<String> callback) {
		if (params == null) {
			params = new Params();
		}
		// Adds the three client parameters to the caller's Params, as the other post builders do.
		params.addBodyParameter("clientType", ReaderApp.CLIENTTYPE + "");
		params.addBodyParameter("tokenId", ReaderApp.getInstance().getUserInfo().getTokenid());
		params.addBodyParameter("clientVersion", ReaderApp.VERSIONCODE + "");
		FormBody.Builder formEncodingBuilder = new FormBody.Builder();
		for (Param param : params.getParams()) {
			if (param.getName() == null) {
				continue;
			}
			if (param.getValue() != null) {
				formEncodingBuilder.add(param.getName(), (String) param.getValue());
			} else {
				formEncodingBuilder.add(param.getName(), "");
			}
		}
		RequestBody formRequestBody = formEncodingBuilder.build();
		Request request = new Request.Builder().url(url).post(formRequestBody).post(body).build();
		return deliveryRequest(callback, request);
	}

	// 参数拼接到 URL 查询串，body 作为请求体提交
	public Call postRawBodyWithParams(String url, Params params, RequestBody body, ResultCallback<String> callback) {
		if (params == null) {
			params = new Params();
		}
		// Uses tokenId like the form builders; names and values are URL-encoded as in
		// getWithParams.
		params.addBodyParameter("clientType", ReaderApp.CLIENTTYPE + "");
		params.addBodyParameter("tokenId", ReaderApp.getInstance().getUserInfo().getTokenid());
		params.addBodyParameter("clientVersion", ReaderApp.VERSIONCODE + "");
		StringBuffer sb = new StringBuffer();

		for (Param param : params.getParams()) {
			if (param.getName() == null) {
				continue;
			}
			if (sb.length() != 0) {
				sb.append("&");
			}
			if (param.getValue() != null) {
				sb.append(Uri.encode(param.getName())).append("=").append(Uri.encode((String)param.getValue()));
			} else {
				sb.append(param.getName()).append("=").append("");
			}
		}

		Request request = new Request.Builder().url(url + "?" + sb).post(body).build();
		return deliveryRequest(callback, request);
	}

	/**
	 * Returns a plain GET request without sending it.
	 */
	public Request buildRequest(String url) {
		return new Request.Builder().url(url).build();
	}
}

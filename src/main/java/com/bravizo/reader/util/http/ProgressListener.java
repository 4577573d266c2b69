package com.bravizo.reader.util.http;

/**
 * 
 * 类说明 请求数据进度监听.  <br/>
 */
public interface ProgressListener {
	/**
	 * 请求体写入进度回调
	 * @param contentLength 数据总长度
	 * @param downloadLength 已写入的数据长度
	 * @param done 结束标志
	 */
	void onRequestProgress(long contentLength, long downloadLength, boolean done);
}

package com.bravizo.reader.util.http;

/**
 * 
 * 类说明 文字结果回调, 用于批注请求.  <br/>
 */
public abstract class HttpCallback<T> extends ResultCallback<T> {
}

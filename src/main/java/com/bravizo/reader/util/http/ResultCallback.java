/*
 * Base for request callbacks: the constructor records the concrete subclass's type argument in
 * responseType, which HttpManager checks before delivering a String. Overriding onLoading is
 * optional.
 */
package com.bravizo.reader.util.http;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import okhttp3.Request;

/**
 * 
 * 类说明 请求结果回调.  <br/>
 */
public abstract class ResultCallback<T> {
	public Type responseType;
	public ResultCallback() {
		this.responseType = getSuperclassTypeParameter(getClass());
	}

	/**
	 * Reads only the direct superclass: new ResultCallback<String>(){} gives String, but a
	 * subclass of TokenExpiryCallback sees a plain class and throws.
	 */
	static Type getSuperclassTypeParameter(Class<?> subcclass) {
		Type superClass = subcclass.getGenericSuperclass();
		if (superClass instanceof Class) {
			throw new RuntimeException("Missing type parameter.");
		}
		if (!(superClass instanceof ParameterizedType)) {
			throw new RuntimeException("Missing type parameter.");
		}
		ParameterizedType parameterized = (ParameterizedType) superClass;
		return parameterized.getActualTypeArguments()[0];
	}
	public abstract void onFailure(Exception e, Request request);

	/**
	 * 请求成功回调
	 * @param response  通过当前函数注释的反省实例化时候指定具体类型
	 */
	public abstract void onSuccess(T response);

	/**
	 * 数据加载进度监听
	 * @param total 数据总长度
	 * @param current 已加载的数据长度
	 * @param done 是否加载完成
	 */
	public void onLoading(long total, long current, boolean done) {
	}
}

/*
 * Checks each successful response for a token rejection: when JsonHelper reads result 0 and the
 * message contains the token text, a login toast is shown on the application context. Unparsable
 * JSON is printed and ignored, and failures are dropped.
 */
package com.bravizo.reader.util.http;

import com.bravizo.doc88lib.util.ToastUtils;
import com.bravizo.doc88lib.util.JsonHelper;
import com.bravizo.reader.ReaderApp;

import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 类说明 异地登陆的提示  <br/>
 */
public class TokenExpiryCallback extends ResultCallback<String> {
	@Override
	public void onSuccess(String response) {
		JSONObject json;
		try {
			json = new JSONObject(response);
			if (JsonHelper.getIntOrNegative(json, "result") == 0
					&& JsonHelper.getStringOrEmpty(json, "message").contains("tokenid无效")) {
				ReaderApp.getInstance();
				ToastUtils.showToast(ReaderApp.getApplication(), "请登录", 0);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onFailure(Exception e, Request request) {

	}
}

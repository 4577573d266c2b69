/*
 * Receives WeChat SDK callbacks and turns a successful authorization into an app login through a
 * chain of asynchronous requests. The auth code is traded for an openid and access token, and
 * those fetch the user's profile. A profile that has a unionid is timestamped, DES-encrypted,
 * Base64-encoded and submitted after a pre-login check. The activity finishes right after the
 * first request is sent, so later results are reported by toasts and by the activity held by
 * PersonalFragment, not by this screen. A completed login is announced by broadcast, and most
 * failure paths end in a failure toast.
 */
package com.dradabex.daoke.wxapi;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Base64;

import com.bravizo.doc88lib.util.ToastUtils;
import com.bravizo.doc88lib.util.CommonUtils;
import com.bravizo.doc88lib.util.NetworkUtils;
import com.bravizo.doc88lib.util.JsonHelper;
import com.bravizo.doc88lib.util.Base64Util;
import com.bravizo.lib.activity.BaseActivity;
import com.bravizo.lib.api.client.ApiCallback;
import com.bravizo.lib.api.client.ApiManager;
import com.bravizo.lib.application.Doc88Application;
import com.bravizo.lib.fragment.PersonalFragment;
import com.bravizo.lib.utils.DeviceUuid;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler {

    /**
     * These are compared with resp.getType() only when the user cancelled, to pick the cancel
     * message.
     */
    private static final int RETURN_MSG_TYPE_LOGIN = 1;
    private static final int RETURN_MSG_TYPE_SHARE = 2;
    private IWXAPI api;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The api must be built and registered before handleIntent, and onNewIntent reuses this
        // same instance.
        api = WXAPIFactory.createWXAPI(this, Doc88Application.appId, false);
        api.registerApp(Doc88Application.appId);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent() in step with the intent just delivered, so it does not
        // return the one that first started the activity.
        setIntent(intent);
        api.handleIntent(intent, this);
    }


    @Override
    public void onReq(BaseReq baseReq) {
    }

    @Override
    public void onResp(BaseResp resp) {
    	// Error codes other than OK and user-cancel show nothing, and the activity just finishes.
    	if(resp.errCode == BaseResp.ErrCode.ERR_OK) {
    		if(resp instanceof SendAuth.Resp) {
    			final SendAuth.Resp res = (SendAuth.Resp) resp;
    			// Exchanges the auth code for tokens. This call and everything after it run after
    			// finish() below, so the toasts use WXEntryActivity.this only as a context.
    			ApiManager.getInstance().getWxAccessToken(res.code, new ApiCallback<String>() {
					
					@Override
					public void onSuccess(String result) {
						try {
							JSONObject json = new JSONObject(result);
							// If the token response lacks openid or access_token, the chain stops
							// with no toast.
							if(json.has("openid") && json.has("access_token")) {
					            final String openId = json.getString("openid");
					            final String accessToken = json.getString("access_token");
					            ApiManager.getInstance().getWxUserInfo(openId, accessToken, new ApiCallback<String>() {
									
									@Override
									public void onSuccess(String result) {
										try {
											JSONObject json = new JSONObject(result);
											// A profile without unionid ends the flow silently: no
											// submit and no failure toast.
											if(json.has("unionid")) {
												submitWxLogin(json);
											}
										} catch (JSONException e) {
											e.printStackTrace();
											ToastUtils.showToast(WXEntryActivity.this, "微信登录失败", 0);
										}
									}
									
									@Override
									public void onFailure(Throwable error) {
										ToastUtils.showToast(WXEntryActivity.this, "微信登录失败", 0);
									}
								});
							}
							
						} catch (JSONException e) {
							e.printStackTrace();
							ToastUtils.showToast(WXEntryActivity.this, "微信登录失败", 0);
						}
		                 
			           	
					}
					
					@Override
					public void onFailure(Throwable error) {
						ToastUtils.showToast(WXEntryActivity.this, "微信登录失败", 0);
					}
				});
    		} else {
    			// Any successful response that is not an auth response is taken as a finished
    			// share.
    			ToastUtils.showToast(this, "分享成功", 0);
    		}
			
    	} else if(resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
    		int type = resp.getType();
    		switch(type) {
    		case RETURN_MSG_TYPE_LOGIN:
    			ToastUtils.showToast(this, "取消登录", 0);
    			break;
    		case RETURN_MSG_TYPE_SHARE:
    			ToastUtils.showToast(this, "取消分享", 0);
    			break;
    		}
    	}
        // Runs on every path, including success, before any async callback has returned.
        finish();
    }
    
    /**
     * Clears the waiting indicator on the personal page's activity, if it still has one, and
     * toasts through the application context because this activity may already be finished.
     */
    private void onWxLoginFailed() {
    	if(PersonalFragment.getInstance().getActivity() != null) {
    		((BaseActivity)PersonalFragment.getInstance().getActivity()).hideWaiting();
    	}
    	ToastUtils.showToast(Doc88Application.getAppctx(), "微信登录失败", 0);
    }

    /**
     * Hiding and then showing the waiting indicator restarts it on the personal page's activity
     * for the submit phase.
     */
    public void submitWxLogin(JSONObject json) {
    	if(PersonalFragment.getInstance().getActivity() != null) {
    		((BaseActivity)PersonalFragment.getInstance().getActivity()).hideWaiting();
			((BaseActivity)PersonalFragment.getInstance().getActivity()).showWaiting();
        }
		try {
			// Adds the current Unix time in whole seconds as a string. For example, 1700000000987
			// ms becomes "1700000000". A failure here is only logged, and the submit goes ahead
			// without the field.
			json.put("time", System.currentTimeMillis()/1000 + "");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		final String json_encry_str = json.toString();
		try {
			// Base64.DEFAULT wraps its output in lines, and the wrapped text is what wxLogin later
			// sends.
			final String finalM_toEncodeStr = android.util.Base64.encodeToString(
					CommonUtils.desEncrypt(json_encry_str.getBytes()),
					Base64.DEFAULT);
			// DEVICEID is filled lazily and shared application-wide, so later logins reuse the
			// same value.
			if(Doc88Application.DEVICEID == null || Doc88Application.DEVICEID.length() == 0){
				Doc88Application.DEVICEID = DeviceUuid.getUUID();
			}
			String s = Doc88Application.DEVICEID;
			// The Wi-Fi MAC is read only if DeviceUuid also left DEVICEID null. An empty string is
			// passed on as it is.
			if (s == null) {
				WifiManager wifi = (WifiManager) this.getApplicationContext()
						.getSystemService(Context.WIFI_SERVICE);
				if (wifi != null) {
					s = wifi.getConnectionInfo().getMacAddress();
				}
			}
			final String finalM_uuid = s;
			// The value from NetworkUtils.getMac goes only to the pre-login check, while
			// finalM_uuid goes to wxLogin itself.
			String m_imei = NetworkUtils.getMac(this);
			ApiManager.getInstance().doStartBeforeWxLogin(m_imei,
					new ApiCallback<String>() {
						
						@Override
						public void onSuccess(String responseStr) {
							try {
								// The pre-login reply is Base64 text wrapping JSON. Any decode or
								// parse error falls to the catch below and counts as a failed
								// login.
								String decodedString = new String(
										Base64Util.decode(responseStr));
								JSONObject json = new JSONObject(
										decodedString);
								String result = JsonHelper
										.getStringOrEmpty(json,
												"result");
								// Only a "result" of exactly "0" moves on to the real login. Every
								// other value fails.
								if ("0".equals(result)) {
									ApiManager.getInstance().wxLogin(finalM_toEncodeStr, finalM_uuid, new ApiCallback<String>() {
										
										@Override
										public void onSuccess(String response) {
											Intent intent = new Intent();
											intent.setAction("com.bravizo.daoke.WEIXINLOGIN");
											// addressed to this app, so the manifest's LoginReceiver gets it on Android 8+
											intent.setPackage(Doc88Application.getAppctx().getPackageName());
											intent.putExtra("success", 1);
											intent.putExtra("response", response);
											// The raw login response travels in the broadcast with
											// success set to 1. Failures send no broadcast and use
											// onWxLoginFailed instead.
											Doc88Application.getAppctx().sendBroadcast(intent);
										}
										
										@Override
										public void onFailure(Throwable error) {
											error.printStackTrace();
											onWxLoginFailed();
										}
									});
								} else {
									onWxLoginFailed();
								}

							} catch (Exception e) {
								e.printStackTrace();
								onWxLoginFailed();
							}
						}

						@Override
						public void onFailure(Throwable e) {
							e.printStackTrace();
							onWxLoginFailed();
						}
					});
		} catch (Exception e1) {
			e1.printStackTrace();
			onWxLoginFailed();
		}
		
    	
    }
}

/*
 * Receives WeChat pay results and finishes at once. It records a success, cancel or fail analytics
 * event, shows a toast for cancel and failure, and sends a broadcast only when a "PAY_DOC" payment
 * succeeds. Every pay response, whatever its outcome, is then posted on the default EventBus as a
 * StatusEvent.
 */
package com.dradabex.daoke.wxapi;

import android.content.Intent;
import android.os.Bundle;

import com.bravizo.lib.R;
import com.bravizo.lib.activity.BaseActivity;
import com.bravizo.lib.application.Doc88Application;
import com.bravizo.lib.model.eventbus.StatusEvent;
import com.bravizo.reader.broadcast.DownloadActions;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import org.greenrobot.eventbus.EventBus;

public class WXPayEntryActivity extends BaseActivity implements IWXAPIEventHandler{
	
	private static final String TAG = "MicroMsg.SDKSample.WXPayEntryActivity";
	
    private IWXAPI api;
    
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			// An empty layout, because the activity exists only to receive the SDK callback.
			setContentView(R.layout.activity_empty);
			
			api = WXAPIFactory.createWXAPI(this, Doc88Application.appId);
			api.handleIntent(getIntent(), this);
		}

		@Override
		protected void onNewIntent(Intent intent) {
			super.onNewIntent(intent);
			setIntent(intent);
			api.handleIntent(intent, this);
		}

		@Override
		public void onReq(BaseReq req) {
		}

		@Override
		public void onResp(BaseResp resp) {
			// Responses that are not pay responses are ignored and do not finish the activity.
			if(resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX){
				int errCode = resp.errCode;
				// The cast holds because of the type check above. extData must not be null when
				// the payment succeeds, since a switch on a null String throws.
				String extData=((PayResp)resp).extData;
				if(errCode == 0){
					MobclickAgent.onEvent(this,"WX_PAY_SUCCESS");
					
					// Only "PAY_DOC" sends BUY_DOC_FINISH, with result 0. Any other extData just
					// finishes.
					switch(extData)
					{
					
					case "PAY_DOC":
						Intent intent = new Intent();
						intent.putExtra("result", errCode);
						intent.setAction(DownloadActions.BUY_DOC_FINISH);
						sendBroadcast(intent);
						
						
						break;
					
					}
					
					finish();
				}else if(errCode == -2){
					MobclickAgent.onEvent(this,"WX_PAY_CANCEL");
					showToast("取消支付");
					finish();
				}else{
					MobclickAgent.onEvent(this,"WX_PAY_FAIL");
					showToast("支付失败");
					finish();
				}
				// This is posted after finish(), for success, cancel and failure alike, so
				// subscribers get errCode and extData even when no broadcast was sent.
				EventBus.getDefault().post(new StatusEvent(errCode,extData));

			}
		}
		
}

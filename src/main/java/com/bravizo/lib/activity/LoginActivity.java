/*
 * Login screen whose three tappable views share one click handler. Back closes the screen, the
 * WeChat button starts a WeChat authorization request, and the agreement link opens the user
 * service agreement in WebViewActivity with a fixed URL and title.
 */
package com.bravizo.lib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.bravizo.doc88lib.util.ToastUtils;
import com.bravizo.doc88lib.util.ViewHelper;
import com.bravizo.lib.R;
import com.bravizo.lib.application.Doc88Application;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

public class LoginActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initViews();
    }

    private void initViews() {
        ViewHelper.setOnClick(this, R.id.back, this::onViewClicked);
        ViewHelper.setOnClick(this, R.id.login_weixin_btn, this::onViewClicked);
        ViewHelper.setOnClick(this, R.id.login_user_agreement, this::onViewClicked);
    }

    private void onViewClicked(View v) {
        int id = v.getId();
        if (id == R.id.back) {
            finish();
        } else if (id == R.id.login_weixin_btn) {
            MobclickAgent.onEvent(this, "LOGIN_WEIXIN_BTN_CLICK");
            SendAuth.Req req = new SendAuth.Req();
            // snsapi_userinfo asks for access to the user's profile; WeChat returns state
            // unchanged in its auth response, so that answer can be matched to this login.
            req.scope = "snsapi_userinfo";
            req.state = "doc88_login";
            IWXAPI mWeixinAPI = WXAPIFactory.createWXAPI(this, Doc88Application.appId, false);
            // Without the WeChat app installed the request cannot be handed off, so the user only
            // gets a toast.
            if (mWeixinAPI.isWXAppInstalled()) {
                mWeixinAPI.sendReq(req);
            } else {
                ToastUtils.showToast(this, "对不起，您没有安装微信", Toast.LENGTH_LONG);
            }
            // The screen closes in both branches and does not wait for any WeChat result.
            finish();
        } else if (id == R.id.login_user_agreement) {
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("url", "http://www.reader-app.example/index.php?act=H5_user_Agreement");
            intent.putExtra("title", "星页阅读器用户服务协议");
            intent.putExtra("is_change_title", false);
            intent.putExtra("is_banner_yellow", false);
            startActivity(intent);
        }
    }
}

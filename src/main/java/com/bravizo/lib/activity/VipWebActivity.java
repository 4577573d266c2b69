/*
 * Shows a membership web page with the current user's token appended to its address, and bridges
 * that page to the app. onCreate builds a main-looper Handler first, then initView finds the
 * views, configures the WebView, wires the join button to a payment request and loads the page.
 * After each page load the WebViewClient sends the page HTML back through the java_obj bridge, and
 * page scripts may also ask for the login state or the token. Each bridge call posts a Message to
 * the static handler, which replies by loading a javascript: URL that calls the function named by
 * the page.
 */
package com.bravizo.lib.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.bravizo.doc88lib.util.CommonUtils;
import com.bravizo.lib.R;
import com.bravizo.lib.api.client.ApiCallback;
import com.bravizo.lib.api.client.ApiManager;
import com.bravizo.lib.application.Doc88Application;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class VipWebActivity extends BaseActivity {


    /**
     * what-codes for Messages that the InJavaScriptLocalObj bridge posts to handler.
     */
    private static final int SHARE_BTN_SHOW = 2;//显示分享按钮
    private static final int SHARE_BTN_HIDE = 3;
    private static final int JAVA_METHOD_GETLOGINSTATE = 4;
    private static final int JAVA_METHOD_GETTOKENID= 5;
    private static final int JAVA_METHOD_TOLOGIN = 6;

    public WebView webView;
    public TextView joinButton;

    public String pageUrl;

    /**
     * Static, so the bridge reaches it without an activity reference; it is set in onCreate, and
     * the bridge methods post nothing while it is still null.
     */
    static Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip_web);
        // Bound to the main looper because JavascriptInterface methods are called on a WebView
        // background thread, while webView may only be touched on the UI thread.
        handler = new Handler(Looper.getMainLooper()){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case JAVA_METHOD_GETLOGINSTATE:
                        Bundle b_state = msg.getData();
                        // callback is a function name sent by the page; for "onState" a logged-in
                        // user produces "javascript:onState(0)", anyone else
                        // "javascript:onState(1)".
                        String callback = b_state.getString("callback");
                        if (Doc88Application.isLogin()){
                            webView.loadUrl("javascript:" + callback + "(0)");
                        }else{//未登陆
                            webView.loadUrl("javascript:" + callback + "(1)");
                        }
                        break;
                    case JAVA_METHOD_GETTOKENID:
                        Bundle b_token = msg.getData();
                        String callback_token = b_token.getString("callback");
                        // The token is wrapped in single quotes so the page receives it as a
                        // JavaScript string argument.
                        webView.loadUrl("javascript:" + callback_token + "('" + Doc88Application.getCurrentUser().getToken() + "')");
                        break;
                }
            }
        };
        // Runs after handler is assigned, so bridge calls made by the first page load find a
        // handler to post to.
        initView();
    }

    private void initView(){
        webView = (WebView) findViewById(R.id.vip_web_view);
        joinButton = (TextView) findViewById(R.id.vip_botto_join);
        findViewById(R.id.back).setOnClickListener(this::onBackClick);
        initWebSettings();
        joinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks the server for order data; a failure is only printed, and the user gets no
                // feedback.
                ApiManager.getInstance().getPayQrcode(new ApiCallback<String>() {
                    @Override
                    public void onFailure(Throwable exception) {
                        exception.printStackTrace();
                    }

                    @Override
                    public void onSuccess(String json) {
                        JSONObject qr = null;
                        try {
                            qr = new JSONObject(json);
                            // Proceeds only when "result" is present and equals 0 and a "prepayid"
                            // is present; any other reply does nothing.
                            if (qr.has("result") && qr.getInt("result") == 0){
                                if (qr.has("prepayid")) {
                        // A new IWXAPI client is created and registered with
                        // Doc88Application.appId on every successful reply.
                        final IWXAPI mWeixinAPI = WXAPIFactory.createWXAPI(VipWebActivity.this, null);
                        mWeixinAPI.registerApp(Doc88Application.appId);
                                    PayReq payReq = new PayReq();
                                    // getString throws JSONException when a field is absent; the
                                    // catch below then prints it and no PayReq is sent.
                                    payReq.appId = qr.getString("appid");
                                    payReq.partnerId = qr.getString("partnerid");
                                    payReq.prepayId = qr.getString("prepayid");
                                    payReq.nonceStr = qr.getString("noncestr");
                                    payReq.timeStamp = qr.getString("timestamp");
                                    payReq.packageValue = qr.getString("package");
                                    payReq.sign = qr.getString("sign");
                                    // extData travels with the request, so the payment result can
                                    // be recognised as a membership purchase.
                                    payReq.extData = "PAY_VIP";
                                    // The toast is shown before sendReq hands the request to the
                                    // payment client.
                                    Toast.makeText(VipWebActivity.this, "请稍候", Toast.LENGTH_SHORT).show();
                                    mWeixinAPI.sendReq(payReq);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

            }
        });
        // 加载 页面
        loadPageUrl();
    }
    //加载页面
    private void loadPageUrl(){
        // Appends token, clientType and clientVersion as query parameters, using "&" when the
        // address already has a "?" and "?" otherwise, so "vip" becomes
        // "vip?token=T&clientType=…&clientVersion=…".
        pageUrl = ApiManager.getVipPageUrl();
        if (CommonUtils.isNetworkAvailable(this)) {
            if (pageUrl != null) {
                if (pageUrl.contains("?")) {
                    pageUrl = pageUrl + "&token=" + Doc88Application.getCurrentUser().getToken() + "&clientType="
                            + Doc88Application.CLIENTTYPE + "&clientVersion=" + Doc88Application.VERSIONCODE;
                } else {
                    pageUrl = pageUrl + "?token=" + Doc88Application.getCurrentUser().getToken() + "&clientType="
                            + Doc88Application.CLIENTTYPE + "&clientVersion=" + Doc88Application.VERSIONCODE;
                }
                webView.setVisibility(View.VISIBLE);
                webView.loadUrl(pageUrl);
            } else {
                // A null address with the network up shows the no-data placeholder instead of
                // loading anything.
                showNoData();
            }
        } else {
            // Offline: the WebView is hidden and the disconnect view offers a retry; pageUrl still
            // holds the bare address at this point.
            webView.setVisibility(View.GONE);
            showDisconnectView(new BaseActivity.DisconnectRetryListener() {
                @Override
                public void onRetry() {
                    // Builds the address the same way as the online branch; a null pageUrl makes
                    // the retry do nothing, and the network is not checked again here.
                    if (pageUrl != null) {
                        if (pageUrl.contains("?")) {
                            pageUrl = pageUrl + "&token=" + Doc88Application.getCurrentUser().getToken() + "&clientType="
                                    + Doc88Application.CLIENTTYPE + "&clientVersion=" + Doc88Application.VERSIONCODE;
                        } else {
                            pageUrl = pageUrl + "?token=" + Doc88Application.getCurrentUser().getToken() + "&clientType="
                                    + Doc88Application.CLIENTTYPE + "&clientVersion=" + Doc88Application.VERSIONCODE;
                        }
                        webView.setVisibility(View.VISIBLE);
                        webView.loadUrl(pageUrl);
                        // Placeholders are hidden only after the load has been started.
                        hidePlaceholders();
                    }
                }
            });
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebSettings() {
        WebSettings webSettings = webView.getSettings();
        // 设置是否显示放大缩小按钮
        webSettings.setBuiltInZoomControls(true);
        // Wide viewport plus overview mode makes pages lay out at full width and then zoom out to
        // fit the screen.
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSavePassword(true);
        webSettings.setSaveFormData(true);
        webSettings.setJavaScriptEnabled(true);
        // File URLs are denied script access to other file URLs and to any origin.
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setGeolocationEnabled(true);//设置定位是否允许打开
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);//设置js可以直接打开窗口，如window.open()，默认为false
        webSettings.setGeolocationDatabasePath("/data/data/org.itri.html5webview/databases/");//设置定位的数据库路径
        webSettings.setDomStorageEnabled(true);//dom自带api 对象适用开启
        webView.requestFocus();
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        // API 17 is Android 4.2, the first level with setMediaPlaybackRequiresUserGesture; with
        // false, media can start without a tap.
        if  ( Build.VERSION.SDK_INT >= 17 ){//4.2以上（包括4.2）设置该属性  视频自动播放
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
        webView.getSettings().setJavaScriptEnabled(true);
        // The name "java_obj" must match window.java_obj in the script that onPageFinished
        // injects, and the names page scripts call.
        webView.addJavascriptInterface(new InJavaScriptLocalObj(),"java_obj");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true from both overloads tells the WebView the app has handled the
                // navigation, so links inside the page load nothing.
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            // Once a page finishes, a script passes the html element's innerHTML to getSource,
            // which sets share-button visibility from the page's meta tags.
            @Override
            public void onPageFinished(WebView view, String url) {
                //获取网页内容
                view.loadUrl("javascript:window.java_obj.getSource("+
                        "document.getElementsByTagName('html')[0].innerHTML);");
                super.onPageFinished(view, url);
                // Clears the waiting indicator started by BaseActivity, whether or not the page
                // loaded.
                hideWaiting();
            }
        });

    }

    final class InJavaScriptLocalObj{
        @JavascriptInterface
        public void getSource(String html){
            //是否开启分享按钮
            String str_if = getStrFromHtml(html,"(<meta)(.*?)(\"h5:share:if\")(.*?)(content=\")(.*?)(\">)");
            String str_url = getStrFromHtml(html,"(<meta)(.*?)(\"h5:share:url\")(.*?)(content=\")(.*?)(\">)");
            String str_img = getStrFromHtml(html,"(<meta)(.*?)(\"h5:share:image\")(.*?)(content=\")(.*?)(\">)");
            String str_title = getStrFromHtml(html,"(<meta)(.*?)(\"h5:share:title\")(.*?)(content=\")(.*?)(\">)");
            String str_content = getStrFromHtml(html,"(<meta)(.*?)(\"h5:share:content\")(.*?)(content=\")(.*?)(\">)");
            // The equals call is made on the literal, so a page without the "h5:share:if" meta tag
            // (null) hides the share button instead of throwing.
            if ("1".equals(str_if)){
                //显示分享按钮
                if (handler != null) {
                    handler.sendEmptyMessage(SHARE_BTN_SHOW);
                }
            }else{
                //隐藏分享按钮
                if (handler != null) {
                    handler.sendEmptyMessage(SHARE_BTN_HIDE);
                }
            }
        }
        @JavascriptInterface
        public void getLoginState(String strCallback){
            if (handler != null) {
                // The page's callback name goes in the Bundle under "callback", where
                // handleMessage reads it back.
                Message msg = new Message();
                msg.what = JAVA_METHOD_GETLOGINSTATE;
                Bundle b = new Bundle();
                b.putString("callback",strCallback);
                msg.setData(b);
                handler.sendMessage(msg);
            }
        }
        @JavascriptInterface
        public void getTokenId(String strCallback){
            if (handler != null) {
                Message msg = new Message();
                msg.what = JAVA_METHOD_GETTOKENID;
                Bundle b = new Bundle();
                b.putString("callback",strCallback);
                msg.setData(b);
                handler.sendMessage(msg);
            }
        }
        @JavascriptInterface
        public void toLogin(String strCallback){
            if (handler != null) {
                Message msg = new Message();
                msg.what = JAVA_METHOD_TOLOGIN;
                Bundle b = new Bundle();
                b.putString("callback",strCallback);
                msg.setData(b);
                handler.sendMessage(msg);
            }
        }
        /**
         * 根据正则表达式获取相应内容
         */
        public String getStrFromHtml(String html,String regexStr){
            // CASE_INSENSITIVE and DOTALL let a tag span lines; for <meta name="h5:share:if"
            // content="1"> group 2 is " name=", group 4 is " ", and group 6, the content value, is
            // "1".
            Pattern p_script = Pattern.compile(regexStr,
                    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
            Matcher m_script = p_script.matcher(html);
            // Returns on the first match, so only the first tag carrying a given meta name counts.
            while (m_script.find()) {
                return m_script.group(6);
            }
            // Null when no tag matches.
            return  null;
        }
    }

    public void onBackClick(View view) {
        // Bound in initView to the back view through a method reference.
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}

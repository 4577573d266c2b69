/*
 * Shows a web page inside a themed dialog and lets that page drive the app through a JavaScript
 * bridge. Builder.create() inflates and sizes the layout, stores the WebView and close button on
 * the dialog, and handles long-pressed base64 images. setUrl() must follow, since it configures
 * the WebView, installs the bridge under the name external and loads the page. Bridge calls arrive
 * off the UI thread. The token, login and share methods post messages to a static main-thread
 * Handler, while CppCall acts directly, but only when the current page shares the authority of the
 * URL given to setUrl.
 */
package com.bravizo.lib.dialog;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.bravizo.doc88lib.dialog.CommonDialog;
import com.bravizo.doc88lib.util.DensityUtil;
import com.bravizo.doc88lib.util.BitmapUtils;
import com.bravizo.doc88lib.util.ToastUtils;
import com.bravizo.doc88lib.util.CommonUtils;
import com.bravizo.doc88lib.util.DateFormatter;
import com.bravizo.lib.R;
import com.bravizo.lib.application.Doc88Application;
import com.bravizo.lib.model.db.DocumentRecord2;
import com.bravizo.reader.util.db.DbSessionHelper;
import com.bravizo.reader.diyview.ActionMenu;
import com.bravizo.reader.model.TipItem;
import com.umeng.analytics.MobclickAgent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebViewDialog extends Dialog {

    /**
     * Assigned by Builder.create(); setUrl, initWebView and setDownloadProgress assume it is
     * already set.
     */
    public WebView webView;
    public View closeButton;
    /**
     * The starting URL; isStartHost compares every loaded page against its authority.
     */
    private String url;
    private static final int SHARE_BTN_SHOW = 2;
    private static final int SHARE_BTN_HIDE = 3;
    private static final int JAVA_METHOD_GETLOGINSTATE = 4;
    private static final int JAVA_METHOD_GETTOKENID = 5;
    private static final int JAVA_METHOD_TOLOGIN = 6;
    private OnJavaScriptInterface javaScriptListener;
    private Context context;
    /**
     * Written on the UI thread in onPageStarted and read on the bridge thread in CppCall, hence
     * volatile, so the bridge sees the value for the latest page.
     */
    private volatile boolean pageFromStartHost;

    public WebViewDialog(Context context) {
        super(context);
        this.context = context;
    }

    public WebViewDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
    }

    /**
     * Static, so shared by every instance: each initWebView replaces it, and bridge messages from
     * any dialog go to the most recently created handler.
     */
    static Handler mainHandler;
    /**
     * Calls the page's own setPercent function with the value; for example 42 runs setPercent(42).
     * The script's return value is ignored.
     */
    public void setDownloadProgress(int progress) {
        webView.evaluateJavascript("javascript:setPercent(" + progress + ")",
            new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {

                }
            });
    }
    /**
     * Callback fired by the bridge's setToken and stk actions.
     */
    public interface  OnJavaScriptInterface {
        void onLoginSuccess();
    }

    /**
     * Helper class for creating a custom dialog
     */
    public static class Builder {

        private Context context;
        private View contentView;
        private WebView webView;
        private RelativeLayout contentLayout;
        private DialogInterface.OnClickListener closeBtnListener;

        public DialogInterface.OnClickListener getCloseBtnListener() {
            return closeBtnListener;
        }

        /**
         * The close click handler reads this field at tap time, so setting it even after create()
         * still takes effect.
         */
        public void setCloseBtnListener(DialogInterface.OnClickListener closeBtnListener) {
            this.closeBtnListener = closeBtnListener;
        }

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Create the custom dialog
         */
        public WebViewDialog create() {
            // Order matters here. The layout is set before any lookups, and the WebView and close
            // button are copied onto the dialog so that setUrl and hideCloseBtn can reach them
            // later.
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // instantiate the dialog with the custom Theme
            final WebViewDialog dialog = new WebViewDialog(context,
                    R.style.my_dialog);
            View layout = inflater.inflate(R.layout.dialog_webview, null);
            dialog.setContentView(layout);
            //set the webview
            webView = (WebView) layout
                    .findViewById(R.id.dialog_webview_content);
            View closeButton = layout.findViewById(R.id.negativeButton);
            dialog.closeButton = closeButton;
            dialog.webView = webView;

            // Records the last touch point and returns false so the WebView still handles the
            // touch; the long-press menu is anchored at this point.
            webView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    downX = (int) event.getX();
                    downY = (int) event.getY();
                    return false;
                }
            });
            webView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    WebView.HitTestResult result = ((WebView) v).getHitTestResult();
                    if (null == result)
                        return false;
                    int type = result.getType();
                    // Unknown targets fall back to default handling; every other type, including
                    // non-images, reaches the return true below, so the long press is consumed.
                    if (type == WebView.HitTestResult.UNKNOWN_TYPE) {
                        return false;
                    } else if (type == WebView.HitTestResult.IMAGE_TYPE) {
                        String content = result.getExtra();
                        // Strips a PNG data URI prefix so only the base64 payload remains; any
                        // other extra, such as a plain image URL, fails decoding and leaves bitmap
                        // null.
                        if (content.indexOf("data:image/png;base64,") != -1) {
                            content = content.replace("data:image/png;base64,", "");
                        }
                        // Final copy of the decoded bitmap so the menu listener can use it.
                        final Bitmap bm;
                        Bitmap bitmap = null;
                        try {
                            // Bad base64 throws and is caught here, and bytes that are not an
                            // image make decodeByteArray return null; in either case no menu is
                            // shown.
                            byte[] bitmapArray = Base64.decode(content, Base64.DEFAULT);
                            bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        bm = bitmap;
                        if (bitmap != null) {
                            new ActionMenu.Builder(context, webView, downX, downY)
                                    .addItem(new TipItem("复制二维码"))
                                    .addItem(new TipItem("取消"))
                                    .setOnItemClickListener(new ActionMenu.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(String msg, int position) {
                                            // The first item saves the bitmap to the gallery under
                                            // a name ending in a friendly date, shows a toast,
                                            // recycles the bitmap and then opens another app via
                                            // CommonUtils.openApp. Once recycled, the bitmap
                                            // cannot be saved again.
                                            if (position == 0) {

                                                BitmapUtils.saveBmp2Gallery(context,bm,"二维码" + DateFormatter.getFriendlyDate(System.currentTimeMillis()));
                                                ToastUtils.showToast(context,"复制成功");
                                                BitmapUtils.recycleBitmaps(bm);

                                                CommonUtils.openApp(context, "com.tencent.mm");
                                            } else if (position == 1) {
                                                dismiss();
                                            }
                                        }

                                        @Override
                                        public void dismiss() {

                                        }
                                    }).create();
                        }
                    }
                    return true;
                }
            });

            // set the cancel button
            layout.findViewById(R.id.negativeButton).setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            // The dialog is dismissed before the optional listener runs; the
                            // listener receives the dialog and BUTTON_NEGATIVE.
                            dialog.dismiss();
                            if (closeBtnListener != null){
                                closeBtnListener.onClick(dialog,DialogInterface.BUTTON_NEGATIVE);
                            }
                        }
                    });

            contentLayout = (RelativeLayout)layout.findViewById(R.id.dialog_webview_main);

            int width = 0, height = 0;

            // Small screens get 320 by 384 dp and others 400 by 480 dp. Both are 5:6, so only the
            // panel's scale changes, and DensityUtil converts them to pixels.
            if (Doc88Application.isSmallScreen) {

                width = DensityUtil.dip2px(context,320);
                height = DensityUtil.dip2px(context,384);
            } else {
                width = DensityUtil.dip2px(context,400);
                height = DensityUtil.dip2px(context,480);
            }

            ViewGroup.LayoutParams lp = contentLayout.getLayoutParams();
            lp.width = width;
            lp.height = height;
            webView.setInitialScale(80);
            contentLayout.setLayoutParams(lp);

            return dialog;
        }
        /**
         * Builder state shared by the WebView's touch and long-click listeners; the values are in
         * the WebView's own coordinates, truncated to int.
         */
        private int downX = 0;
        private int downY = 0;
    }


    public String getUrl() {
        return url;
    }

    /**
     * 设置URL
     */
    public void setUrl(String url) {
        // Each call reconfigures the WebView and reloads, and requires create() to have run first.
        this.url = url;
        initWebView();
    }

    /**
     * 设置javascript 回调接口
     */
    public void setJavaScriptListener(OnJavaScriptInterface listener) {
        // Read only when a setToken or stk bridge call fires, so it may be set after setUrl but
        // must be non-null by then.
        this.javaScriptListener = listener;
    }

    /**
     * Applies the settings, then attaches the bridge, the WebViewClient, the WebChromeClient and
     * the handler. It loads url last so that the first page already goes through all of them.
     */
    public void initWebView() {
        WebSettings settings = webView.getSettings();
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSavePassword(true);
        settings.setSaveFormData(true);
        settings.setJavaScriptEnabled(true);
        // Pages loaded from file URLs may not read other files or other origins.
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        // enable navigator.geolocation
        settings.setGeolocationEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setGeolocationDatabasePath("/data/data/org.itri.html5webview/databases/");
        // enable Web Storage: localStorage, sessionStorage
        settings.setDomStorageEnabled(true);
        settings.setDisplayZoomControls(false);
        settings.setBuiltInZoomControls(false);
        settings.setSupportZoom(false);
        webView.requestFocus();
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        // setMediaPlaybackRequiresUserGesture exists only from API 17, hence the guard; it lets
        // page media start without a tap.
        if (Build.VERSION.SDK_INT >= 17) {
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
        // add Java interface instance into JavaScript
        webView.addJavascriptInterface(new InJavaScriptLocalObj(context, new OnJavaScriptInterface() {
            @Override
            public void onLoginSuccess() {
                // javaScriptListener is looked up on each call rather than captured when the
                // bridge is installed.
                javaScriptListener.onLoginSuccess();
            }
        }), "external");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Recomputed at every page start, before that page can run script, so CppCall
                // always judges the page now showing. For example, an authority of h:8080 checked
                // against a start URL with authority h gives false, because the port is part of
                // the authority.
                pageFromStartHost = isStartHost(url);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                view.loadUrl("javascript:window.java_obj.getSource(document.getElementsByTagName('html')[0].innerHTML);");
                // The close button is hidden after every page load, so once a page has finished,
                // closing relies on the bridge's close action or on dialog cancellation.
                super.onPageFinished(view, url);
                //隐藏关闭按钮
                hideCloseBtn();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (Build.VERSION.SDK_INT != 21) {

                    // URLs containing the act=wx_pay or act=wx_invite_bind markers fire analytics
                    // events before loading.
                    if (url.contains("?act=wx_pay")) {
                        MobclickAgent.onEvent(context, "PERSONAL_FACE_VIP_CHARGE_CLICK");

                    }

                    if (url.contains("?act=wx_invite_bind")) {
                        MobclickAgent.onEvent(context, "PERSONAL_FACE_INVITED_FOR_VIP_CLICK");
                    }
                }

                // Loads every navigation in this same WebView and returns true, so no other app
                // handles the link.
                view.loadUrl(url);
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                if (Build.VERSION.SDK_INT == 21) {

                    if (url.contains("?act=wx_pay")) {
                        MobclickAgent.onEvent(context, "PERSONAL_FACE_VIP_CHARGE_CLICK");

                    }

                    if (url.contains("?act=wx_invite_bind")) {
                        MobclickAgent.onEvent(context, "PERSONAL_FACE_INVITED_FOR_VIP_CLICK");
                    }
                }
                // The inherited implementation passes the URL string to the overload above, which
                // loads it in place; its result is discarded and true returned.
                super.shouldOverrideUrlLoading(view, request);
                return true;
            }

        });

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // Shows the page's alert text in the app's CommonDialog, whose single button only
                // dismisses that dialog.
                CommonDialog.Builder builder = new CommonDialog.Builder(context);
                builder.setTitle("提示").setMessage(message)
                        .setPositiveButton("确定", (dialog, which) -> {
                            dialog.dismiss();
                        }).setPositiveButtonColor(R.color.daoke_color);
                builder.create().show();
                return super.onJsAlert(view, url, message, result);
            }
        });


        // Bound to the main looper so that requests posted from the bridge thread are handled on
        // the UI thread; the Bundle key callback carries the page's callback argument.
        mainHandler = new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case SHARE_BTN_SHOW:

                        break;

                    case SHARE_BTN_HIDE:

                        break;

                    case JAVA_METHOD_GETLOGINSTATE:
                        String state = msg.getData().getString("callback");
                        if (Doc88Application.isLogin()) {


                        }

                        break;

                    case JAVA_METHOD_GETTOKENID:
                        String jsonStr = msg.getData().getString("callback");
                        break;

                    case JAVA_METHOD_TOLOGIN:

                        break;
                }
            }
        };
        webView.loadUrl(url);
    }

    /**
     * Inner rather than static so that CppCall can dismiss the enclosing dialog and read
     * pageFromStartHost.
     */
    class InJavaScriptLocalObj {
        private Context context;
        private OnJavaScriptInterface javaScriptCallback;

        public InJavaScriptLocalObj(Context context, OnJavaScriptInterface javaScriptCallback) {
            this.context = context;
            this.javaScriptCallback = javaScriptCallback;

        }

        // this annotation is required in Jelly Bean and later:
        @JavascriptInterface
        public void getTokenId(String callback) {
            // Posts only when a handler exists; initWebView creates one before loading, so it is
            // non-null from the first page on.
            if (mainHandler != null) {
                Message msg = new Message();
                msg.what = JAVA_METHOD_GETTOKENID;
                Bundle data = new Bundle();
                data.putString("callback", callback);
                msg.setData(data);
                mainHandler.sendMessage(msg);
            }
        }

        /**
         * Receives page HTML and posts SHARE_BTN_SHOW only when the h5:share:if meta content is
         * exactly 1; a missing tag yields null and posts SHARE_BTN_HIDE.
         */
        @JavascriptInterface
        public void getSource(String html) {
            //html_share_if _url _image _title _content
            String html_share_if = getStrFromHtml(html, "(<meta)(.*?)(\"h5:share:if\")(.*?)(content=\")(.*?)(\">)");
            String html_share_url = getStrFromHtml(html, "(<meta)(.*?)(\"h5:share:url\")(.*?)(content=\")(.*?)(\">)");
            String html_share_image = getStrFromHtml(html, "(<meta)(.*?)(\"h5:share:image\")(.*?)(content=\")(.*?)(\">)");
            String html_share_title = getStrFromHtml(html, "(<meta)(.*?)(\"h5:share:title\")(.*?)(content=\")(.*?)(\">)");
            String html_share_content = getStrFromHtml(html, "(<meta)(.*?)(\"h5:share:content\")(.*?)(content=\")(.*?)(\">)");
            if ("1".equals(html_share_if)) {
                if (mainHandler != null) {
                    mainHandler.sendEmptyMessage(SHARE_BTN_SHOW);
                }
            } else {
                if (mainHandler != null) {
                    mainHandler.sendEmptyMessage(SHARE_BTN_HIDE);
                }
            }
        }

        /**
         * Returns group 6 of the first match, which is the text between content=" and the next ">.
         * For example, <meta name="h5:share:if" content="1"> yields 1, and no match yields null.
         */
        public String getStrFromHtml(String html, String pInput) {
            Matcher matcher = Pattern.compile(pInput, 34).matcher(html);
            if (matcher.find()) {
                return matcher.group(6);
            }
            return null;
        }

        @JavascriptInterface
        public void getLoginState(String callback) {
            if (mainHandler != null) {
                Message msg = new Message();
                msg.what = JAVA_METHOD_GETLOGINSTATE;
                Bundle data = new Bundle();
                data.putString("callback", callback);
                msg.setData(data);
                mainHandler.sendMessage(msg);
            }
        }

        @JavascriptInterface
        public void toLogin(String callback) {
            if (mainHandler != null) {
                Message msg = new Message();
                msg.what = JAVA_METHOD_TOLOGIN;
                Bundle data = new Bundle();
                data.putString("callback", callback);
                msg.setData(data);
                mainHandler.sendMessage(msg);
            }
        }

        @JavascriptInterface
        public void CppCall(String action, String code) {
            // Every action is ignored unless the current page has the same authority as the
            // starting URL; unknown actions fall through the switch and do nothing.
            if (!pageFromStartHost) {
                return;
            }

            switch (action) {
                case "close":
                    //关闭对话框
                    WebViewDialog.this.dismiss();
                    break;

                case "download":
                    //下载

                    Intent intent = new Intent();
                    // The download action and the two open actions only broadcast intents:
                    // download puts code under the url extra, and the others put it under p_code.
                    intent.putExtra("url", code);
                    intent.setAction("com.bravizo.reader.START_DOWNLOAD_DOC");
                    context.sendBroadcast(intent);

                    break;

                case "openLocal":
                    //打开本地文档
                    Intent openIntent = new Intent();
                    openIntent.putExtra("p_code",code);
                    openIntent.setAction("com.bravizo.reader.OPEN_DOWNLOAD_DOC_TO_SHARE");
                    context.sendBroadcast(openIntent);
                    break;

                case "setToken":
                case "stk":
                {
                    // setToken and stk behave the same way. Each logs an event, hands code to
                    // writePublisher on the current user and saves that record through the user
                    // DAO only when a user exists. It then signals login success either way.
                    MobclickAgent.onEvent(context, "LOGIN_WEIXIN_SUCCESS");

                    DocumentRecord2 record = Doc88Application.getCurrentUser();
                    if (record != null) {
                        record.writePublisher(code);
                        DbSessionHelper.getSessionInstance().getUserDao().save(record);
                    }

                    javaScriptCallback.onLoginSuccess();
                }
                    break;

                case "openDirectory":
                {
                    Intent openDirectoryIntent = new Intent();
                    openDirectoryIntent.putExtra("p_code",code);
                    openDirectoryIntent.setAction("com.bravizo.reader.OPEN_DOWNLOAD_DOC_DIR");
                    context.sendBroadcast(openDirectoryIntent);
                }
                break;
                case "copy":
                    //复制
                    ClipboardManager copy = (ClipboardManager)Doc88Application.getAppctx().getSystemService(Context.CLIPBOARD_SERVICE);
                    // Uses the application context's clipboard, so copying does not depend on this
                    // dialog's context.
                    copy.setText(code);
                    ToastUtils.showToast(context,"已复制到剪切板");
                    break;
            }
        }
    }

    /**
     * gone掉close按钮
     */
    private void hideCloseBtn() {
        // closeButton is null until create() assigns it, in which case nothing happens.
        if (closeButton != null) closeButton.setVisibility(View.GONE);
    }

    private boolean isStartHost(String pageUrl) {
        // Returns false while either URL is null, so CppCall acts on no page before setUrl; when
        // both authorities are null, TextUtils.equals counts them as equal.
        if (pageUrl == null || url == null) return false;
        return TextUtils.equals(Uri.parse(url).getAuthority(), Uri.parse(pageUrl).getAuthority());
    }


}

/*
 * Presents the privacy agreement as a web page inside a dialog and records the user's consent.
 * Builder.create inflates the layout and hands its WebView to the dialog. setUrl must be called
 * next, because it wires the buttons and loads the page into that WebView. After the page finishes
 * loading, the consent row appears; the user ticks it and enters, or goes through a confirm panel
 * whose action depends on confirmType. Agreeing writes a per-version flag to shared preferences
 * and notifies the listener, refusing finishes the host activity, and a JavaScript bridge forwards
 * page calls to a static Handler.
 */
package com.bravizo.lib.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravizo.doc88lib.util.DensityUtil;
import com.bravizo.lib.R;
import com.bravizo.lib.activity.BaseActivity;
import com.bravizo.lib.application.Doc88Application;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PrivacyDialog extends Dialog {


    /**
     * Message codes that getSource posts to messageHandler; they share values with the confirm
     * constants below but are used only as message codes, never compared with confirmType.
     */
    private static final int SHARE_BTN_SHOW = 2;
    private static final int SHARE_BTN_HIDE = 3;

    /**
     * Which confirm panel is showing or would show next; cancel and the positive button branch on
     * it, and hideConfirm resets it to CONFIRM_QUIT.
     */
    private static final int CONFIRM_QUIT = 3;
    private static final int CONFIRM_DISMISS = 4;

    /**
     * Message codes the JavaScript bridge posts to messageHandler, each message carrying the
     * page's callback string under the key callback.
     */
    private static final int JAVA_METHOD_GETLOGINSTATE = 4;
    private static final int JAVA_METHOD_GETTOKENID = 5;
    private static final int JAVA_METHOD_TOLOGIN = 6;

    private BaseActivity activity;
    private ImageView privacyCheckBox;
    private View privacyLayout;
    private PrivacyAgreeListener dismissListener;
    private View confirmView;
    private TextView confirmMessage;
    private WebView webView;
    private String url;

    /**
     * Consent tick state; the consent row toggles it, and the enter button and cancel read it.
     */
    private boolean privacyChecked = false;
    private int confirmType = CONFIRM_QUIT;

    /**
     * Static so the inner bridge object can reach it; each initWebView call replaces it, and the
     * bridge checks for null before posting.
     */
    static Handler messageHandler;

    public PrivacyDialog(BaseActivity context) {
        super(context);
        activity = context;
    }

    public PrivacyDialog(BaseActivity context, int themeResId) {
        super(context, themeResId);
        activity = context;
    }


    public String getUrl() {
        return url;
    }

    /**
     * Stores the url and then builds the views, so call it after Builder.create has set the
     * content view and webView; the url must be stored first because initViews ends up loading it.
     */
    public void setUrl(String url) {
        this.url = url;
        initViews();
    }

    public void setDismissListener(PrivacyAgreeListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    /**
     * Looks views up in the content view set by Builder.create and routes all five clickable views
     * to onViewClicked.
     */
    private void initViews() {
        initWebView();
        confirmView = findViewById(R.id.dialog_pdf_extract_merge_confir);
        confirmMessage = findViewById(R.id.confir_message);
        privacyLayout = findViewById(R.id.layout_confir_privacy);
        privacyCheckBox = findViewById(R.id.check_box_confir_privacy);
        findViewById(R.id.btn_come_in).setOnClickListener(this::onViewClicked);
        findViewById(R.id.btn_come_out).setOnClickListener(this::onViewClicked);
        findViewById(R.id.confir_negativeButton).setOnClickListener(this::onViewClicked);
        findViewById(R.id.confir_positiveButton).setOnClickListener(this::onViewClicked);
        findViewById(R.id.layout_confir_privacy).setOnClickListener(this::onViewClicked);
    }

    private void onViewClicked(View view) {
        int id = view.getId();
        if (id == R.id.btn_come_out) {
            // Leaving always asks first, using the current confirm type, which is CONFIRM_QUIT
            // unless cancel has switched it.
            showConfirm(confirmType);
        } else if (id == R.id.confir_positiveButton) {
            if (confirmType == CONFIRM_QUIT) {
                activity.finish();
                // Calls Dialog.cancel directly, because this class's own cancel override would
                // only toggle the confirm panel again.
                super.cancel();
            } else if (confirmType == CONFIRM_DISMISS) {
                onAgree();
            }
            // Runs after either action, so confirmType is back to CONFIRM_QUIT before the next
            // back press.
            hideConfirm();
        } else if (id == R.id.confir_negativeButton) {
            hideConfirm();
        } else if (id == R.id.btn_come_in) {
            // Entering without the tick shows the confirm panel for the current type instead of
            // agreeing.
            if (privacyChecked) {
                onAgree();
            } else {
                showConfirm(confirmType);
            }
        } else if (id == R.id.layout_confir_privacy) {
            // Flips the tick and swaps the icon to match the new state.
            if (privacyChecked) {
                privacyChecked = false;
                privacyCheckBox.setImageResource(R.mipmap.icon_check_circle);
            } else {
                privacyChecked = true;
                privacyCheckBox.setImageResource(R.mipmap.icon_choose_circle_blue);
            }
        }
    }

    /**
     * Persists consent and closes the dialog. The key has Doc88Application.VERSIONCODE appended,
     * so consent given under one version code does not count for another; commit writes
     * synchronously before dismiss and the listener run.
     */
    private void onAgree() {
        SharedPreferences sp = Doc88Application.getAppctx().getSharedPreferences("READER_SETTINGS", 0);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("PRIVACY_PROTECTION_DIALOG" + Doc88Application.VERSIONCODE, true);
        editor.commit();
        dismiss();
        if (dismissListener != null) {
            dismissListener.onPrivacyAgreed();
        }
    }


    /**
     * Configures the WebView assigned by Builder.create, installs the bridge and page client,
     * replaces the static handler, and loads url last, so url must be set before this runs.
     */
    public void initWebView() {
        WebSettings webSettings = (WebSettings) this.webView.getSettings();
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSavePassword(true);
        webSettings.setSaveFormData(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setGeolocationEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setGeolocationDatabasePath("/data/data/org.itri.html5webview/databases/");
        webSettings.setDomStorageEnabled(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(false);
        this.webView.requestFocus();
        this.webView.setScrollBarStyle(0);
        if (Build.VERSION.SDK_INT >= 17) {
            this.webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
        // Exposes an InJavaScriptLocalObj to page scripts under the name external.
        this.webView.addJavascriptInterface(new InJavaScriptLocalObj(this.activity), "external");
        this.webView.setWebViewClient(new WebViewClient() {
            public void onPageStarted(WebView webView, String str, Bitmap bitmap) {
                super.onPageStarted(webView, str, bitmap);
            }

            // Keeps link navigation inside this WebView by loading the url here and reporting it
            // as handled.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            // Returning true tells the WebView the app has handled the request, so the WebView
            // does not load it itself.
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                request.getUrl().toString();
                super.shouldOverrideUrlLoading(view, request);
                return true;
            }

            public void onPageFinished(WebView webView, String str) {
                // Asks the page script to pass the html element's inner markup to getSource
                // through java_obj, then reveals the consent row.
                webView.loadUrl("javascript:window.java_obj.getSource(document.getElementsByTagName('html')[0].innerHTML);");
                super.onPageFinished(webView, str);
                showPrivacyLayout();
            }
        });
        // Runs on the thread that created it; it inspects only messages whose what is 5 and reads
        // their callback string, and every other code goes only to the base handler.
        messageHandler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 5) {
                    msg.getData().getString("callback");
                }
            }
        };
        this.webView.loadUrl(url);
    }

    /**
     * Does nothing if the consent row has not yet been looked up.
     */
    private void showPrivacyLayout() {
        if (privacyLayout != null) {
            privacyLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the panel with the quit question for CONFIRM_QUIT or the agree question for
     * CONFIRM_DISMISS; any other type leaves the message text empty.
     */
    private void showConfirm(int type) {
        confirmView.setVisibility(View.VISIBLE);
        String message = "";
        switch (type) {
            case CONFIRM_QUIT:
                message = "确定不同意协议并退出应用么？";
                break;
            case CONFIRM_DISMISS:
                message = "确定同意协议并开启阅读之旅么？";
                break;
        }
        confirmMessage.setText(message);
    }

    /**
     * Hides the panel and resets the type, so the panel's next showing defaults to quitting.
     */
    private void hideConfirm() {
        confirmView.setVisibility(View.GONE);
        confirmType = CONFIRM_QUIT;
    }

    /**
     * Back presses and other cancel requests never close the dialog here. The first request opens
     * the agree panel if the box is ticked and the quit panel if not, and a request while the
     * agree panel shows closes it. For example, when ticked, cancel sets CONFIRM_DISMISS and shows
     * it, and a second cancel hides it and resets the type to CONFIRM_QUIT.
     */
    @Override
    public void cancel() {
        if (confirmType != CONFIRM_QUIT) {
            hideConfirm();
        } else {
            if (privacyChecked) {
                confirmType = CONFIRM_DISMISS;
            } else {
                confirmType = CONFIRM_QUIT;
            }
            showConfirm(confirmType);
        }
    }

    /**
     * Methods marked JavascriptInterface can be called from page scripts; apart from CppCall,
     * which dismisses directly, they pass their data to messageHandler as messages.
     */
    class InJavaScriptLocalObj {
        private Context context;


        public InJavaScriptLocalObj(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void CppCall(String s, String s2) {
            char c;
            switch (s.hashCode()) {
                case 94756344:
                    if (s.equals("close")) {
                        c = 0;
                        break;
                    }
                default:
                    c = 65535;
                    break;
            }
            switch (c) {
                case 0:
                    PrivacyDialog.this.dismiss();
                    return;
                default:
                    return;
            }
        }

        @JavascriptInterface
        public void getSource(String html) {
            String str = this.getStrFromHtml(html, "(<meta)(.*?)(\"h5:share:if\")(.*?)(content=\")(.*?)(\">)");
            String str1 = this.getStrFromHtml(html, "(<meta)(.*?)(\"h5:share:url\")(.*?)(content=\")(.*?)(\">)");
            String str2 = this.getStrFromHtml(html, "(<meta)(.*?)(\"h5:share:image\")(.*?)(content=\")(.*?)(\">)");
            String str3 = this.getStrFromHtml(html, "(<meta)(.*?)(\"h5:share:title\")(.*?)(content=\")(.*?)(\">)");
            String str4 = this.getStrFromHtml(html, "(<meta)(.*?)(\"h5:share:content\")(.*?)(content=\")(.*?)(\">)");
            if ("1".equals(str)) {
                if (PrivacyDialog.messageHandler != null) {
                    PrivacyDialog.messageHandler.sendEmptyMessage(SHARE_BTN_SHOW);
                }
            } else if (PrivacyDialog.messageHandler != null) {
                PrivacyDialog.messageHandler.sendEmptyMessage(SHARE_BTN_HIDE);
            }
        }

        @JavascriptInterface
        public void getLoginState(String str) {
            String str2 = str;
            if (PrivacyDialog.messageHandler != null) {
                Message msg = new Message();
                msg.what = JAVA_METHOD_GETLOGINSTATE;
                Bundle data = new Bundle();
                data.putString("callback", str2);
                msg.setData(data);
                PrivacyDialog.messageHandler.sendMessage(msg);
            }
        }

        @JavascriptInterface
        public void getTokenId(String callback) {
            if (PrivacyDialog.messageHandler != null) {
                Message msg = new Message();
                msg.what = JAVA_METHOD_GETTOKENID;
                Bundle b = new Bundle();
                b.putString("callback", callback);
                msg.setData(b);
                PrivacyDialog.messageHandler.sendMessage(msg);
            }
        }

        @JavascriptInterface
        public void toLogin(String str) {
            String str2 = str;
            if (PrivacyDialog.messageHandler != null) {
                Message msg = new Message();
                msg.what = JAVA_METHOD_TOLOGIN;
                Bundle data = new Bundle();
                data.putString("callback", str2);
                msg.setData(data);
                PrivacyDialog.messageHandler.sendMessage(msg);
            }
        }

        /**
         * Returns group 6 of the first match, which in the share patterns is the content attribute
         * value, or null when nothing matches. Flag 34 combines CASE_INSENSITIVE (2) and DOTALL
         * (32), so a tag may span lines. For example, <meta name="h5:share:if" content="1"> yields
         * "1".
         */
        public String getStrFromHtml(String paramString1, String paramString2) {
            Pattern localPattern = Pattern.compile(paramString2, 34);
            Matcher matcher = localPattern.matcher(paramString1);
            if (matcher.find()) {
                return matcher.group(6);
            }
            return null;
        }
    }

    /**
     * Builds a PrivacyDialog with the my_dialog theme and its web layout; after create, the caller
     * must call setUrl to wire the views and load the page.
     */
    public static class Builder {
        private BaseActivity activity;
        private WebView webView;
        private RelativeLayout contentLayout;


        public Builder(BaseActivity context) {
            this.activity = context;
        }


        public PrivacyDialog create() {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final PrivacyDialog dialog = new PrivacyDialog(activity, R.style.my_dialog);
            View layout = inflater.inflate(R.layout.dialog_privacy_webview, null);
            dialog.setContentView(layout);
            dialog.webView = webView = layout.findViewById(R.id.dialog_webview_content);
            contentLayout = layout.findViewById(R.id.dialog_webview_main);
            // Fixes the content area at 320 by 584 dp, converted to pixels for this activity's
            // display.
            int width = DensityUtil.dip2px(activity, 320.0F);
            int height = DensityUtil.dip2px(activity, 584.0F);
            ViewGroup.LayoutParams params = contentLayout.getLayoutParams();
            params.width = width;
            params.height = height;
            contentLayout.setLayoutParams(params);

            return dialog;
        }
    }

    /**
     * Notified when the user agrees, after the consent flag is saved and the dialog is dismissed.
     */
    public interface PrivacyAgreeListener {
        void onPrivacyAgreed();
    }

}

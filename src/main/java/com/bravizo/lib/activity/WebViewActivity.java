/*
 * Shows a web page named by the launching intent's extras in a WebView under a title bar, and
 * connects page JavaScript to the app. Page scripts call the "java_obj" bridge from a WebView
 * thread. Each call posts a Message to a main-looper Handler, which answers by loading a
 * "javascript:" URL that calls the page's named callback. After every page load, the page's HTML
 * is passed back to the bridge, where meta tags decide whether the share button shows and fill the
 * share fields. pageUrl tracks the page being loaded, so token callbacks only run when that page
 * shares a host with the starting url.
 */
package com.bravizo.lib.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bravizo.doc88lib.dialog.CommonDialog;
import com.bravizo.doc88lib.util.NetworkUtils;
import com.bravizo.lib.R;
import com.bravizo.lib.application.Doc88Application;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebViewActivity extends BaseActivity {

	WebView webView;
	ImageView backImage;
	TextView titleView;
	ImageButton shareButton;
	View topBar;
	View actionbarLine;
	/**
	 * These are the Handler's msg.what codes. getSource posts the share codes, and the bridge
	 * methods post the others with the callback name in the message's data bundle.
	 */
	private static final int SHARE_BTN_SHOW=2;
	private static final int SHARE_BTN_HIDE=3;
	private static final int JAVA_METHOD_GETLOGINSTATE=4;
	private static final int JAVA_METHOD_GETTOKENID=5;
	private static final int JAVA_METHOD_TOLOGIN=6;

	/**
	 * The starting address from the intent's "url" extra; isSameHost checks every later page
	 * against it.
	 */
	String url=null;
	String pageUrl=null; // the page now shown; set when a page starts loading
	int shareMode=0;
	int loginMode=0;
	/**
	 * Static, so all instances share it. Each onCreate replaces it, and the bridge methods skip
	 * posting while it is still null.
	 */
	static Handler messageHandler;
	String shareContent="", shareTitle="", shareUrl="", shareImage="", shareSubtitle="";
	boolean isChangeTitle;
	boolean isBannerYellow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
		initViews();
		// Bound to the main looper because bridge calls arrive off the UI thread, while the share
		// button and WebView must be touched on it.
		messageHandler=new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
					case SHARE_BTN_SHOW:
						shareButton.setVisibility(View.VISIBLE);
						break;
					case SHARE_BTN_HIDE:
						shareButton.setVisibility(View.GONE);
						break;
					case JAVA_METHOD_GETLOGINSTATE:
						String callbackForState=msg.getData().getString("callback");
						// The callback gets 0 when logged in and 1 when not; for example, a
						// callback "onState" becomes javascript:onState(0).
						if (Doc88Application.isLogin()){
							webView.loadUrl("javascript:" + callbackForState + "(0)");
						} else {
							webView.loadUrl("javascript:" + callbackForState + "(1)");
						}
						break;
					case JAVA_METHOD_GETTOKENID:
						String callbackForToken=msg.getData().getString("callback");
						// The token is sent only when the current page's host equals the starting
						// url's host. On any other host nothing is loaded, so the page's callback
						// never fires.
						if (isSameHost(pageUrl, url)) {
							webView.loadUrl("javascript:"+callbackForToken+"('" + Doc88Application.getCurrentUser().getTokenId() + "')");
						}
						break;
				}
			}
		};

		// Extras are read after the handler exists but before anything loads. The defaults are
		// share 0, login 0, title replaced by the page title, and the ordinary bar colour.
		url=getIntent().getStringExtra("url");
		shareMode=getIntent().getIntExtra("share",0);
		loginMode=getIntent().getIntExtra("login",0);
		String title=getIntent().getStringExtra("title");
		isChangeTitle=getIntent().getBooleanExtra("is_change_title", true);
		isBannerYellow=getIntent().getBooleanExtra("is_banner_yellow", false);

		// A yellow banner switches the bar to daoke_color with a white title and back icon and
		// hides the divider line.
		if(isBannerYellow){
			topBar.setBackgroundResource(R.color.daoke_color);
			titleView.setTextColor(ContextCompat.getColor(this, R.color.white));
			backImage.setImageResource(R.mipmap.icon_back_white);
			actionbarLine.setVisibility(View.GONE);
		}else{
			topBar.setBackgroundResource(R.color.top_actionbar);
		}
		titleView.setText(title);

		WebSettings localWebSettings = this.webView.getSettings();
		localWebSettings.setBuiltInZoomControls(true);
		localWebSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

		localWebSettings.setUseWideViewPort(true);
		localWebSettings.setLoadWithOverviewMode(true);

		localWebSettings.setSavePassword(true);
		localWebSettings.setSaveFormData(true);
		localWebSettings.setJavaScriptEnabled(true);

		// enable navigator.geolocation 
		localWebSettings.setAllowFileAccessFromFileURLs(false);
		localWebSettings.setAllowUniversalAccessFromFileURLs(false);
		localWebSettings.setGeolocationEnabled(true);
		localWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		localWebSettings.setGeolocationDatabasePath("/data/data/org.itri.html5webview/databases/");

		// enable Web Storage: localStorage, sessionStorage         
		localWebSettings.setDomStorageEnabled(true); 

		this.webView.requestFocus();
		this.webView.setScrollBarStyle(0);

		// setMediaPlaybackRequiresUserGesture only exists from API 17, hence the version check.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){ 
			this.webView.getSettings().setMediaPlaybackRequiresUserGesture(false); 
		}

		webView.getSettings().setJavaScriptEnabled(true);
		// "java_obj" is the global name that page scripts and the onPageFinished script use;
		// renaming it here breaks both.
		webView.addJavascriptInterface(new InJavaScriptLocalObj(), "java_obj");

		this.webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Recorded before the page's scripts run, so their token requests are checked
				// against this page's own host.
				pageUrl = url;
				super.onPageStarted(view, url, favicon);
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				// hand the page's HTML to the JS bridge to read its share meta tags
				view.loadUrl("javascript:window.java_obj.getSource(document.getElementsByTagName('html')[0].innerHTML);");
				super.onPageFinished(view, url);
				// With isChangeTitle (true by default), the intent's title is replaced by the
				// loaded page's title.
				if(isChangeTitle){
					String noticeTitle=view.getTitle();
					titleView.setText(noticeTitle);						
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every link is loaded in this same WebView rather than handed to another app;
				// returning true drops the original navigation since loadUrl restarts it.
				view.loadUrl(url);
				return true;
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				view.loadUrl(request.getUrl().toString());
				return true;
			}
		});
		
		this.webView.setWebChromeClient(new WebChromeClient(){
			
			@Override
			public boolean onJsAlert(WebView view, String url, final String message, final JsResult result) {
				CommonDialog.Builder builder = new CommonDialog.Builder(WebViewActivity.this);
				builder.setIsHD(false);
				builder
                .setTitle("提示")
                .setMessage(message)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
                .setPositiveButtonColor(R.color.daoke_color);
				builder.create().show();
				return false;
			}
		});
		
		// Loading happens last, after the clients and bridge are attached, so the first page's
		// events reach them.
		loadUrlIfNetworkAvailable();
	}
	/**
	 * Gives false if either URL is null or the page has no host; host names are compared ignoring
	 * case.
	 */
	private static boolean isSameHost(String pageUrl, String startUrl) {
		if (pageUrl == null || startUrl == null) return false;
		String host = Uri.parse(pageUrl).getHost();
		return host != null && host.equalsIgnoreCase(Uri.parse(startUrl).getHost());
	}
	private void initViews(){
		webView=(WebView) findViewById(R.id.webview_main);
		backImage=(ImageView) findViewById(R.id.back);
		titleView=(TextView) findViewById(R.id.webview_title);
		shareButton=(ImageButton) findViewById(R.id.webview_share);
		actionbarLine=findViewById(R.id.webview_actionbar_line);
		topBar=findViewById(R.id.top_bar_layout);
		// The on-screen back arrow follows the same history-first rule as the hardware back key.
		findViewById(R.id.back).setOnClickListener(this::onBackClick);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Restarts WebView timers, which onDestroy pauses process-wide.
		webView.resumeTimers();
	}

	private void loadUrlIfNetworkAvailable() {
		// Without network the WebView is hidden and nothing loads; with network but a null url,
		// nothing changes.
		if (NetworkUtils.isNetworkAvailable(this)) {
			if (url != null) {
				webView.setVisibility(View.VISIBLE);
				// Set before loading so pageUrl is not null until onPageStarted fires.
				pageUrl = url;
				webView.loadUrl(url);
			}
		} else {
			webView.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through page history first and only falls to the default handling when no
		// history is left.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)
				&& this.webView.canGoBack()) {
			this.webView.goBack();
			return true;
		} 
		return super.onKeyDown(keyCode, event);
	}

	public void onBackClick(View v) {
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// On teardown the view stops loading, drops history and cache, shows a blank page and
		// pauses timers before its reference is cleared.
		if (webView != null) {
			webView.stopLoading();
			webView.clearHistory();
			webView.clearCache(true);
			webView.loadUrl("about:blank");
			webView.pauseTimers();
			webView = null;
		}
	}

	/**
	 * These methods run on a WebView thread, not the main thread. getSource writes the share
	 * fields directly from there, and the others only post messages.
	 */
	final class InJavaScriptLocalObj{

		@JavascriptInterface
		public void getSource(String html) {
			//获取分享内容
			String share_if = getStrFromHtml(html,"(<meta)(.*?)(\"h5:share:if\")(.*?)(content=\")(.*?)(\">)");
			String share_url= getStrFromHtml(html,"(<meta)(.*?)(\"h5:share:url\")(.*?)(content=\")(.*?)(\">)");
			String share_image= getStrFromHtml(html,"(<meta)(.*?)(\"h5:share:image\")(.*?)(content=\")(.*?)(\">)");
			String share_title= getStrFromHtml(html,"(<meta)(.*?)(\"h5:share:title\")(.*?)(content=\")(.*?)(\">)");
			String share_content= getStrFromHtml(html,"(<meta)(.*?)(\"h5:share:content\")(.*?)(content=\")(.*?)(\">)");
			// Only the exact value "1" shows the button. When it is hidden, the share fields keep
			// whatever an earlier page set.
			if ("1".equals(share_if)) {
				if (messageHandler != null) {
					messageHandler.sendEmptyMessage(SHARE_BTN_SHOW);
				}
				shareContent = share_content;
				shareTitle = share_title;
				shareUrl = share_url;
				shareImage = share_image;
			} else if (messageHandler != null) {
				messageHandler.sendEmptyMessage(SHARE_BTN_HIDE);
			}
		}

		@JavascriptInterface
		public void getLoginState(String callback){
			if (messageHandler != null) {
				Message message = new Message();
				message.what = JAVA_METHOD_GETLOGINSTATE;
				Bundle bundle = new Bundle();
				bundle.putString("callback", callback);
				message.setData(bundle);
				messageHandler.sendMessage(message);
			}
		}

		@JavascriptInterface
		public void getTokenId(String callback){
			if (messageHandler != null) {
				Message message = new Message();
				message.what =JAVA_METHOD_GETTOKENID;
				Bundle bundle = new Bundle();
				bundle.putString("callback", callback);
				message.setData(bundle);
				messageHandler.sendMessage(message);
			}
		}

		@JavascriptInterface
		public void toLogin(String callback){
			if (messageHandler != null) {
				Message message = new Message();
				message.what =JAVA_METHOD_TOLOGIN;
				Bundle bundle = new Bundle();
				bundle.putString("callback", callback);
				message.setData(bundle);
				messageHandler.sendMessage(message);
			}
		}

		// returns the sixth group (the content value) of the first match, or null
		public String getStrFromHtml(String source,String regEx){
			// DOTALL lets a tag span lines, and matching ignores case. Group 6 is the lazy text
			// between content=" and the closing ">.
			Pattern pattern =  Pattern.compile(regEx,Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
			Matcher matcher=pattern.matcher(source);
			if(matcher.find())
				return matcher.group(6);
			return null;
		}
	}

}

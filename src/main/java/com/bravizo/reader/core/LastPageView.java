/*
 * Shows a closing page after a document: a screen-sized layout with share buttons, a share area
 * and a price/download area. It answers the ReaderPageView calls with no-ops or empty values so
 * the reader can hold it like a page. Callers store share data with showShareImage or
 * showShareLink, which also reveal the share area. Each share button then calls shareTo, which
 * broadcasts the stored data within this app's package, or shows a toast when there is no network.
 * setPriceState sets the download button, price and tip texts from an unlock code.
 */
package com.bravizo.reader.core;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravizo.doc88lib.BaseActivity;
import com.bravizo.doc88lib.util.ToastUtils;
import com.bravizo.doc88lib.util.CommonUtils;
import com.bravizo.doc88lib.util.ScreenUtils;
import com.bravizo.reader.broadcast.DownloadActions;
import com.doc88reader.R;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

public class LastPageView  extends RelativeLayout implements ReaderPageView {
	
	View rootView;
	Context context;
	/**
	 * Only setPriceState reads this flag.
	 */
	private boolean task;//是否是任务模式，true则为任务模式
	
	public boolean isM_is_task() {
		return task;
	}

	public void setTask(boolean m_is_task) {
		this.task = m_is_task;
	}

	public LastPageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initView();
	}

	public LastPageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initView();
	}

	public LastPageView(Context context) {
		super(context);
		this.context = context;
		initView();
	}
	
	private void initView(){
		LayoutInflater inflator =
			(LayoutInflater) context.
			getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With a null parent, the inflated root gets its layout params when it is added below.
		rootView = inflator.inflate(R.layout.reader_last_page,null);
		this.addView(rootView);
		
		// addView has given rootView default params, so this copy is non-null; it is then centered
		// and sized to the full screen from ScreenUtils.
		LayoutParams params = new LayoutParams(rootView.getLayoutParams());
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		Point point = ScreenUtils.getScreenSize(context);
		params.width = point.x;
		params.height = point.y;
		rootView.setLayoutParams(params);
		
		rootView.findViewById(R.id.popup_share_weixin_circle)
			.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The listener reads the shareImageUrl field at click time, so it sends
					// whatever showShareLink stored last, or null if it was never called.
					shareTo("", SHARE_MEDIA.WEIXIN_CIRCLE, shareImageUrl);
				}
			});
		
		rootView.findViewById(R.id.popup_share_weixin)
			.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					shareTo("", SHARE_MEDIA.WEIXIN, shareImageUrl);
				}
			});
		
		rootView.findViewById(R.id.popup_share_qq)
			.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					shareTo("", SHARE_MEDIA.QQ, shareImageUrl);
				}
			});
		
		rootView.findViewById(R.id.reader_last_page_share_qzone)
			.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					shareTo("", SHARE_MEDIA.QZONE, shareImageUrl);
				}
			});
	}

	@Override
	public void setPage(int page, PointF size) {

	}

	@Override
	public void setScale(float scale) {

	}

	@Override
	public void blank(int page) {

	}

	@Override
	public void setChangeReporter(Runnable reporter) {

	}

	@Override
	public void update() {

	}

	@Override
	public void removeHq() {

	}

	@Override
	public void releaseResources() {

	}

	@Override
	public void releaseBitmaps() {

	}

	@Override
	public Hit passClickEvent(float x, float y) {
		// Taps on this page never hit a link, widget or annotation, so the reader does nothing
		// with them.
		return Hit.Nothing;
	}

	@Override
	public LinkInfo hitLink(float x, float y) {
		return null;
	}

	@Override
	public void setSearchBoxes(RectF[] searchBoxes) {

	}

	@Override
	public void setLinkHighlighting(boolean f) {

	}

	@Override
	public void deselectAnnotation() {

	}

	@Override
	public void deleteSelectedAnnotation() {

	}

	@Override
	public void deselectText() {

	}

	@Override
	public void selectText(float x0, float y0, float x1, float y1) {

	}

	@Override
	public void startDraw(float x, float y) {

	}

	@Override
	public void continueDraw(float x, float y) {

	}

	@Override
	public void cancelDraw() {

	}

	@Override
	public boolean saveDraw() {
		return false;
	}

	@Override
	public boolean markupSelection(com.bravizo.reader.core.Annotation.Type type) {
		return false;
	}

	@Override
	public void updateHq(boolean update) {

	}

	@Override
	public boolean copySelection() {
		return false;
	}

	@Override
	public boolean shareSelection(String key_book_page, String key_book_id,
			String book_status, BaseActivity context) {
		return false;
	}
	
	@Override
	public PointF[][] getPointDraw() {
		// Returns an empty array rather than null, so callers can loop over it without a null
		// check.
		return new PointF[][]{};
	}

	@Override
	public int getPage() {
		// Always reports page 0, whatever position the view holds in the reader.
		return 0;
	}
	public void hideShareArea(){
		// Hides the share area again after showShareImage or showShareLink has made it visible.
		rootView.findViewById(R.id.popup_share_area).setVisibility(View.GONE);
	}
	
	private String shareTitle, shareImageUrl;// 分享标题和图片链接
	private UMImage shareImage;
	private String bookUrl = "http://www.bookshare.example/app/book-";// 阅读页的链接
	private String content = "";// 图文的正文
	private String privatePassword;// 私密文档密码
	public void showShareImage(String bookUrl, String content, UMImage image, String title){
		// Delegates with a null password.
		showShareImage(bookUrl, content, image, title, null);
	}
	public void showShareImage(String bookUrl, String content, UMImage image, String title, String passWord){
		// Fields are overwritten on each call and are read later, when shareTo runs, not here.
		this.bookUrl = bookUrl;
		this.content = content;
		this.shareImage = image;
		this.shareTitle = title;
		this.privatePassword = passWord;
		rootView.findViewById(R.id.popup_share_area).setVisibility(View.VISIBLE);
	}
	
	public void showShareLink(String bookUrl, String content, String shareImageUrl, String title){
		// Delegates with a null password.
		showShareLink(bookUrl, content, shareImageUrl, title, null);
	}
	public void showShareLink(String bookUrl, String content, String shareImageUrl, String title, String passWord){
		this.bookUrl = bookUrl;
		this.content = content;
		// Neither this overload nor the one above clears the other share field (shareImage or
		// shareImageUrl).
		this.shareImageUrl = shareImageUrl;
		this.shareTitle = title;
		this.privatePassword = passWord;
		rootView.findViewById(R.id.popup_share_area).setVisibility(View.VISIBLE);
	}
	
	/**
	 * 分享
	 */
	public void shareTo(String content, SHARE_MEDIA platform, String shareImageUrl){
		// With no network, nothing is broadcast and the user only sees the network_error toast.
		if(CommonUtils.isNetworkAvailable(context)){
			Intent intent = new Intent();
			intent.setAction(DownloadActions.DOC_READER_SHARE);
			// Setting the package limits delivery to receivers inside this app.
			intent.setPackage(context.getPackageName());
			// The content argument travels as "type", while the stored content field travels as
			// "content"; the share buttons always pass an empty string here.
			intent.putExtra("type", content);
			intent.putExtra("platform", platform.toString());
			intent.putExtra("image_url", shareImageUrl);
			intent.putExtra("url", bookUrl);
			intent.putExtra("content", this.content);
			Bundle bundle = new Bundle();
			// 链接分享时没有图片
			if (shareImage != null) {
				bundle.putByteArray("image_byte", shareImage.toByte());
			}
			// The bundle is always attached, so receivers get an empty bundle when no image was
			// set.
			intent.putExtra("image_bundle", bundle);
			intent.putExtra("title", shareTitle);
			intent.putExtra("private_password", privatePassword);
			context.sendBroadcast(intent);
		} else {
			ToastUtils.showToast(context, context.getString(R.string.network_error));
		}
	}
	
	public void setPriceState(int unlock, int credit_cost, boolean not_dl){
		// Uses 0 unread pages, so unlock code 3 falls into its first branch and is shown like a
		// paid download.
		setPriceState(unlock, credit_cost, not_dl, 0);
	}

	/**
	 * @param unlock 0为下载费用，1为免费下载费用
	 * @param unread_page_count 未读的页数
	 */
	public void setPriceState(int unlock, int credit_cost, boolean not_dl, int unread_page_count){
		// The price area is hidden on every call; the branches below only change texts and tips.
		rootView.findViewById(R.id.reader_last_page_price_area).setVisibility(View.GONE);
		if(task){
			rootView.findViewById(R.id.reader_last_page_price_area).setVisibility(View.GONE);
		}
		// The price text is credit_cost followed by the points suffix. Codes 0 (when downloading
		// is allowed), 2, 99 and 3 with no unread pages all show the same download button text and
		// price. Any other code leaves the texts as they were.
		if(unlock == 0){//下载文档
			if(not_dl){//不允许下载
				((Button)rootView.findViewById(R.id.reader_last_page_download_btn)).setText("不提供下载");
				rootView.findViewById(R.id.reader_last_page_price_area).setVisibility(View.GONE);
			}else {//可供下载
				((Button)rootView.findViewById(R.id.reader_last_page_download_btn)).setText("下载此文档");
				((TextView)rootView.findViewById(R.id.reader_last_page_price)).setText(
						credit_cost + "积分");
			}
		}else if(unlock == 1){//免费下载
			((Button)rootView.findViewById(R.id.reader_last_page_download_btn)).setText("免费下载此文档");
			((TextView)rootView.findViewById(R.id.reader_last_page_price)).setText(
					"免费");
		}else if(unlock == 2){
			((Button)rootView.findViewById(R.id.reader_last_page_download_btn)).setText("下载此文档");
			((TextView)rootView.findViewById(R.id.reader_last_page_price)).setText(
					credit_cost + "积分");
		}else if(unlock == 3){//试读完毕
			// Example: unlock=3, credit_cost=5, unread_page_count=12 shows the pay-to-read button
			// and "5积分". The default tip is swapped for tip_1, which reports the 12 unread pages.
			if(unread_page_count == 0){//未读页数为0，按照下载文档处理
				((Button)rootView.findViewById(R.id.reader_last_page_download_btn)).setText("下载此文档");
				((TextView)rootView.findViewById(R.id.reader_last_page_price)).setText(
						credit_cost + "积分");
			}else {
				((Button)rootView.findViewById(R.id.reader_last_page_download_btn)).setText("付费阅读全文");
				((TextView)rootView.findViewById(R.id.reader_last_page_price)).setText(
						credit_cost + "积分");
				//设置提示文字的样式和内容
				((TextView)rootView.findViewById(R.id.reader_last_page_tip_default)).setVisibility(View.GONE);
				((TextView)rootView.findViewById(R.id.reader_last_page_tip_1)).setVisibility(View.VISIBLE);
				((TextView)rootView.findViewById(R.id.reader_last_page_tip_1)).setText("试读结束，还剩" + unread_page_count + "页未读，是否继续阅读？");
			}
			
		}else if(unlock == 99){
			((Button)rootView.findViewById(R.id.reader_last_page_download_btn)).setText("下载此文档");
			((TextView)rootView.findViewById(R.id.reader_last_page_price)).setText(
					credit_cost + "积分");
		}
	}

	/**
	 * Takes the title but changes nothing in the view.
	 */
	public void setDocTitle(String title){
	}
}

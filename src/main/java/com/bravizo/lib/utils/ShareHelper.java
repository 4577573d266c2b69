/*
 * Builds and shows share screens and sends shares through the ShareAction library. The dialog and
 * popup helpers each pick a plain or an "extra" variant of the share builder, depending on whether
 * extra is null. drawShareCardBitmap draws a 720-pixel-wide quote card onto a bitmap, saves it as
 * a JPEG under savePath and opens a file share dialog for it. shareWebWithCode stores its
 * arguments in static fields and downloads a logo thumbnail when none was given. dispatchShare
 * then hands off to shareLink or shareByPlatform, depending on whether an extraction code is
 * present. Those static fields are the state that carries one request across that asynchronous
 * path.
 */
package com.bravizo.lib.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.bravizo.doc88lib.util.BitmapUtils;
import com.bravizo.doc88lib.util.ToastUtils;
import com.bravizo.lib.R;
import com.bravizo.lib.activity.BaseActivity;
import com.bravizo.lib.api.DocApi;
import com.bravizo.lib.application.Doc88Application;
import com.bravizo.lib.dialog.ShareDialog;
import com.bravizo.lib.popup.SharePopupWindow;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.Date;

import okhttp3.ResponseBody;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class ShareHelper {


	/**
	 * 显示分享的dialog
	 */
	public static void showShareDialog(String url, String description, UMImage icon, String title, BaseActivity activity) {
		// Passing a null extra and -1 sends the call down the plain setShareImage branch of the
		// extended method.
		showShareDialogWithExtra(url, description, icon, title, activity, null, -1);
	}

	/**
	 * 显示分享的dialog
	 */
	public static void showShareDialogWithExtra(String url, String description, UMImage icon, String title, BaseActivity activity, String extra, int userId) {
		ShareDialog.Builder builder = new ShareDialog.Builder(activity);
		// The negative button's handler is empty, so pressing it does no extra work here.
		builder.setNegativeButton(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		// A non-null extra selects the detailed variant, which also receives extra and userId;
		// otherwise userId is not passed on.
		if (extra != null) {
			builder.setShareImageDetails(title, description, icon, url, extra, userId);
		} else {
			builder.setShareImage(title, description, icon, url);
		}
		builder.create().show();
	}

	public static void showTextShareDialog(String url, String description, String imageUrl, String title, BaseActivity activity) {
		// A null extra and -1 select setShareLinkInfo in the extended method.
		showTextShareDialogWithExtra(url, description, imageUrl, title, activity, null, -1);
	}

	public static void showTextShareDialogWithExtra(String url, String description, String imageUrl, String title, BaseActivity activity, String extra, int userId) {
		ShareDialog.Builder builder = new ShareDialog.Builder(activity);
		builder.setNegativeButton(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		// Same rule as the image dialog: extra decides whether extra and userId reach the builder.
		if (extra != null) {
			builder.setShareLink(title, description, imageUrl, url, extra, userId);
		} else {
			builder.setShareLinkInfo(title, description, imageUrl, url);
		}

		builder.create().show();
	}


	public static void showSharePopup(String url, String description, String imageUrl, String title, BaseActivity activity, String extra, int userId) {
		SharePopupWindow sharePopupWindow = new SharePopupWindow(activity);
		// The callback undoes the showMask call made just before the popup opens.
		sharePopupWindow.setShareCallback(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (activity != null) {
					activity.hideMask();
				}
			}
		});
		if (extra != null) {
			sharePopupWindow.setShareInfo(title, description, imageUrl, url, extra, userId);
		} else {
			sharePopupWindow.setShareInfo(title, description, imageUrl, url);
		}

		// The mask is put up before the popup shows. The popup is anchored to the first child of
		// the content view, at bottom centre with no offset.
		activity.showMask();
		sharePopupWindow.showAtLocation(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}


	public static String shareText = "";
	/**
	 * Resolved once when the class loads, so Doc88Application must be able to supply the path at
	 * that point. Share card images are written under it.
	 */
	public static final String savePath = Doc88Application.getSavePath().toString();

	public static void shareCard(final Context context, final String title, final String description, final String url, final
	com.bravizo.doc88lib.BaseActivity activity) {
		String nickName = Doc88Application.getCurrentUser().getNickName();

		if (nickName != null) {
			nickName.length();
		}
		// A null logoFile is passed here, so the card carries the launcher icon.
		drawShareCardBitmap(context, title, description, url, activity, null);
	}

	/**
	 * 分割线
	 */
	public static void drawDivider(Canvas canvas, Paint paint, int y) {
		// Draws a one-pixel-high bar across the full 720-pixel card width at y, using the caller's
		// paint.
		int width = 720;
		canvas.drawRect(0, y, width, y + 1, paint);
	}

	public static void drawShareCardBitmap(Context context, String title, String description, String url, com.bravizo.doc88lib.BaseActivity
			activity, File logoFile) {
		int width = 720;
		int marginLeft = 60;
		int rightMargin = 130;
		// Text column width is 720 - 60 - 130 = 530. Description lines start at x = 60 + 70 = 130,
		// so they end at 660 and leave 60 pixels on the right.
		int max_arg = width - marginLeft - rightMargin;

		int paddingLeft = 70;

		String descriptionText = description.trim();
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextSize(27);
		paint.setColor(activity.getResources().getColor(R.color.doc88_gray_33));

		// 先计算描述文字的行数，用于确定卡片高度
		int index = paint.breakText(descriptionText, true, max_arg, null);
		int lineCount = 0;
		// breakText returns how many characters fit in 530 pixels. Each pass cuts that many off
		// and counts a line until nothing is left, so lineCount matches the lines the drawing loop
		// below produces with the same text size.
		while (index > 0) {
			descriptionText = descriptionText.substring(index);
			index = paint.breakText(descriptionText, true, max_arg, null);
			lineCount++;
		}

		// The fixed parts sum to 1189, plus 27 per line and 10 per gap between lines. For three
		// lines that is 1189 + 81 + 20 = 1290 pixels. Several constants repeat offsets used
		// further down, so a layout change below needs the same change here.
		int height = 431 - 10 + lineCount * 27 + (lineCount - 1) * 10 + 50 + 24 + 60 + 100 + 90 + 180 + 40 + 20 + 90 + 24 + 90;

		//初始化bitmap conf为图像的像素数
		Bitmap bg = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		// Both the canvas and the saved file reach the bitmap through this soft reference.
		SoftReference<Bitmap> bgBitmap = new SoftReference<Bitmap>(bg);

		// RGB_565 has no alpha channel, so the card is filled with white first to give a solid
		// background.
		bgBitmap.get().eraseColor(Color.parseColor("#FFFFFF"));

		Canvas canvas = new Canvas(bgBitmap.get());


		// The logo is scaled into a 90x90 box from x 315 to 405, centred on the 720 width
		// (midpoint 360), at y 90 to 180. A file that fails to decode falls back to the launcher
		// icon, as does a null file.
		if (logoFile != null) {
			Bitmap afterBitmap = BitmapFactory.decodeFile(logoFile.getPath());
			if (afterBitmap != null) {
				int dstWidth = afterBitmap.getWidth();
				int dstHeight = afterBitmap.getHeight();
				canvas.drawBitmap(afterBitmap, new Rect(0, 0, dstWidth, dstHeight), new Rect(315, 90, 405, 180), paint);
			} else {
				Bitmap srcBitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
				int srcWidth = srcBitmap.getWidth();
				int srcHeight = srcBitmap.getHeight();
				canvas.drawBitmap(srcBitmap, new Rect(0, 0, srcWidth, srcHeight), new Rect(315, 90, 405, 180), paint);
			}
		} else {
			Bitmap srcBitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
			int srcWidth = srcBitmap.getWidth();
			int srcHeight = srcBitmap.getHeight();
			canvas.drawBitmap(srcBitmap, new Rect(0, 0, srcWidth, srcHeight), new Rect(315, 90, 405, 180), paint);
		}

		// The text block starts at 180 + 60 + 20 = 260, below the logo's bottom edge. Each
		// drawText adds the font size first, so the running value becomes that line's baseline.
		int companyY = 180 + marginLeft + 20;

		int fontSize36 = 36;
		int fontSize24 = 24;

		//绘制公司名称
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setTextSize(fontSize36);
		paint.setColor(activity.getResources().getColor(R.color.doc88_gray_33));
		// The company name is optional. Without it the date baseline is 260 + 10 + 24 = 294; with
		// it the date baseline is 296 + 10 + 24 = 330. Both lines are centred with (720 - text
		// width) / 2.
		if (Doc88Application.getCurrentUser().getCompanyName() != null) {
			float companyWidth = paint.measureText(Doc88Application.getCurrentUser().getCompanyName());
			canvas.drawText(Doc88Application.getCurrentUser().getCompanyName(), (width - companyWidth) / 2.0F, companyY += fontSize36, paint);
		}
		companyY += 10;

		int dateY = companyY;
		// Non-ASCII characters are not pattern letters, so they are copied literally around the
		// year, month and day.
		String sdc = new SimpleDateFormat("摘自于yyyy年MM月dd日").format(new Date());
		paint.setTextSize(fontSize24);
		paint.setColor(activity.getResources().getColor(R.color.doc88_gray_99));
		float dateWidth = paint.measureText(sdc);
		canvas.drawText(sdc, (width - dateWidth) / 2.0F, dateY += fontSize24, paint);

		//绘制横线
		int lineY = dateY + 60;
		paint.setColor(activity.getResources().getColor(R.color.doc88_gray_dd));
		// The rule sits 60 below the date baseline and runs from x 60 to 660.
		canvas.drawRect(new Rect(60, lineY, width - 60, lineY + 1), paint);
		// The quote mark's top is 30 below the one-pixel rule; with a company name that is 390 + 1
		// + 30 = 421.
		int fuhaoY = lineY + 1 + 30;
		//引号
		BitmapDrawable bit = (BitmapDrawable) activity.getResources().getDrawable(R.mipmap.icon_share_text_fuhao);
		Bitmap fuhao = bit.getBitmap();
		int fuhaoSrcWidth = fuhao.getWidth();
		int fuhaoSrcHeight = fuhao.getHeight();
		int fuhaoWidth = 60;
		int fuhaoLeftX = marginLeft;
		// The mark is squeezed into a box 30 pixels wide (half of fuhaoWidth) and 27 tall (one
		// text line) at the left margin.
		canvas.drawBitmap(fuhao, new Rect(0, 0, fuhaoSrcWidth, fuhaoSrcHeight), new Rect(fuhaoLeftX, fuhaoY, fuhaoLeftX + fuhaoWidth / 2, fuhaoY + 27), paint);

		//描述
		paint.setTextSize(27);
		paint.setColor(activity.getResources().getColor(R.color.doc88_gray_33));


		// Reset to the full trimmed text, because the counting loop above consumed
		// descriptionText.
		descriptionText = description.trim();
		int descStartY = fuhaoY;

		int breakIndex = paint.breakText(descriptionText, true, max_arg, null);

		// Each pass moves the baseline down 27, draws one line, then adds 10 of spacing. The loop
		// ends when breakText finds nothing left.
		while (breakIndex > 0) {
			descStartY = descStartY + 27;
			String lineText = descriptionText.substring(0, breakIndex);
			float startX = fuhaoLeftX + paddingLeft;
			descriptionText = descriptionText.substring(breakIndex);
			if (descriptionText.length() > 0) {
				// 非最后一行时两端对齐，逐字绘制
				int adcCharCount = lineText.length();
				float textWidth = paint.measureText(lineText);

				// The leftover width is spread over the gaps between characters. Example: 10
				// characters measuring 500 pixels leave 30 pixels, so each of the 9 gaps gets
				// about 3.33.
				float averWidth = (max_arg - textWidth) / (adcCharCount - 1);
				for (char lineChar : lineText.toCharArray()) {
					String charText = lineChar + "";
					canvas.drawText(charText, startX, descStartY, paint);
					startX = startX + averWidth + paint.measureText(charText);
				}
			} else {
				// The last line is drawn as one string, left aligned at x 130.
				canvas.drawText(lineText, startX, descStartY, paint);
			}
			breakIndex = paint.breakText(descriptionText, true, max_arg, null);
			descStartY = descStartY + 10;
		}
		// Takes back the 10 of spacing added after the last line and leaves a 50 gap. The source
		// line's baseline is then 24 below that.
		int authorY = descStartY - 10 + 50;
		//引用
		paint.setTextSize(fontSize24);
		paint.setColor(activity.getResources().getColor(R.color.doc88_gray_33));
		String sourcename = "/引自 " + title;


		canvas.drawText(sourcename, fuhaoLeftX + paddingLeft, authorY += fontSize24, paint);


		int docHeight = 100;
		int imageMarginTop = 60;

		// lineY2 is the top of the document row, 60 below the source baseline. The icon, title,
		// type label and app name are all placed relative to it.
		int lineY2 = authorY += imageMarginTop;

		//绘制icon
		String ext = url.toLowerCase();
		BitmapDrawable iconDrawable;
		if ("pdf".equals(ext)) {
			iconDrawable = (BitmapDrawable) activity.getResources().getDrawable(R.mipmap.icon_list_pdf);
		} else if ("mobi".equals(ext)) {
			iconDrawable = (BitmapDrawable) activity.getResources().getDrawable(R.mipmap.icon_list_mobi);
		} else if ("caj".equals(ext)) {
			iconDrawable = (BitmapDrawable) activity.getResources().getDrawable(R.mipmap.icon_list_caj);
		} else if ("md".equals(ext)) {
			iconDrawable = (BitmapDrawable) activity.getResources().getDrawable(R.mipmap.icon_list_md);
		} else if ("azw".equals(ext)) {
			iconDrawable = (BitmapDrawable) activity.getResources().getDrawable(R.mipmap.icon_list_azw);
		} else if ("azw3".equals(ext)) {
			iconDrawable = (BitmapDrawable) activity.getResources().getDrawable(R.mipmap.icon_list_azw);
		} else if ("azw4".equals(ext)) {
			iconDrawable = (BitmapDrawable) activity.getResources().getDrawable(R.mipmap.icon_list_azw);
		} else if ("xdf".equals(ext)) {
			iconDrawable = (BitmapDrawable) activity.getResources().getDrawable(R.mipmap.icon_list_xdf);
		} else if ("epub".equals(ext)) {
			iconDrawable = (BitmapDrawable) activity.getResources().getDrawable(R.mipmap.icon_list_epub);
		} else if (ext.equals("doc") || ext.equals("docx")) {
			iconDrawable = (BitmapDrawable) activity.getResources().getDrawable(R.mipmap.icon_list_word);
		} else if (ext.equals("xls") || ext.equals("xlsx")) {
			iconDrawable = (BitmapDrawable) activity.getResources().getDrawable(R.mipmap.icon_list_xls);
		} else if (ext.equals("ppt") || ext.equals("pptx")) {
			iconDrawable = (BitmapDrawable) activity.getResources().getDrawable(R.mipmap.icon_list_ppt);
		} else if ("txt".equals(ext)) {
			iconDrawable = (BitmapDrawable) activity.getResources().getDrawable(R.mipmap.icon_list_txt);
		} else {
			iconDrawable = (BitmapDrawable) activity.getResources().getDrawable(R.mipmap.icon_lib_middle_unknown);
		}
		Bitmap icon = iconDrawable.getBitmap();
		int iconSrcWidth = icon.getWidth();
		int iconSrcHeight = icon.getHeight();

		int iconLeftX = marginLeft;
		int marginLeftX = 80;
		// The icon box is 80 by 100 at the left margin, from lineY2 down to lineY2 + docHeight.
		canvas.drawBitmap(icon, new Rect(0, 0, iconSrcWidth, iconSrcHeight), new Rect(iconLeftX, lineY2, iconLeftX + marginLeftX, lineY2 + docHeight), paint);

		//绘制标题
		int labelXOffset = 96;
		// Title and type text start at x = 60 + 96 = 156, right of the 80-wide icon. The title
		// baseline is 24 below the row top and the type label 20 below that.
		int documentTitleXOffset = iconLeftX + labelXOffset;
		int documentTitleYOffset = fontSize24;

		int docApearY = lineY2 + documentTitleYOffset;
		paint.setTextSize(fontSize24);
		paint.setColor(activity.getResources().getColor(R.color.doc88_gray_33));
		canvas.drawText(title, documentTitleXOffset, docApearY, paint);


		//绘制文件类型
		paint.setTextSize(20);
		paint.setColor(activity.getResources().getColor(R.color.doc88_gray_99));
		// The type label is the same url string uppercased, so "pdf" shows as "PDF".
		canvas.drawText(url.toUpperCase(), documentTitleXOffset, docApearY + 20, paint);


		String tipText = "识别二维码安装APP阅读此文档";
		paint.setTextSize(20);
		paint.setColor(activity.getResources().getColor(R.color.doc88_gray_99));
		paint.measureText(tipText);

		//绘制应用名称
		paint.setTextSize(fontSize24);
		paint.setColor(activity.getResources().getColor(R.color.daoke_color));
		String appName = activity.getResources().getString(R.string.app_name);
		int appNameWidth = (int) paint.measureText(appName);
		// The app name is centred with its baseline at lineY2 + 354; 180, 40, 20, 90 and 24 are
		// constants also counted in the card height.
		canvas.drawText(activity.getResources().getString(R.string.app_name), (width - appNameWidth) / 2, lineY2 + 180 + 40 + 20 + 90 + 24, paint);


		// The millisecond timestamp gives each saved card its own file name, so earlier cards are
		// kept unless two are made in the same millisecond.
		String picPath = savePath + File.separator + "share_card_" + System.currentTimeMillis() + ".jpg";
		BitmapUtils.saveBitmap(bgBitmap, picPath);

		ShareDialog.Builder builder = new ShareDialog.Builder(context);
		builder.setNegativeButton(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		// The dialog gets the saved JPEG path and is built on context, while colours and drawables
		// above come from activity.
		builder.setShareFile(description, picPath, title);
		builder.create().show();
	}


	/**
	 * 分享网页，没有缩略图时先加载默认图片，
	 * 图片加载完毕再去分享
	 */

	private static String shareUrl = "";
	/**
	 * These statics carry one request from shareWebWithCode through the asynchronous logo download
	 * to the final share call. A later call overwrites them, and a download still in flight then
	 * shares with the newer values.
	 */
	private static String shareDescription = "";
	private static String shareTitle = "";
	private static UMImage thumbImage;
	private static Context appContext;
	/**
	 * This flag guards against starting a second logo download. It is cleared only in shareLink
	 * and shareByPlatform. A failure in onNext (IOException) falls back to the default logo and
	 * still shares, which clears it.
	 */
	private static boolean logoLoading = false;
	/**
	 * A null or empty code marks a plain web share. Any other value marks a document share, whose
	 * code is added to the title or description.
	 */
	private static String extractCode = "";

	public static void shareWeb(Context context, String flag, String media, String logoFlag, String url, String shareText, UMImage thumbImage, String shareTitle) {
		shareWebWithCode(context, flag, media, logoFlag, url, shareText, thumbImage, shareTitle, "");
	}

	public static void shareWebWithCode(Context context, String flag, String media, String logoFlag, String url, String shareText, UMImage thumbImage, String shareTitle, String code) {
		// appContext must be an Activity, because both share paths cast it to one when building
		// ShareAction.
		appContext = context;
		ShareHelper.shareUrl = url;
		ShareHelper.shareDescription = shareText;
		ShareHelper.thumbImage = thumbImage;
		ShareHelper.shareTitle = shareTitle;
		ShareHelper.extractCode = code;

		final SHARE_MEDIA share_media = SHARE_MEDIA.convertToEmun(media);

		// A thumbnail comes from one of three sources: the one given, a download when logoFlag is
		// non-null, or the bundled default logo.
		if (ShareHelper.thumbImage == null) {
			if (logoFlag != null) {
				//加载默认logo
				if (logoLoading) {
					ToastUtils.showToast(appContext, "请稍候", Toast.LENGTH_SHORT);
				} else {
					logoLoading = true;
					// A fresh Retrofit instance with scalar and Gson converters is built for each
					// download, and its call adapter subscribes on the io scheduler.
					Retrofit.Builder builder = new Retrofit.Builder();
					builder.baseUrl("http://static.sharecard.example/")
							.addConverterFactory(ScalarsConverterFactory.create())
							.addConverterFactory(GsonConverterFactory.create())
							.addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()));
					Retrofit retrofit = builder.build();
					DocApi mediaApi = retrofit.create(DocApi.class);

					mediaApi.downLoadImg("logo.png").subscribeOn(Schedulers.io())
							.subscribe(new Observer<ResponseBody>() {
								@Override
								public void onSubscribe(Disposable d) {

								}

								@Override
								public void onNext(ResponseBody responseBody) {
									try {
										// The downloaded bytes become the thumbnail. If reading
										// the body throws, the default logo is used and the share
										// still goes ahead.
										ShareHelper.thumbImage = new UMImage(appContext, responseBody.bytes());
										boolean isWeb = ShareHelper.extractCode == null || ShareHelper.extractCode.length() == 0;
										dispatchShare(isWeb, flag, share_media);
									} catch (IOException e) {
										e.printStackTrace();
										ShareHelper.thumbImage = new UMImage(appContext, R.mipmap.icon_default_logo);
										boolean isWeb = ShareHelper.extractCode == null || ShareHelper.extractCode.length() == 0;
										dispatchShare(isWeb, flag, share_media);
									}
								}

								@Override
								public void onError(Throwable e) {
									// A failed request also falls back to the default logo. Both
									// onNext and onError end in dispatchShare, which clears
									// logoLoading.
									ShareHelper.thumbImage = new UMImage(appContext, R.mipmap.icon_default_logo);
									boolean isWeb = ShareHelper.extractCode == null || ShareHelper.extractCode.length() == 0;
									dispatchShare(isWeb, flag, share_media);
								}

								@Override
								public void onComplete() {

								}
							});
				}
			} else {
				ShareHelper.thumbImage = new UMImage(appContext, R.mipmap.icon_default_logo);
				boolean isWeb = ShareHelper.extractCode == null || ShareHelper.extractCode.length() == 0;
				dispatchShare(isWeb, flag, share_media);
			}
		} else {
			boolean isWeb = ShareHelper.extractCode == null || ShareHelper.extractCode.length() == 0;
			dispatchShare(isWeb, flag, share_media);
		}
	}

	/**
	 * isWeb is true when there is no extraction code; shareWeb passes "", so it always reaches
	 * shareLink.
	 */
	private static void dispatchShare(boolean isWeb, String flag, SHARE_MEDIA share_media) {
		if (isWeb) {
			shareLink(flag, share_media);
		} else { //文档
			shareByPlatform(flag, share_media);
		}
	}

	private static void shareLink(String flag, SHARE_MEDIA share_media) {
		// The flag is cleared first, so logo downloads are re-enabled even when the flag check
		// below skips the share.
		logoLoading = false;
		UMShareListener umShareListener = new UMShareListener() {
			@Override
			public void onStart(SHARE_MEDIA share_media) {
			}

			@Override
			public void onResult(SHARE_MEDIA share_media) {
				ToastUtils.showToast(appContext, share_media + " 分享成功啦", Toast.LENGTH_SHORT);

			}

			@Override
			public void onError(SHARE_MEDIA share_media, Throwable throwable) {
				ToastUtils.showToast(appContext, share_media + " 分享失败啦", Toast.LENGTH_SHORT);
			}

			@Override
			public void onCancel(SHARE_MEDIA share_media) {
				ToastUtils.showToast(appContext, share_media + " 分享取消了", Toast.LENGTH_SHORT);
			}
		};

		// The two named button flags start no share at all; any other flag shares the page as a
		// link card.
		if (!flag.equals("umeng_sharebutton_doc88") && !flag.equals("umeng_sharebutton_code")) {
			//纯网页
			UMWeb web = new UMWeb(ShareHelper.shareUrl);
			web.setTitle(ShareHelper.shareTitle);//标题
			web.setThumb(ShareHelper.thumbImage);  //缩略图
			web.setDescription(shareDescription);//描述
			// ShareAction is built on appContext cast to Activity, and the outcome is reported
			// only through the toasts above.
			new ShareAction((Activity) appContext).setPlatform(share_media).withMedia(web).setCallback(umShareListener).share();
		}
	}

	public static void shareByPlatform(String flag, SHARE_MEDIA share_media) {
		// Same flag reset and toast listener as shareLink; this path differs only in how the
		// extraction code is added.
		logoLoading = false;
		UMShareListener umShareListener = new UMShareListener() {
			@Override
			public void onStart(SHARE_MEDIA share_media) {
			}

			@Override
			public void onResult(SHARE_MEDIA share_media) {
				ToastUtils.showToast(appContext, share_media + " 分享成功啦", Toast.LENGTH_SHORT);

			}

			@Override
			public void onError(SHARE_MEDIA share_media, Throwable throwable) {
				ToastUtils.showToast(appContext, share_media + " 分享失败啦", Toast.LENGTH_SHORT);
			}

			@Override
			public void onCancel(SHARE_MEDIA share_media) {
				ToastUtils.showToast(appContext, share_media + " 分享取消了", Toast.LENGTH_SHORT);
			}
		};

		if (!flag.equals("umeng_sharebutton_doc88") && !flag.equals("umeng_sharebutton_code")) {
			// For WEIXIN_CIRCLE the code goes into the title on a second line. Every other
			// platform gets it before the description, followed by two spaces.
			if (share_media == SHARE_MEDIA.WEIXIN_CIRCLE) {
				//朋友圈
				UMWeb web = new UMWeb(ShareHelper.shareUrl);
				web.setTitle(ShareHelper.shareTitle + "\n" + "提取密码：" + ShareHelper.extractCode);//标题
				web.setThumb(ShareHelper.thumbImage);  //缩略图
				web.setDescription(shareDescription);//描述

				new ShareAction((Activity) appContext).setPlatform(share_media).withMedia(web).setCallback(umShareListener).share();
			} else {
				//其他平台
				UMWeb web = new UMWeb(ShareHelper.shareUrl);
				web.setTitle(ShareHelper.shareTitle);//标题
				web.setThumb(ShareHelper.thumbImage);  //缩略图
				web.setDescription("提取密码：" + ShareHelper.extractCode + "  " + shareDescription);//描述

				new ShareAction((Activity) appContext).setPlatform(share_media).withMedia(web).setCallback(umShareListener).share();
			}
		}
	}

}

/*
 * A bottom-anchored share popup that inflates the share board, wires each button and closes itself
 * after any choice. Callers set the link, title, description and thumbnail URL with setShareInfo
 * before a platform button is tapped. The weixin, circle, QQ and Qzone buttons go through
 * shareToPlatform, which resolves a thumbnail once and then hands a web-page share to the Umeng
 * ShareAction in shareWebPage. Every button path ends in dismiss, which also reports to the
 * optional callback and re-applies immersive flags when the host is a ReaderActivity. shareToQQ
 * and shareToWx instead send plain text straight to those apps by explicit intent.
 */
package com.bravizo.lib.popup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.bravizo.doc88lib.BaseActivity;
import com.bravizo.doc88lib.util.ToastUtils;
import com.bravizo.doc88lib.util.CommonUtils;
import com.bravizo.lib.R;
import com.bravizo.reader.ReaderApp;
import com.bravizo.reader.core.ReaderActivity;
import com.bravizo.reader.util.http.ResultCallback;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import java.io.File;

import okhttp3.Request;

public class SharePopupWindow extends PopupWindow {
    private Context context;
    private View contentView;
    private String shareUrl = "http://www.books.example/app/book-";
    private String shareDescription = "";
    private String shareImageUrl;
    private String shareTitle;
    private String shareSource;
    private int shareMode;
    /**
     * Thumbnail resolved by shareToPlatform; once set it is reused for every later share from this
     * popup, even if setShareInfo later supplies a different image URL.
     */
    private UMImage shareImage;
    /**
     * Optional listener. dismiss also invokes it with a null view, so a button tap reaches it
     * twice: first with the tapped view, then with null.
     */
    private View.OnClickListener shareCallback;
    private View doc88Button;
    private View codeButton;
    private View transferButton;
    private View block1View;
    private View block2View;
    private String pendingText;

    /**
     * Shorthand for the two-argument constructor with the flag passed as false.
     */
    public SharePopupWindow(BaseActivity context){
        this(context, false);
    }

    public SharePopupWindow(final BaseActivity activity, boolean simpleMode) {
        super(activity);
        this.context = activity;
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        contentView = inflater.inflate(R.layout.popup_share, null);
        // Must run after inflation, since it looks up views inside contentView.
        initViews();
        setContentView(contentView);
        setWidth(LayoutParams.MATCH_PARENT);
        setHeight(LayoutParams.WRAP_CONTENT);
        // A focusable popup receives key events, so the back key can close it.
        setFocusable(true);
        setAnimationStyle(com.doc88reader.R.style.botto_popup_animation_style);
        // A non-null background, here fully transparent, is what lets PopupWindow handle outside
        // touches and the back key on older Android releases.
        setBackgroundDrawable(new ColorDrawable(0x0000));
        // A tap released above the share board closes the popup
        contentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // getTop is the board's offset inside contentView, and event.getY is also relative
                // to contentView, so y below that top means the finger lifted in the empty strip
                // above the board. For example, with top 400, y 250 closes the popup and y 520
                // does not.
                int popupWindowHeight = contentView.findViewById(R.id.popup_share_board).getTop();
                int y=(int) event.getY();
                if(event.getAction()== MotionEvent.ACTION_UP){
                    if(y<popupWindowHeight){
                        if(shareCallback != null)
                            shareCallback.onClick(v);
                        dismiss();
                    }
                }
                // Returning true for every event, ACTION_DOWN included, is what keeps the later
                // events of the gesture, including ACTION_UP, coming to this listener.
                return true;
            }
        });
        contentView.findViewById(R.id.popup_share_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(shareCallback != null)
                    shareCallback.onClick(v);
                dismiss();
            }
        });
        contentView.findViewById(R.id.popup_share_weixin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty source passes the source filter in shareWebPage. The current
                // shareImageUrl field is passed, so a null URL falls back to the default logo.
                shareToPlatform("", SHARE_MEDIA.WEIXIN, shareImageUrl);
                if(shareCallback != null)
                    shareCallback.onClick(v);
                dismiss();
            }
        });
        contentView.findViewById(R.id.popup_share_weixin_circle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareToPlatform("", SHARE_MEDIA.WEIXIN_CIRCLE, shareImageUrl);
                if(shareCallback != null)
                    shareCallback.onClick(v);
                dismiss();
            }
        });
        contentView.findViewById(R.id.popup_share_qq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareToPlatform("", SHARE_MEDIA.QQ, shareImageUrl);
                if(shareCallback != null)
                    shareCallback.onClick(v);
                dismiss();
            }
        });
        contentView.findViewById(R.id.popup_share_qzone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareToPlatform("", SHARE_MEDIA.QZONE, shareImageUrl);
                if(shareCallback != null)
                    shareCallback.onClick(v);
                dismiss();
            }
        });
        contentView.findViewById(R.id.popup_share_doc88).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a ReaderActivity host can open this page; any other host just gets the
                // callback and the dismissal.
                if(activity instanceof ReaderActivity)
                    ((ReaderActivity)activity).openDoc88Page();
                if(shareCallback != null)
                    shareCallback.onClick(v);
                dismiss();
            }
        });
        contentView.findViewById(R.id.popup_share_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareWebPage("umeng_sharebutton_code", SHARE_MEDIA.MORE);
                if(shareCallback != null)
                    shareCallback.onClick(v);
                dismiss();
            }
        });
        contentView.findViewById(R.id.popup_share_transfer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same host check as the doc88 button; other hosts only get the callback and the
                // dismissal.
                if(activity instanceof ReaderActivity)
                    ((ReaderActivity)activity).openTransferPage();
                if(shareCallback != null)
                    shareCallback.onClick(v);
                dismiss();
            }
        });
    }


    private void initViews() {
        doc88Button = contentView.findViewById(R.id.popup_share_doc88);
        codeButton = contentView.findViewById(R.id.popup_share_code);
        transferButton = contentView.findViewById(R.id.popup_share_transfer);
        block1View = contentView.findViewById(R.id.popup_share_block_1);
        block2View = contentView.findViewById(R.id.popup_share_block_2);
    }

    /**
     * Overwrites all four values, replacing the preset link with whatever is passed. The thumbnail
     * already cached in shareImage is kept.
     */
    public void setShareInfo(String shareUrl, String shareDescription, String shareImageUrl,
                             String shareTitle){
        this.shareUrl = shareUrl;
        this.shareDescription = shareDescription;
        this.shareImageUrl = shareImageUrl;
        this.shareTitle = shareTitle;
    }

    /**
     * Stores source and mode first, then delegates the four shared fields to the shorter overload.
     */
    public void setShareInfo(String shareUrl, String shareDescription, String shareImageUrl,
                             String shareTitle, String shareSource, int shareMode){
        this.shareSource = shareSource;
        this.shareMode = shareMode;
        setShareInfo(shareUrl, shareDescription, shareImageUrl, shareTitle);
    }

    public void setShareCallback(View.OnClickListener shareCallback) {
        this.shareCallback = shareCallback;
    }

    /**
     * Resolves the thumbnail on first use and then shares. With a URL, it downloads the file and
     * shares from the download callback, so the share starts asynchronously. The button handlers
     * dismiss right after this returns, so the share may begin after the popup has closed. A
     * failed download or a null URL uses the bundled default logo, and every later call goes
     * straight to shareWebPage.
     */
    public void shareToPlatform(final String source, final SHARE_MEDIA platform, String shareImageUrl){
        if(shareImage == null){
            if(shareImageUrl != null){
                ToastUtils.showToast(context, "请稍候", Toast.LENGTH_SHORT);
                // The file goes to the app save path under doc88/cache as share_image.png. The
                // same name is used for every download, so each fetch overwrites the previous
                // cached image.
                ReaderApp.getInstance().getOkHelper().download(shareImageUrl, ReaderApp.getInstance().getSavePath() + File.separator + "doc88" + File.separator + "cache" + File.separator, "share_image.png" , new ResultCallback<File>() {
                    @Override
                    public void onSuccess(File response) {
                        shareImage = new UMImage(context, response);
                        shareWebPage(source, platform);
                    }
                    @Override
                    public void onFailure(Exception e, Request request) {
                        shareImage = new UMImage(context, R.mipmap.icon_default_logo);
                        shareWebPage(source, platform);
                    }
                });
            } else {
                shareImage = new UMImage(context, R.mipmap.icon_default_logo);
                shareWebPage(source, platform);
            }
        } else shareWebPage(source, platform);
    }

    /**
     * Builds the same UMWeb page for every platform from the current link, title, description and
     * cached thumbnail, then starts the share with toasts reporting the outcome. source must be
     * non-null because equals is called on it, and the two listed source tags cause nothing to be
     * shared.
     */
    public void shareWebPage(String source, SHARE_MEDIA platform){
        UMShareListener umShareListener = new UMShareListener() {
            @Override
            public void onStart(SHARE_MEDIA share_media) {
            }

            @Override
            public void onResult(SHARE_MEDIA platform) {
                // The toast text is the platform enum's name followed by a success, failure or
                // cancel message.
                ToastUtils.showToast(context, platform + " 分享成功啦", Toast.LENGTH_SHORT);
            }

            @Override
            public void onError(SHARE_MEDIA platform, Throwable t) {
                ToastUtils.showToast(context, platform + " 分享失败啦", Toast.LENGTH_SHORT);
            }

            @Override
            public void onCancel(SHARE_MEDIA platform) {
                ToastUtils.showToast(context, platform + " 分享取消了", Toast.LENGTH_SHORT);
            }
        };
        if(!source.equals("umeng_sharebutton_doc88") && !source.equals("umeng_sharebutton_code")){
            if(platform == SHARE_MEDIA.WEIXIN_CIRCLE){
                UMWeb web = new UMWeb(shareUrl);
                web.setTitle(shareTitle);
                web.setThumb(shareImage);
                web.setDescription(shareDescription);
                // The cast requires the context to be an Activity; the constructor stores the
                // BaseActivity it was given.
                new ShareAction((Activity) context)
                        .setPlatform(platform)
                        .withMedia(web)
                        .setCallback(umShareListener)
                        .share();
            } else if(platform == SHARE_MEDIA.WEIXIN){
                UMWeb web = new UMWeb(shareUrl);
                web.setTitle(shareTitle);
                web.setThumb(shareImage);
                web.setDescription(shareDescription);
                new ShareAction((Activity) context)
                        .setPlatform(platform)
                        .withMedia(web)
                        .setCallback(umShareListener)
                        .share();
            } else if(platform == SHARE_MEDIA.QQ){
                UMWeb web = new UMWeb(shareUrl);
                web.setTitle(shareTitle);
                web.setThumb(shareImage);
                web.setDescription(shareDescription);
                // SHARE_MEDIA.QQ here is the same value as platform, since this branch runs only
                // for QQ.
                new ShareAction((Activity) context)
                        .setPlatform(SHARE_MEDIA.QQ)
                        .withMedia(web)
                        .setCallback(umShareListener)
                        .share();
            } else {
                // Qzone and any other platform, MORE included, take this branch.
                UMWeb web = new UMWeb(shareUrl);
                web.setTitle(shareTitle);
                web.setThumb(shareImage);
                web.setDescription(shareDescription);
                new ShareAction((Activity) context)
                        .setPlatform(platform)
                        .withMedia(web)
                        .setCallback(umShareListener)
                        .share();
            }

        }
    }

    /**
     * Sends plain text to QQ's JumpActivity by explicit component. If the app or activity is
     * missing, startActivity throws and the exception is only printed, so the caller gets no
     * signal.
     */
    public void shareToQQ(String content){
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, content);
        intent.setType("text/plain");
        intent.setPackage("com.tencent.mobileqq");
        intent.setClassName("com.tencent.mobileqq",
                "com.tencent.mobileqq.activity.JumpActivity");
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same approach for WeChat's ShareImgUI, with the same print-only failure handling.
     * FLAG_ACTIVITY_NEW_TASK is required when the stored context is not an Activity and has no
     * effect on the outcome otherwise.
     */
    public void shareToWx(String content){
        Intent intent = new Intent();
        intent.setClassName("com.tencent.mm",
                "com.tencent.mm.ui.tools.ShareImgUI");
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, content);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every close notifies the callback with a null view after the window is gone: a button, the
     * tap above the board, or the popup's own outside-touch or back-key dismissal. It then
     * re-applies immersive flags on a ReaderActivity host.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        if(shareCallback != null)
            shareCallback.onClick(null);
        if(context instanceof ReaderActivity){
            CommonUtils.applyImmersiveFlags(((ReaderActivity) context));
        }
    }
}

/*
 * Shows a bottom share sheet that sends a book link to WeChat, WeChat Moments, QQ, QZone or
 * another UMeng platform, or hands doc88 and transfer sharing to ReaderActivity. Callers first
 * store the link, title, description and image through setShareTexts or setShareInfo. A platform
 * click then runs prepareAndShare, which makes sure a thumbnail exists before shareToPlatform
 * builds a UMeng web card or a plain-text intent. The hasPassword flag, fixed in the constructor,
 * decides both which buttons appear and whether an extraction password goes into the shared text.
 */
package com.bravizo.reader.popup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.bravizo.doc88lib.BaseActivity;
import com.bravizo.doc88lib.util.ToastUtils;
import com.bravizo.doc88lib.util.CommonUtils;
import com.bravizo.reader.ReaderApp;
import com.bravizo.reader.core.ReaderActivity;
import com.bravizo.reader.util.http.ResultCallback;
import com.doc88reader.R;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import java.io.File;

import okhttp3.Request;

public class SharePopup extends PopupWindow {
    private Context     context;
    private View        contentView;
    private View        doc88Button;
    private View        codeButton;
    private View        transferButton;
    private View        cancelButton;
    private View        spareView;
    private View        placeholderView;

    /**
     * Holds the link prefix only until a setter replaces it with the full book link.
     */
    private String      bookUrl = "http://www.bravizo.com/app/book-";
    private String      description = "";
    /**
     * Stays null until setShareInfo supplies one or prepareAndShare fills it. Once set, it is
     * reused by every later share from this popup.
     */
    private UMImage     thumbnail;
    private String      title;
    private String      password;
    private String      extraText;
    private String      imageUrl;
    private String      extraInfo;
    private int         shareType;
    private View.OnClickListener dismissListener;
    /**
     * Copied from the constructor's needBlank argument and never changed afterwards. It controls
     * both the button layout and the password text.
     */
    private boolean     hasPassword;

    private View        block1;
    private View        block2;

    public SharePopup(final BaseActivity activity) {
        this(activity, false);
    }

    /**
     * The two block views take the place of the hidden doc88 and code buttons when needBlank is
     * true.
     */
    public SharePopup(final BaseActivity activity, boolean needBlank) {
        super(activity);
        context = activity;
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.popup_reader_share, null);

        initViews();

        this.setContentView(contentView);
        this.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        this.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        this.setFocusable(true);
        this.setAnimationStyle(R.style.botto_popup_animation_style);
        this.setBackgroundDrawable(new ColorDrawable(0x00000000));

        // A tap released above the share board closes the popup
        contentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The board's top is compared with the release point's y. Only a release above the
                // board, in the transparent part of the popup, closes it.
                int height = contentView.findViewById(R.id.popup_share_board).getTop();
                int y=(int) event.getY();
                if(event.getAction()==MotionEvent.ACTION_UP){
                    if(y<height){
                        if (dismissListener != null) dismissListener.onClick(v);
                        dismiss();
                    }
                }
                // Returning true consumes every touch on the root view, not only the closing
                // release.
                return true;
            }
        });

        contentView.findViewById(R.id.popup_share_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dismissListener != null) dismissListener.onClick(v);
                dismiss();
            }
        });

        contentView.findViewById(R.id.popup_share_weixin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The key only matters for shareToPlatform's early return on the doc88 and code
                // keys. The platform buttons pass one that matches neither, so the share goes
                // ahead.
                String tmp = "";
                // The stored imageUrl is passed so a missing thumbnail can be downloaded first.
                prepareAndShare( tmp, SHARE_MEDIA.WEIXIN, imageUrl);
                if (dismissListener != null) dismissListener.onClick(v);
                dismiss();
            }
        });

        contentView.findViewById(R.id.popup_share_weixin_circle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tmp = "";
                prepareAndShare(tmp, SHARE_MEDIA.WEIXIN_CIRCLE, imageUrl);
                if (dismissListener != null) dismissListener.onClick(v);
                dismiss();
            }
        });

        contentView.findViewById(R.id.popup_share_qq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tmp = "";
                prepareAndShare(tmp, SHARE_MEDIA.QQ, imageUrl);
                if (dismissListener != null) dismissListener.onClick(v);
                dismiss();
            }
        });

        contentView.findViewById(R.id.popup_share_qzone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tmp = "";
                prepareAndShare( tmp, SHARE_MEDIA.QZONE,  imageUrl);
                if (dismissListener != null) dismissListener.onClick(v);
                dismiss();
            }
        });

        contentView.findViewById(R.id.popup_share_doc88).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ReaderActivity)activity).onDoc88Share();
                if (dismissListener != null) dismissListener.onClick(v);
                dismiss();
            }
        });

        contentView.findViewById(R.id.popup_share_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The code key hits shareToPlatform's early return, so this button shares nothing
                // itself and only closes the popup.
                shareToPlatform("umeng_sharebutton_code", SHARE_MEDIA.MORE);
                if (dismissListener != null) dismissListener.onClick(v);
                dismiss();
            }
        });

        contentView.findViewById(R.id.popup_share_transfer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ReaderActivity)activity).onTransferShare();
                if (dismissListener != null) dismissListener.onClick(v);
                dismiss();
            }
        });

        // With a password, the doc88 and code entries are hidden and the two blocks keep the row
        // layout filled. Without one, it is the other way round.
        hasPassword = needBlank;
        if (hasPassword) {
            doc88Button.setVisibility(View.GONE);
            codeButton.setVisibility(View.GONE);
            block1.setVisibility(View.VISIBLE);
            block2.setVisibility(View.VISIBLE);
        } else {
            doc88Button.setVisibility(View.VISIBLE);
            codeButton.setVisibility(View.VISIBLE);
            block1.setVisibility(View.GONE);
            block2.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces every text field except imageUrl. Passing a non-null thumbnail means
     * prepareAndShare skips the download.
     */
    public void setShareInfo(String bookUrl, String description, UMImage thumbnail, String title, String password, String extraText, int shareType, String extraInfo) {
        this.bookUrl = bookUrl;
        this.description = description;
        this.thumbnail = thumbnail;
        this.title = title;
        this.password = password;
        this.extraText = extraText;
        this.shareType = shareType;
        this.extraInfo = extraInfo;
    }

    /**
     * Keeps the password already stored, as setShareTextsWithPassword gives it.
     */
    public void setShareInfoWithPassword(String bookUrl, String description, UMImage thumbnail, String title, String extraText, int shareType, String extraInfo) {
        setShareInfo(bookUrl, description, thumbnail, title, password, extraText, shareType, extraInfo);
    }

    public void setShareTexts(String bookUrl, String description, String imageUrl, String title) {
        // Stores a null password, replacing any password set before.
        setShareTextsWithPassword(bookUrl, description, imageUrl, title, null);
    }

    /**
     * Does not clear the thumbnail, so after one share the image from the earlier share is kept
     * and the new imageUrl is not downloaded.
     */
    public void setShareTextsWithPassword(String bookUrl, String description, String imageUrl, String title, String password) {
        this.bookUrl = bookUrl;
        this.description = description;
        this.imageUrl = imageUrl;
        this.title = title;
        this.password = password;
    }

    private void initViews() {
        doc88Button = contentView.findViewById(R.id.popup_share_doc88);
        codeButton = contentView.findViewById(R.id.popup_share_code);
        transferButton = contentView.findViewById(R.id.popup_share_transfer);
        block1 = contentView.findViewById(R.id.popup_share_block_1);
        block2 = contentView.findViewById(R.id.popup_share_block_2);
        cancelButton = contentView.findViewById(R.id.popup_share_cancel);
    }

    public void setDismissCallback(View.OnClickListener listener) {
        this.dismissListener = listener;
    }

    /**
     * Has three paths. A ready thumbnail shares at once. With no thumbnail but an image URL, the
     * image is downloaded first. With neither, the app logo is used. The imageUrl parameter
     * shadows the field of the same name.
     */
    public void prepareAndShare(final String key, final SHARE_MEDIA shareMedia, final String imageUrl) {
        if (thumbnail == null) {
            if (imageUrl != null) {
                // The download delays the share, so a short waiting message is shown first.
                ToastUtils.showToast(context, "请稍候", Toast.LENGTH_SHORT);
                // Every download goes to the same file name in the cache folder under the app save
                // path. Both outcomes set the thumbnail and then share, so a failed download still
                // shares, using the logo.
                ReaderApp.getInstance().getOkHelper().download(imageUrl, ReaderApp.getInstance().getSavePath() + File.separator + "doc88" + File.separator + "cache" + File.separator, "share_image.png", new ResultCallback<File>() {
                    @Override
                    public void onFailure(Exception e, Request request) {
                        thumbnail = new UMImage(context, R.mipmap.icon_default_logo);
                        shareToPlatform(key, shareMedia);
                    }

                    @Override
                    public void onSuccess(File response) {
                        thumbnail = new UMImage(context, response);
                        shareToPlatform(key, shareMedia);
                    }
                });
            } else {
                thumbnail = new UMImage(context, R.mipmap.icon_default_logo);
                shareToPlatform(key, shareMedia);
            }
        } else {
            shareToPlatform(key, shareMedia);
        }
    }

    /**
     * Chooses how the share is sent from the platform and hasPassword. UMeng web cards report
     * their outcome through the listener's toasts, while the plain-text intents used for WeChat
     * and QQ with a password give no such feedback.
     */
    public void shareToPlatform(String key, SHARE_MEDIA shareMedia) {
        // onResult, onError and onCancel each toast the platform name with a fixed status text.
        // onStart does nothing.
        UMShareListener shareListener = new UMShareListener() {
            @Override
            public void onStart(SHARE_MEDIA share_media) {
            }

            @Override
            public void onResult(SHARE_MEDIA share_media) {
                ToastUtils.showToast(context, share_media + " 分享成功啦", Toast.LENGTH_SHORT);
            }

            @Override
            public void onError(SHARE_MEDIA share_media, Throwable throwable) {
                ToastUtils.showToast(context, share_media + " 分享失败啦", Toast.LENGTH_SHORT);
            }

            @Override
            public void onCancel(SHARE_MEDIA share_media) {
                ToastUtils.showToast(context, share_media + " 分享取消了", Toast.LENGTH_SHORT);
            }
        };

        // The doc88 and code keys share nothing here. The doc88 button goes straight to
        // ReaderActivity instead.
        if (key.equals("umeng_sharebutton_doc88") || key.equals("umeng_sharebutton_code")) {
            return;
        }

        // For Moments, the password is added to the card title on a new line, so the title reads
        // as the book title followed by the password label and value.
        if (shareMedia == SHARE_MEDIA.WEIXIN_CIRCLE) {
            UMWeb web = new UMWeb(bookUrl);
            if (hasPassword) {
                web.setTitle(title + "\n" + "提取密码：" + password);
            } else {
                web.setTitle(title);
            }
            web.setThumb(thumbnail);
            web.setDescription(description);
            new ShareAction((Activity) context).setPlatform(shareMedia)
                    .withMedia(web)
                    .setCallback(shareListener)
                    .share();
        } else if (shareMedia == SHARE_MEDIA.WEIXIN) {
            // With a password, a plain-text intent replaces the web card. For a title "Book", a
            // link "u" and a password "ab12", the text is the three values on separate lines, with
            // the password after its label.
            if (hasPassword) {
                shareToWx(title + "\n" + bookUrl + "\n" + "提取密码：" + password);
            } else {
                UMWeb web = new UMWeb(bookUrl);
                web.setTitle(title);
                web.setThumb(thumbnail);
                web.setDescription(description);
                new ShareAction((Activity) context).setPlatform(shareMedia)
                        .withMedia(web)
                        .setCallback(shareListener)
                        .share();
            }
        } else  if (shareMedia == SHARE_MEDIA.QQ) {
            // Works the same way as WeChat. With a password, one plain-text message carries the
            // title, link and password instead of a card.
            if (hasPassword) {
                shareToQQ(title + "\n" + bookUrl + "\n" + "提取密码：" + password);
            } else {
                UMWeb web = new UMWeb(bookUrl);
                web.setTitle(title);
                web.setThumb(thumbnail);
                web.setDescription(description);
                new ShareAction((Activity) context).setPlatform(shareMedia)
                        .withMedia(web)
                        .setCallback(shareListener)
                        .share();
            }
        } else {
            // Covers QZone and every other platform. Here the password is put in front of the
            // description, separated by two spaces.
            UMWeb web = new UMWeb(bookUrl);
            web.setTitle(title);
            web.setThumb(thumbnail);
            if (hasPassword) {
                web.setDescription("提取密码：" + password + "  " + description);
            } else {
                web.setDescription(description);
            }
            new ShareAction((Activity) context).setPlatform(shareMedia)
                    .withMedia(web)
                    .setCallback(shareListener)
                    .share();
        }
    }

    /**
     * Targets one fixed QQ activity. If QQ or that activity is absent, startActivity throws, and
     * the exception is only printed, so the user sees nothing.
     */
    public void shareToQQ(String text) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setType("text/plain");

        String packageQQ = "com.tencent.mobileqq";
        intent.setPackage(packageQQ);
        intent.setClassName(packageQQ, "com.tencent.mobileqq.activity.JumpActivity");
        try {
            context.startActivity(intent);
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The new-task flag lets the intent start even when the context is not an activity. A failure
     * is only printed, as with QQ.
     */
    public void shareToWx(String text) {
        Intent intent = new Intent();
        intent.setClassName("com.tencent.mm","com.tencent.mm.ui.tools.ShareImgUI");
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Each close through this method calls the dismiss callback with a null view. If the context
     * is a ReaderActivity, it then reapplies the reader's immersive flags through CommonUtils.
     */
    @Override
    public void dismiss() {
        super.dismiss();

        if (dismissListener != null) {
            dismissListener.onClick(null);
        }

        if (context instanceof ReaderActivity) {
            CommonUtils.applyImmersiveFlags((ReaderActivity) context);
        }
    }
}

/*
 * Shows a full-width bottom popup of share targets for a reader document and sends the configured
 * link, title, description and thumbnail through the Umeng ShareAction API, or as plain text
 * straight to the QQ or WeChat app. A setShareInfo overload should run before any target is
 * tapped, since the share methods read bookUrl, shareTitle, description, extractCode and thumbnail
 * from fields. The block-visible mode, fixed at construction, swaps the doc88 and code buttons for
 * two extra blocks and adds the extraction code to every shared payload. Each button and each tap
 * above the board notifies the optional click listener and dismisses, and dismiss notifies it
 * again with a null view.
 */
package com.bravizo.lib.popup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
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

public class SharePopupWindow2 extends PopupWindow {

    private String shareTitle;
    private String extraText;
    private int shareMode;
    /**
     * Image URL stored by the String setShareInfo overloads; the four app buttons hand it to
     * shareWithThumb as the thumbnail download source, and it may be null.
     */
    private String shareText;
    /**
     * Null until the UMImage setShareInfo overload supplies it or shareWithThumb fills it; once
     * set it is reused by every later share from this popup.
     */
    private UMImage thumbnail;
    private String tag;

    /**
     * Optional observer, called with the tapped view before dismissal and again with null from
     * dismiss, so it must accept a null view.
     */
    private View.OnClickListener clickListener;
    private Context context;
    private View contentView;

    /**
     * Copy of the constructor flag, read by shareToPlatform to decide whether the extraction code
     * is added to the payload.
     */
    private boolean blockVisible;

    private View doc88Button;
    private View codeButton;
    private View transferButton;
    private View shareBlock1;
    private View shareBlock2;
    /**
     * Placeholder link, shared only if a share runs before setShareInfo replaces it.
     */
    private String bookUrl = "http://www.bookshare.example/app/book-";

    private String description = "";
    private String extractCode; //提取码

    public SharePopupWindow2(final BaseActivity context) {
        this(context,false);
    }
    public SharePopupWindow2(final BaseActivity context, boolean isBlockVisible) {
        super(context);

        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent, so the root's layout_ attributes are not applied; the popup
        // sets its own width and height below instead.
        contentView = inflater.inflate(R.layout.popup_share, null);

        // Must run after inflation and before the visibility switch at the end of the constructor,
        // which dereferences the fields it fills.
        bindViews();

        setContentView(contentView);
        setWidth(RelativeLayout.LayoutParams.MATCH_PARENT);
        setHeight(RelativeLayout.LayoutParams.WRAP_CONTENT);
        setFocusable(true);

        setAnimationStyle(com.doc88reader.R.style.botto_popup_animation_style);

        // A fully transparent drawable gives the window a background without any visible tint,
        // which PopupWindow uses to handle outside touches and back presses.
        setBackgroundDrawable(new ColorDrawable(0x00000000));

        contentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Compares the release point's y inside the content view with the board's top, so
                // a release in the area above the board counts as a tap outside and closes the
                // popup.
                int height = contentView.findViewById(R.id.popup_share_board).getTop();
                int y= (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y<height) {
                        if (clickListener!=null) {
                            clickListener.onClick(view);
                        }
                        dismiss();
                    }
                }
                // Consumes every touch that reaches the content view itself; child buttons still
                // receive their own clicks first.
                return true;
            }
        });

        contentView.findViewById(R.id.popup_share_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener!=null) {
                    clickListener.onClick(view);
                }
                dismiss();
            }
        });

        contentView.findViewById(R.id.popup_share_weixin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               // The empty tag makes shareToPlatform treat this as a real share rather than one of
               // the skipped tags.
               shareWithThumb("",SHARE_MEDIA.WEIXIN, shareText);
                if (clickListener!=null) {
                    clickListener.onClick(view);
                }
                dismiss();
            }
        });

        contentView.findViewById(R.id.popup_share_weixin_circle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareWithThumb("",SHARE_MEDIA.WEIXIN_CIRCLE, shareText);

                if (clickListener!=null) {
                    clickListener.onClick(view);
                }
                dismiss();
            }
        });

        contentView.findViewById(R.id.popup_share_qq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareWithThumb("",SHARE_MEDIA.QQ, shareText);

                if (clickListener!=null) {
                    clickListener.onClick(view);
                }
                dismiss();
            }
        });

        contentView.findViewById(R.id.popup_share_qzone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareWithThumb("",SHARE_MEDIA.QZONE, shareText);

                if (clickListener!=null) {
                    clickListener.onClick(view);
                }
                dismiss();
            }
        });
        // The context must be a ReaderActivity here, or the cast throws ClassCastException; the
        // transfer button below has the same requirement.
        contentView.findViewById(R.id.popup_share_doc88).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ReaderActivity)context).shareToDoc88();
                if (clickListener!=null) {
                    clickListener.onClick(view);
                }
                dismiss();
            }
        });
        contentView.findViewById(R.id.popup_share_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareToPlatform("umeng_sharebutton_code",SHARE_MEDIA.MORE);

                if (clickListener!=null) {
                    clickListener.onClick(view);
                }
                dismiss();
            }
        });

        contentView.findViewById(R.id.popup_share_transfer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ReaderActivity)context).transferDocument();

                if (clickListener!=null) {
                    clickListener.onClick(view);
                }
                dismiss();
            }
        });

        blockVisible = isBlockVisible;
        // Block mode hides the doc88 and code buttons and shows both share blocks; the other mode
        // does the reverse. The transfer button is left as laid out.
        if(isBlockVisible) {
            doc88Button.setVisibility(View.GONE);
            codeButton.setVisibility(View.GONE);
            shareBlock1.setVisibility(View.VISIBLE);
            shareBlock2.setVisibility(View.VISIBLE);
        } else {
            doc88Button.setVisibility(View.VISIBLE);
            codeButton.setVisibility(View.VISIBLE);
            shareBlock1.setVisibility(View.GONE);
            shareBlock2.setVisibility(View.GONE);
        }
    }

    /**
     * Delegates with a null extraction code; shareText is not touched, so an image URL set earlier
     * stays in place.
     */
    public void setShareInfo(String book_url, String description,UMImage thumb, String share_title, String extraText,int shareMode,String tag) {

        setShareInfo(book_url,description,thumb,share_title,null,extraText,shareMode,tag);
    }

    /**
     * Replaces the thumbnail directly, so shareWithThumb skips any download and shares at once.
     */
    public void setShareInfo(String book_url, String description,UMImage thumb,String share_title,String extractCode,String extraText,int shareMode,String tag) {
        bookUrl = book_url;
        this.description = description;
        thumbnail = thumb;
        shareTitle = share_title;
        this.extractCode = extractCode;

        this.extraText = extraText;
        this.shareMode = shareMode;
        this.tag = tag;
    }

    public void setShareInfo(String book_url, String description,String cloudImageUrl,String share_title) {
        setShareInfo(book_url,description,cloudImageUrl,share_title,null);
    }

    /**
     * Stores the image URL in shareText but leaves thumbnail as is, so an image already loaded or
     * set earlier keeps being used.
     */
    public void setShareInfo(String book_url, String description,String cloudImageUrl,String share_title,String extractCode) {
        bookUrl = book_url;
        this.description = description;
        shareText = cloudImageUrl;
        shareTitle = share_title;
        this.extractCode = extractCode;
    }

    private void bindViews() {
        doc88Button = contentView.findViewById(R.id.popup_share_doc88);
        codeButton = contentView.findViewById(R.id.popup_share_code);
        transferButton = contentView.findViewById(R.id.popup_share_transfer);
        shareBlock1 = contentView.findViewById(R.id.popup_share_block_1);
        shareBlock2 = contentView.findViewById(R.id.popup_share_block_2);
    }


    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Gets a thumbnail before sharing: an existing one is reused; otherwise a non-null URL is
     * downloaded, with a toast while waiting; a null URL or failed download falls back to the
     * default logo. The tag used is this parameter, not the field of the same name.
     */
    public void shareWithThumb(String tag,final SHARE_MEDIA media,String cloudImageUrl) {
         if (thumbnail ==null) {
            if (cloudImageUrl!=null) {
                ToastUtils.showToast(context, "请稍候", Toast.LENGTH_SHORT);
                // The file always lands at the same cache path, so each download overwrites the
                // previous share image.
                ReaderApp.getInstance().getOkHelper().download(cloudImageUrl, ReaderApp.getInstance().getSavePath() + File.separator + "doc88" + File.separator + "cache" + File.separator, "share_image.png", new ResultCallback<File>() {
                    @Override
                    public void onSuccess(File response) {
                        // The share starts only from this callback, after the download finishes,
                        // not right after download() is called.
                        thumbnail = new UMImage(context,response);
                        shareToPlatform(tag,media);
                    }

                    @Override
                    public void onFailure(Exception e, Request request) {
                        thumbnail = new UMImage(context, R.mipmap.icon_default_logo);
                        shareToPlatform(tag,media);
                    }
                });
            } else {
                thumbnail = new UMImage(context, R.mipmap.icon_default_logo);
                shareToPlatform(tag,media);
            }
        } else {
            shareToPlatform(tag,media);
        }
    }

    /**
     * Picks the payload per platform: a UMWeb link card by default, or a plain-text intent for
     * WeChat and QQ in block mode. The tag must be non-null, since equals is called on it.
     */
    public void shareToPlatform(String tag,SHARE_MEDIA media) {
        // Result toasts appear only for ShareAction shares; the direct QQ and WeChat intents never
        // report back through this listener.
        UMShareListener shareListener = new UMShareListener() {
            @Override
            public void onStart(SHARE_MEDIA share_media) {

            }

            @Override
            public void onResult(SHARE_MEDIA share_media) {
                ToastUtils.showToast(context,share_media+" 分享成功啦",Toast.LENGTH_SHORT);
            }

            @Override
            public void onError(SHARE_MEDIA share_media, Throwable throwable) {
                ToastUtils.showToast(context,share_media+" 分享失败啦",Toast.LENGTH_SHORT);
            }

            @Override
            public void onCancel(SHARE_MEDIA share_media) {
                ToastUtils.showToast(context,share_media+" 分享取消了",Toast.LENGTH_SHORT);
            }
        };

        // the doc88 and code tags share nothing here
        if(!tag.equals("umeng_sharebutton_doc88") && !tag.equals("umeng_sharebutton_code")) {

            if (media == SHARE_MEDIA.WEIXIN_CIRCLE) {
                //微信朋友圈
                UMWeb web = new UMWeb(bookUrl);
                if (blockVisible) {
                    // With shareTitle "Book" and extractCode "ab12" the title becomes "Book", a
                    // newline, then 提取密码：ab12; a null extractCode is concatenated as the text
                    // null.
                    web.setTitle(shareTitle +"\n提取密码："+extractCode);
                } else {
                    web.setTitle(shareTitle);
                }
                web.setThumb(thumbnail);
                web.setDescription(description);

                new ShareAction((Activity) context)
                        .setPlatform(media)
                        .withMedia(web)
                        .setCallback(shareListener)
                        .share();


            } else if (media == SHARE_MEDIA.WEIXIN) {


                // Block mode sends one text, e.g. "Book", the link and 提取密码：ab12 on three lines,
                // with no thumbnail or description.
                if (blockVisible) {
                    shareToWx(shareTitle+"\n"+bookUrl +"\n提取密码："+extractCode);
                } else {
                    UMWeb web = new UMWeb(bookUrl);
                    web.setTitle(shareTitle);
                    web.setThumb(thumbnail);
                    web.setDescription(description);

                    new ShareAction((Activity) context)
                            .setPlatform(media)
                            .withMedia(web)
                            .setCallback(shareListener)
                            .share();
                }
            } else if (media == SHARE_MEDIA.QQ) {
                if (blockVisible) {

                    shareToQQ(shareTitle + "\n" + bookUrl + "\n提取密码："+extractCode);
                } else {
                    UMWeb web = new UMWeb(bookUrl);
                    web.setTitle(shareTitle);
                    web.setThumb(thumbnail);
                    web.setDescription(description);
                    new ShareAction((Activity) context)
                            .setPlatform(media)
                            .withMedia(web)
                            .setCallback(shareListener)
                            .share();
                }

            } else {
                // Covers QZONE, MORE and any other platform; the extraction code goes into the
                // description here instead of the title.
                UMWeb web = new UMWeb(bookUrl);
                web.setTitle(shareTitle);
                web.setThumb(thumbnail);  //缩略图

                if (blockVisible) {
                    // With extractCode "ab12" and description "A novel" the description reads
                    // 提取密码：ab12, two spaces, then A novel.
                    web.setDescription("提取密码："+extractCode+"  "+description);//描述
                } else {
                    web.setDescription(description);
                }

                new ShareAction((Activity) context)
                        .setPlatform(media)
                        .withMedia(web)
                        .setCallback(shareListener)
                        .share();
            }

        }
    }

    /**
     * Sends a plain-text ACTION_SEND aimed at one named QQ activity, so no chooser is shown; if QQ
     * or that activity is missing, the exception is caught and printed and nothing is shared.
     */
    public void shareToQQ(String text) {
        //分享至QQ，发送文本
        Intent intent = new Intent();
        intent.setAction("android.intent.action.SEND");
        intent.putExtra("android.intent.extra.TEXT", text);
        intent.setType("text/plain");

        intent.setPackage("com.tencent.mobileqq");
        intent.setClassName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity");
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the text to one named WeChat activity with ACTION_SEND; a failure to start it is only
     * printed.
     */
    public void shareToWx(String text) {
        Intent intent = new Intent();
        intent.setClassName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
        intent.setAction("android.intent.action.SEND");

        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", text);
        // NEW_TASK lets the intent start from a context outside an activity task; here the context
        // is the hosting activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Called by every button, by the outside-tap handler and by PopupWindow itself, so the
     * listener and the immersive-mode reset run on every close.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        if (clickListener!=null) {
            // This second notification, with a null view, follows the one each button already
            // made, so a listener sees two calls per tap.
            clickListener.onClick(null);
        }
        // Reapplies the reader's immersive window flags, which the popup may have disturbed while
        // shown.
        if(context instanceof ReaderActivity) {
            CommonUtils.applyImmersiveFlags((ReaderActivity)context);
        }
    }
}

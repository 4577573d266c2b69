/*
 * A share dialog built through its nested Builder. create() inflates the share layout, routes
 * every button to onViewClicked and returns the dialog. onViewClicked maps each button id to a
 * platform constant and calls doShare. doShare packs the URL, title, thumbnail and description set
 * by setShareContent into a UMWeb and passes it to a ShareAction. create() must run before any
 * click arrives, because doShare reads the dialog field. The context must be an Activity, because
 * it is cast for the ShareAction.
 */
package com.bravizo.reader.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.bravizo.doc88lib.util.ToastUtils;
import com.doc88reader.R;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

public class ShareDialog extends Dialog {

    /**
     * Static, so it holds the layout inflated by the latest create() across all instances until a
     * dismissal clears it.
     */
    private static View shareLayout;


    public ShareDialog(Context context) {
        super(context);
    }

    public ShareDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Cleared after the base dismissal, which drops the static reference to the inflated
        // views.
        shareLayout=null;
    }

    public static class Builder {
        private Context context;

        /**
         * Invoked only from the negative button, and only when non-null.
         */
        private OnClickListener negativeButtonClickListener;
        private ShareDialog dialog;

        /** 备注：分享的参数为 网页url、介绍语、标题、图片 **/
        private String shareUrl="http://www.docsite.example/app/book-";
        private String shareDescription="";
        private UMImage shareThumb;
        /**
         * Filled only from setShareContent, so it stays null if that method is never called.
         */
        private String shareTitle;
        private int shareStyle;
        /**
         * Set only to false, in doShare.
         */
        private boolean shareInProgress = false;
        private String extraText;
        private String extraTitle;
        private String extraDescription;
        private RecyclerView shareRecycler;


        public Builder(Context context) {
            this.context = context;
        }

        public Builder setNegativeButton(OnClickListener listener) {
            this.negativeButtonClickListener = listener;
            return this;
        }

        /**
         * The fourth parameter becomes the title. Values are stored as given, including null, and
         * read when a share starts.
         */
        public Builder setShareContent(String shareUrl,String shareDescription,UMImage thumb,String extraTitle) {
            this.shareUrl = shareUrl;
            this.shareDescription = shareDescription;
            this.shareThumb=thumb;
            this.shareTitle=extraTitle;
            return this;
        }

        //分享弹窗
        public ShareDialog create() {
            // The inflater is looked up through the system service of the builder's context, the
            // same context that later has to be an Activity.
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // instantiate the dialog with the custom Theme
            dialog = new ShareDialog(context, R.style.my_dialog);
            // The layout is assigned to the static field before it becomes the dialog content, so
            // dismiss() can later clear it.
            shareLayout = inflater.inflate(R.layout.dialog_share, null);
            dialog.setContentView(shareLayout);

            // Every clickable id, including the dialog root, is wired to the same handler, which
            // tells them apart by view id.
            bindClickListeners(shareLayout);
            return dialog;
        }

        private void bindClickListeners(View shareLayout) {
            shareLayout.findViewById(R.id.negativeButton).setOnClickListener(this::onViewClicked);
            shareLayout.findViewById(R.id.popup_share_weixin).setOnClickListener(this::onViewClicked);
            shareLayout.findViewById(R.id.popup_share_weixin_circle).setOnClickListener(this::onViewClicked);
            shareLayout.findViewById(R.id.popup_share_qq).setOnClickListener(this::onViewClicked);
            shareLayout.findViewById(R.id.popup_share_qzone).setOnClickListener(this::onViewClicked);
            shareLayout.findViewById(R.id.popup_share_doc88).setOnClickListener(this::onViewClicked);
            shareLayout.findViewById(R.id.popup_share_code).setOnClickListener(this::onViewClicked);
            shareLayout.findViewById(R.id.dialog_share).setOnClickListener(this::onViewClicked);
        }

        /** 进行分享，区分平台**/
        public void doShare(String shareCode,SHARE_MEDIA platform){
            shareInProgress=false;
            // A share starts only while the dialog is visible, so a click that arrives after
            // dismissal does nothing.
            if(dialog.isShowing()){
                UMShareListener umShareListener = new UMShareListener() {
                    @Override
                    public void onStart(SHARE_MEDIA platform) {
                        // The dialog is closed as soon as the share library reports the start, not
                        // when the share finishes.
                        dialog.dismiss();
                    }
                    @Override
                    public void onResult(SHARE_MEDIA platform) {

                    }
                    @Override
                    public void onError(SHARE_MEDIA platform, Throwable t) {
                        ToastUtils.showToast(context,platform + " 分享失败",0);
                    }
                    @Override
                    public void onCancel(SHARE_MEDIA platform) {

                    }
                };
                UMWeb web = new UMWeb(shareUrl);
                web.setTitle(shareTitle);
                web.setThumb(shareThumb);  //缩略图
                web.setDescription(shareDescription);//描述
                // The cast throws ClassCastException if the builder was given a non-Activity
                // context.
                ShareAction action = new ShareAction((Activity) context)
                        .setPlatform(platform)
                        .withMedia(web)
                        .setCallback(umShareListener);
                action.share();
            }

        }

        public void onViewClicked(View view) {
            int id = view.getId();
            // The listener is called with BUTTON_NEGATIVE before the dismissal. With no listener
            // set, the button neither calls back nor closes the dialog.
            if (id == R.id.negativeButton) {
                if (negativeButtonClickListener != null) {
                    negativeButtonClickListener.onClick(dialog,DialogInterface.BUTTON_NEGATIVE);
                    dialog.dismiss();
                }
            } else if (id == R.id.popup_share_weixin) {
                doShare("", SHARE_MEDIA.WEIXIN);
            } else if (id == R.id.popup_share_weixin_circle) {
                doShare("", SHARE_MEDIA.WEIXIN_CIRCLE);
            } else if (id == R.id.popup_share_qq) {
                doShare("", SHARE_MEDIA.QQ);
            } else if (id == R.id.popup_share_qzone) {
                doShare("", SHARE_MEDIA.QZONE);
            } else if (id == R.id.popup_share_doc88) {
                // This button and the next pass a non-empty code string together with
                // SHARE_MEDIA.QZONE.
                doShare("umeng_sharebutton_doc88",SHARE_MEDIA.QZONE);
            } else if (id == R.id.popup_share_code) {
                doShare("umeng_sharebutton_code",SHARE_MEDIA.QZONE);
            } else if (id == R.id.dialog_share) {
            }

        }
    }

}

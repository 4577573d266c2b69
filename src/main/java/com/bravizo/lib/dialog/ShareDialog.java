/*
 * Offers a document for sharing through the social share SDK: Builder stores either a web page
 * (URL, title, description, and a ready thumbnail or a logo path) or a local image file. create
 * inflates the share layout, and every button click goes to onViewClicked. The platform buttons go
 * through shareWithLogo, which shares the file when an image path is set, or else a web page once
 * a thumbnail exists. When no thumbnail is cached, it fetches a logo off the main thread or uses
 * the bundled default. shareWebPage and shareFile build the media and start a ShareAction whose
 * callback toasts the outcome. create must run before any share call, because those methods read
 * the dialog it stores.
 */
package com.bravizo.lib.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.bravizo.doc88lib.util.ToastUtils;
import com.bravizo.lib.R;
import com.bravizo.lib.adapter.RecentDocCoverAdapter;
import com.bravizo.lib.api.DocApi;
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

import okhttp3.ResponseBody;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class ShareDialog extends Dialog {

    /**
     * Static, so shared by every ShareDialog: create puts the newest layout here, and dismiss on
     * any instance sets it to null.
     */
    private static View contentLayout;

    public ShareDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public ShareDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private Context context;
        private ShareDialog dialog;
        private String shareTitle;
        private String shareDescription;
        private String imagePath;
        private RecyclerView shareList;
        private RecentDocCoverAdapter shareAdapter;
        /**
         * Default web address, replaced by setShareImage and setShareLinkInfo; setShareFile leaves
         * it as it is.
         */
        private String shareUrl = "http://www.bookshare.example/app/book-";
        /**
         * Once set, by a setter or by the first logo fetch, later taps share the web page at once
         * without fetching again.
         */
        private UMImage thumbImage;
        private String docId;
        private int docType;
        private String logoPath;
        /**
         * True while a logo fetch runs; it blocks a second fetch and is cleared only in
         * shareWebPage.
         */
        private boolean downloadingLogo = false;

        private OnClickListener negativeButtonClickListener;

        public Builder(Context context) {
            this.context = context;
            // Starts as an empty description rather than null until a setter replaces it.
            shareDescription = "";
        }

        /**
         * Set the Cancel button listener
         * @param listener
         * @return
         */
        public Builder setNegativeButton(OnClickListener listener) {
            this.negativeButtonClickListener = listener;
            return this;
        }


        public Builder setShareImageDetails(String shareUrl, String shareDescription, UMImage thumbImage, String title, String docId , int docType) {
            this.docId = docId;
            this.docType = docType;
            setShareImage(shareUrl, shareDescription, thumbImage, title);
            return this;
        }

        /**
         * Set the web page to share with a ready thumbnail
         * @param shareUrl
         * @param shareDescription
         * @param thumbImage
         * @param title
         * @return
         */
        public Builder setShareImage(String shareUrl, String shareDescription, UMImage thumbImage, String title) {
            this.shareUrl = shareUrl;
            this.shareDescription = shareDescription;
            this.thumbImage = thumbImage;
            this.shareTitle = title;
            return this;
        }

        /**
         * Set the web page to share together with the document info
         * @param shareUrl
         * @param shareDescription
         * @param logoPath
         * @param title
         * @param docId
         * @param docType
         * @return
         */
        public Builder setShareLink(String shareUrl, String shareDescription, String logoPath, String title, String docId , int docType) {
            this.docId = docId;
            this.docType = docType;
            setShareLinkInfo(shareUrl, shareDescription, logoPath, title);
            return this;
        }

        /**
         * 分享Pdf，Ppt等文件
         * @param shareDescription
         * @param imagePath
         * @param shareTitle
         * @return
         */
        public Builder setShareFile(String shareDescription, String imagePath, String shareTitle) {
            // A non-empty imagePath makes shareWithLogo share this file instead of any web page
            // set on the same builder.
            this.shareDescription = shareDescription;
            this.imagePath = imagePath;
            this.shareTitle = shareTitle;
            return this;
        }

        /**
         * Set the web page to share with a logo path
         * @return
         */
        public Builder setShareLinkInfo(String shareUrl, String shareDescription, String logoPath, String title) {
            this.shareUrl = shareUrl;
            this.shareDescription = shareDescription;
            this.logoPath = logoPath;
            this.shareTitle = title;
            return this;
        }

        public ShareDialog create() {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Each call builds a new dialog and layout; the builder keeps only the newest in its
            // dialog field, which the share methods use.
            dialog = new ShareDialog(context, R.style.my_dialog);
            contentLayout = inflater.inflate(R.layout.dialog_share, null);
            dialog.setContentView(contentLayout);
            bindClickListeners(contentLayout);
            return dialog;
        }

        private void bindClickListeners(View layout) {
            layout.findViewById(R.id.negativeButton).setOnClickListener(this::onViewClicked);
            layout.findViewById(R.id.popup_share_weixin).setOnClickListener(this::onViewClicked);
            layout.findViewById(R.id.popup_share_weixin_circle).setOnClickListener(this::onViewClicked);
            layout.findViewById(R.id.popup_share_qq).setOnClickListener(this::onViewClicked);
            layout.findViewById(R.id.popup_share_qzone).setOnClickListener(this::onViewClicked);
            layout.findViewById(R.id.popup_share_doc88).setOnClickListener(this::onViewClicked);
            layout.findViewById(R.id.popup_share_code).setOnClickListener(this::onViewClicked);
            // The root view gets the same handler, but onViewClicked has no action for it, so
            // background taps are consumed without effect.
            layout.findViewById(R.id.dialog_share).setOnClickListener(this::onViewClicked);
        }

        /**
         * 有文件就分享文件；
         * 否则如果有logo，就下载logo，否则使用默认Logo
         */
        public void shareWithLogo( String from,SHARE_MEDIA shareMedia , String logoPath ){
            // 看看是要分享文件还是网页
            if( imagePath != null && imagePath.length() > 0 ){
                shareFile(from ,shareMedia);
            }else if( thumbImage == null ){
                // 先静默下载分享图标，不行的话就使用默认Logo
                if (logoPath != null ){

                    // A second tap during a fetch only shows a wait toast; the flag stays set
                    // until shareWebPage runs after the fetch ends.
                    if( downloadingLogo ){
                        ToastUtils.showToast( context , "请稍候", 0);
                        return;
                    }
                    downloadingLogo = true;

                    // logoPath only chooses this branch; the request asks the fixed base URL for
                    // the fixed name logo.png, and a new client is built for each fetch.
                    Retrofit.Builder builder = new Retrofit.Builder();
                    builder.baseUrl( "http://static.bookshare.example/" ).
                            addConverterFactory(ScalarsConverterFactory.create()).
                            addConverterFactory(GsonConverterFactory.create()).
                            addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()));
                    // No observeOn is set, so onNext and onError run on an io thread; the
                    // thumbnail and the share call they lead to are posted to the main thread.
                    final Handler mainHandler = new Handler( Looper.getMainLooper() );
                    builder.build().create(DocApi.class).downLoadImg( "logo.png" )
                            .subscribeOn( Schedulers.io() ).subscribe( new Observer<ResponseBody>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(ResponseBody responseBody) {
                            try {
                                // bytes reads the whole body on the io thread, before the image is
                                // built on the main thread.
                                final byte[] logoBytes = responseBody.bytes();
                                mainHandler.post( () -> {
                                    // The downloaded logo is kept in thumbImage, so the next tap,
                                    // on any platform, skips the fetch.
                                    thumbImage = new UMImage( context , logoBytes );
                                    shareWebPage( from , shareMedia );
                                } );
                            } catch (IOException e) {
                                // a failed read falls back to the default logo, as onError does
                                e.printStackTrace();
                                mainHandler.post( () -> {
                                    thumbImage = new UMImage( context, R.mipmap.icon_default_logo );
                                    shareWebPage( from , shareMedia );
                                } );
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            // A failed request also shares with the default logo, so the flag is
                            // still reset in shareWebPage.
                            mainHandler.post( () -> {
                                thumbImage = new UMImage( context, R.mipmap.icon_default_logo );
                                shareWebPage( from , shareMedia );
                            } );
                        }

                        @Override
                        public void onComplete() {

                        }
                    });

                }else{
                    // With no logo path the bundled default is used at once, on the calling
                    // thread.
                    thumbImage = new UMImage( context, R.mipmap.icon_default_logo );
                    shareWebPage( from , shareMedia );
                }

            }else{
                shareWebPage( from , shareMedia );
            }
        }

        /**
         * 分享网页
         * @param from
         * @param shareMedia
         */
        public void shareWebPage( String from,SHARE_MEDIA shareMedia ){
            // Reset before the showing check, so the flag is cleared even when the dialog has
            // closed and nothing is shared.
            downloadingLogo = false;
            // If the dialog closed while the logo was being fetched, nothing is shared.
            if( !dialog.isShowing() ){
                return;
            }

            final String fromFinal = from;
            UMShareListener umShareListener = new UMShareListener() {
                @Override
                public void onStart(SHARE_MEDIA share_media) {
                    // The dialog is closed when the share starts; the result toasts come later
                    // from the SDK.
                    dialog.dismiss();
                }

                @Override
                public void onResult(SHARE_MEDIA platform) {
                    // Each toast puts the platform's name before the message.
                    ToastUtils.showToast( context , platform + " 分享成功啦", 0);
                }

                @Override
                public void onError(SHARE_MEDIA platform, Throwable t) {
                    ToastUtils.showToast( context , platform + " 分享失败啦", 0);
                }

                @Override
                public void onCancel(SHARE_MEDIA platform) {
                    ToastUtils.showToast( context , platform + " 分享取消了", 0);
                }
            };

            // The two tags take no action here; any other value, including the empty string that
            // the platform buttons pass, shares the web page.
            if( fromFinal.equals( "umeng_sharebutton_doc88" ) ){

            }else if( fromFinal.equals( "umeng_sharebutton_code" ) ){

            }else{
                //创建分享消息对象
                UMWeb umWeb = new UMWeb( shareUrl);
                umWeb.setTitle( shareTitle );
                umWeb.setThumb( thumbImage );  //缩略图
                umWeb.setDescription( this.shareDescription );//描述

                // The context given to the Builder must be an Activity, since it is cast here.
                new ShareAction((Activity) context).setPlatform( shareMedia )
                        .withMedia( umWeb )
                        .setCallback( umShareListener )
                        .share();
            }
        }


        /**
         * 分享文件
         * @param from
         * @param shareMedia
         */
        public void shareFile( String from,SHARE_MEDIA shareMedia ){
            final String fromFinal = from;
            // Unlike in shareWebPage, onStart leaves the dialog open while a file is shared.
            UMShareListener umShareListener = new UMShareListener() {
                @Override
                public void onStart(SHARE_MEDIA share_media) {

                }
                @Override
                public void onResult(SHARE_MEDIA platform) {
                    ToastUtils.showToast( context , platform + " 分享成功啦", 0);
                }

                @Override
                public void onError(SHARE_MEDIA platform, Throwable t) {
                    ToastUtils.showToast( context , platform + " 分享失败啦", 0);
                }

                @Override
                public void onCancel(SHARE_MEDIA platform) {
                    ToastUtils.showToast( context , platform + " 分享取消了", 0);
                }
            };

            if( fromFinal.equals( "umeng_sharebutton_doc88" ) ){

            }else if( fromFinal.equals( "umeng_sharebutton_code" ) ){

            }else{
                // Builds the image from the local file at imagePath, with the title and
                // description attached to the image rather than to a web page.
                UMImage imagelocal = new UMImage(context, new File(this.imagePath));
                imagelocal.compressStyle = UMImage.CompressStyle.QUALITY;//压缩方式
                imagelocal.setTitle( shareTitle);
                imagelocal.setDescription( shareDescription );

                new ShareAction((Activity) context).setPlatform( shareMedia )
                        .withMedia( imagelocal )
                        .setCallback( umShareListener )
                        .share();
            }
        }


        /**
         * Dispatches by view id. The four platform buttons call shareWithLogo with an empty tag,
         * and the two tagged buttons pass their tag with QZONE as the platform. Cancel calls its
         * listener with BUTTON_NEGATIVE and closes the dialog only when a listener was set.
         */
        public void onViewClicked(View view){
            int i = view.getId();
            if (i == R.id.negativeButton) {
                if( this.negativeButtonClickListener != null ){
                    this.negativeButtonClickListener.onClick( dialog, BUTTON_NEGATIVE );
                    dialog.dismiss();
                }
            } else if (i == R.id.popup_share_weixin) {
                shareWithLogo( "",SHARE_MEDIA.WEIXIN , this.logoPath );
            }else if(i==R.id.popup_share_weixin_circle){
                shareWithLogo( "",SHARE_MEDIA.WEIXIN_CIRCLE , this.logoPath );
            } else if (i == R.id.popup_share_qq) {
                shareWithLogo( "",SHARE_MEDIA.QQ , this.logoPath );
            } else if (i == R.id.popup_share_qzone) {
                shareWithLogo( "",SHARE_MEDIA.QZONE , this.logoPath );
            } else if (i == R.id.popup_share_doc88) {
                shareWithLogo( "umeng_sharebutton_doc88",SHARE_MEDIA.QZONE , this.logoPath );
            } else if (i == R.id.popup_share_code) {
                // This button skips the logo step and goes straight to shareWebPage, which takes
                // no action for this tag after checking that the dialog is showing.
                shareWebPage( "umeng_sharebutton_code",SHARE_MEDIA.QZONE );
            } else if (i == R.id.dialog_share) {
            } else {
            }
        }

    }
    @Override
    public void dismiss() {
        super.dismiss();
        // Clears the static layout after closing; as the field is shared, this also clears it when
        // a newer dialog has set it.
        contentLayout = null;
    }
}

/*
 * Bottom-sheet popup for the online reader's extra menu, whose entries call methods of the host
 * ReaderActivity and then close the popup. The constructor inflates the layout, applies full-width
 * window settings, and installs the close-on-tap-above-board handler. It also labels the read-mode
 * entry from the saved READER_READ_MODE setting and wires the fixed entries. The host then sets
 * the variable parts through setDownloadState, setCacheStatus, setUploadVisible, and
 * showPrintImage or hidePrintImage. Every close ends in dismiss(), which notifies the dismiss
 * listener with a null view and reapplies immersive flags when the host is a ReaderActivity.
 */
package com.bravizo.reader.popup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.bravizo.doc88lib.BaseActivity;
import com.bravizo.doc88lib.util.ToastUtils;
import com.bravizo.doc88lib.util.CommonUtils;
import com.bravizo.doc88lib.util.NetworkUtils;
import com.bravizo.reader.ReaderApp;
import com.bravizo.reader.core.ReaderActivity;
import com.bravizo.reader.util.PageStateCache;
import com.doc88reader.R;

public class ReaderOnlineMenuPopup extends PopupWindow {
    private View contentView;
    private Context context;
    private View changeDirectionView;
    private View downloadView;
    private View uploadView;
    private TextView downloadText;
    private View cacheView;
    private TextView cacheText;
    private View cancelView;
    private View addToGroupView;
    private View addToBooklistView;
    private View commentView;
    private View informView;
    private View printImageView;
    private View printImageHolder;
    private View mainHoverView;
    private View cancelHoverView;
    private TextView directionText;
    private ImageView directionImage;
    private boolean uploadVisible = false;
    private View.OnClickListener clickListener;

    @SuppressLint("ResourceType")
    public ReaderOnlineMenuPopup(final BaseActivity activity, boolean isYouMianMode){
        super(activity);

        this.context = activity;
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        contentView = inflater.inflate(
                R.layout.popup_reader_more_online_menu, null);
        findViews();
        setContentView(contentView);
        setWidth(LayoutParams.MATCH_PARENT);
        setHeight(LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setAnimationStyle(R.style.botto_popup_animation_style);
        // Alpha is zero, so the window area around the layout stays fully transparent.
        setBackgroundDrawable(new ColorDrawable(0x00000000));
        // A tap released above the menu board closes the popup
        contentView.setOnTouchListener(new OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // The board's top offset within its parent is compared with the touch Y in
                // content-view coordinates. For example, with the board top at 300, a release at y
                // 120 closes the popup, while a release at y 400 is swallowed.
                int popView = contentView.findViewById(R.id.popup_more_board)
                        .getTop();
                int y = (int) motionEvent.getY();
                if (motionEvent.getAction() == MotionEvent.ACTION_UP
                        && y < popView) {
                    if (clickListener != null) {
                        // The listener gets the touched view here and then, through dismiss(), a
                        // second call with null.
                        clickListener.onClick(view);
                    }
                    dismiss();
                }

                // Returning true consumes all touches delivered to the content view.
                return true;
            }
        });

        ReaderApp.getInstance();
        // Reads the app-wide private preferences file named READER_SETTINGS.
        SharedPreferences sp = ReaderApp.getApplication()
                .getSharedPreferences("READER_SETTINGS",
                        Context.MODE_PRIVATE);

        // A missing key yields 0, which selects the "垂直滚动" label and to-vertical icon. Any other
        // stored value selects "水平翻页" and the to-horizontal icon. The label is set only here, so
        // it reflects the setting at the time this popup was built.
        int currentWay = sp.getInt("READER_READ_MODE", 0);
        if (currentWay == 0) {
            directionText.setText("垂直滚动");
            directionImage.setImageResource(R.mipmap.icon_reader_popup_to_vertical);
        } else {
            directionText.setText("水平翻页");
            directionImage.setImageResource(R.mipmap.icon_reader_popup_to_horizontal);
        }

        // Every listener below casts the constructor's activity to ReaderActivity. Construction
        // succeeds with any BaseActivity, but a tap then needs a ReaderActivity host. Each action
        // runs before dismiss(), so it completes before the dismiss listener fires.
        changeDirectionView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ReaderActivity) activity).toggleReadMode();
                dismiss();
            }
        });

        addToGroupView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ReaderActivity) activity).addToGroup();
                dismiss();
            }
        });

        commentView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ReaderActivity) activity).openComment();
                dismiss();

            }
        });

        addToBooklistView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ReaderActivity) activity).addToBooklist();
                dismiss();
            }
        });

        cancelView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        informView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ReaderActivity) activity).reportDocument();
                dismiss();
            }
        });

        uploadView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ReaderActivity) activity).uploadDocument();
                dismiss();
            }
        });
    }

    /**
     * Looks up each entry once. Every id must exist in this layout, because the constructor and
     * setters call methods on these views directly.
     */
    private void findViews() {
        changeDirectionView = contentView
                .findViewById(R.id.popup_reader_change_text_direction);
        directionText = contentView.findViewById(R.id.popup_reader_change_text_direction_text);
        directionImage = contentView.findViewById(R.id.popup_reader_change_text_direction_image);
        addToGroupView = contentView
                .findViewById(R.id.popup_reader_more_menu_add_to_group);
        addToBooklistView = contentView
                .findViewById(R.id.popup_reader_more_menu_add_to_booklist);
        commentView = contentView
                .findViewById(R.id.popup_reader_more_menu_comment);
        downloadView = contentView
                .findViewById(R.id.popup_reader_more_menu_download);
        uploadView = contentView
                .findViewById(R.id.popup_reader_more_menu_upload);
        downloadText = contentView
                .findViewById(R.id.popup_reader_more_menu_download_text);
        cacheView = contentView
                .findViewById(R.id.popup_reader_more_menu_cache);
        cacheText = contentView
                .findViewById(R.id.popup_reader_more_menu_cache_text);
        printImageView = contentView
                .findViewById(R.id.popup_txt_reader_more_menu_print_image);
        informView = contentView
                .findViewById(R.id.popup_txt_reader_more_menu_inform);
        printImageHolder = contentView
                .findViewById(R.id.popup_txt_reader_more_menu_print_image_holder);
        cancelView = contentView
                .findViewById(R.id.popup_reader_more_menu_cancel);
        mainHoverView = contentView
                .findViewById(R.id.popup_more_board_main_hover);
        cancelHoverView = contentView
                .findViewById(R.id.popup_reader_more_menu_cancel_hover);
    }

    public void setDismissListener(View.OnClickListener listener){
        this.clickListener = listener;
    }

    /**
     * Only downloadState and canProvideDownload affect the label. State 0 shows "下载" when a
     * download can be provided and "不提供下载" otherwise. State 1 shows "免费下载", and states 2 and 3
     * show "下载". Any other value leaves the previous label in place. For example, state 0 with
     * canProvideDownload false yields "不提供下载".
     */
    public void setDownloadState(String bid, String siteId,
                                 int downloadState, int canDownloadState, boolean canProvideDownload) {
        if (downloadState == 0) {
            if (!canProvideDownload)
                downloadText.setText("不提供下载");
            else
                downloadText.setText("下载");
        } else if (downloadState == 1) {
            downloadText.setText("免费下载");
        } else if (downloadState == 2) {
            downloadText.setText("下载");
        } else if (downloadState == 3) {
            downloadText.setText("下载");
        }
    }

    /**
     * Shows the print entry, hides its holder, and routes a tap to the activity's printImage
     * before closing. This is the inverse of hidePrintImage.
     */
    public void showPrintImage(String url){
        printImageView.setVisibility(View.VISIBLE);
        printImageHolder.setVisibility(View.GONE);
        printImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ReaderActivity) context).printImage();
                dismiss();
            }
        });
    }

    @Override
    public void dismiss() {
        // The window closes first, then the listener runs with a null view, so the listener must
        // handle null. Immersive flags are reapplied last.
        super.dismiss();

        if(clickListener!=null)clickListener.onClick(null);
        if(context instanceof ReaderActivity){
            CommonUtils.applyImmersiveFlags((ReaderActivity)context);
        }
    }

    /**
     * Each call replaces the cache entry's listener, so call it again whenever the cache state for
     * siteId may have changed. The label is written only in the fully-loaded case, so otherwise
     * the previous label remains.
     */
    public void setCacheStatus(String siteId){
        if(PageStateCache.isFullyLoaded(siteId)){
            cacheView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // In the fully-loaded case a tap only shows a toast; the popup stays open.
                    ToastUtils.showToast(context,"已缓存",Toast.LENGTH_SHORT);
                }
            });
            cacheText.setText("已缓存");
        }else{
            cacheView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    ReaderApp.getInstance();
                    // Network availability is checked at tap time, not when setCacheStatus runs.
                    // The popup closes whether caching starts or the error toast is shown.
                    boolean networkOK = NetworkUtils.isNetworkAvailable(ReaderApp.getApplication());
                    if(networkOK){
                        ((ReaderActivity)context).onCacheButtonClick();
                    }else{
                        ToastUtils.showToast(context,context.getString(R.string.network_error),Toast.LENGTH_SHORT);
                    }
                    dismiss();
                }
            });
        }
    }

    /**
     * After each call exactly one of the upload and download entries is visible: true shows
     * upload, false shows download.
     */
    public void setUploadVisible(boolean uploadVisible){
        this.uploadVisible = uploadVisible;
        if(uploadVisible){
            uploadView.setVisibility(View.VISIBLE);
            downloadView.setVisibility(View.GONE);
        }else{
            uploadView.setVisibility(View.GONE);
            downloadView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reverses showPrintImage: the print entry is hidden and its placeholder takes its place.
     */
    public void hidePrintImage() {
        printImageView.setVisibility(View.GONE);
        printImageHolder.setVisibility(View.VISIBLE);
    }
}

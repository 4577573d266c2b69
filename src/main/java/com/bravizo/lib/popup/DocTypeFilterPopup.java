/*
 * Shows a full-width drop-down for picking one of three document filters (all, cloud, local),
 * marks the chosen row with a visible image, and reports the pick through OnTypeChangeListener.
 * The constructor inflates the layout and binds the rows before handing the view to the
 * PopupWindow. A row click first moves the mark and then notifies the listener, while a click on
 * the parent view closes the popup. The owner calls setSelectedType to preset the mark, and every
 * close that goes through dismiss also runs the optional dismiss listener.
 */
package com.bravizo.lib.popup;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.bravizo.doc88lib.util.ViewHelper;
import com.bravizo.lib.R;

/**
 * 文档类型筛选弹窗
 */
public class DocTypeFilterPopup extends PopupWindow {

    private Context context;
    private View contentView;
    
    private ImageView allImage, cloudImage, localImage;
    /**
     * The codes 0, 1 and 2 match the cases in updateTypeVisibility; only setSelectedType writes
     * this field, and row clicks change just the marks.
     */
    private int selectedType = 0; // 0=全部, 1=云文档, 2=本地文件
    
    /**
     * Exactly one of these fires per row click, after the mark has already moved to that row.
     */
    public interface OnTypeChangeListener {
        void onAllSelected();
        void onCloudSelected();
        void onLocalSelected();
    }
    
    /**
     * Called from dismiss() with a null View argument, so an implementation must not use the view
     * it receives.
     */
    private View.OnClickListener dismissListener;
    private OnTypeChangeListener typeChangeListener;

    public DocTypeFilterPopup(Activity context) {
        super(context);
        this.context = context;
        
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the root's own layout params are dropped and the width and
        // height set below decide the popup's size.
        contentView = inflater.inflate(R.layout.popup_docs_type_filter, null);
        
        // Must run before any setSelectedType call, because updateTypeVisibility uses the three
        // image fields that are assigned here.
        bindViews(contentView);
        
        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable lets the popup take the back key, which closes it through the overridden
        // dismiss.
        setFocusable(true);
        setAnimationStyle(R.style.fade_popup_animation_style);
        // A non-null background lets the PopupWindow close on outside touches, and the fully
        // transparent color keeps only the layout's own drawing visible.
        setBackgroundDrawable(new ColorDrawable(0x00000000));
    }

    private void bindViews(View view) {
        allImage = (ImageView) view.findViewById(R.id.daokehd_docs_type_filter_all_img);
        cloudImage = (ImageView) view.findViewById(R.id.daokehd_docs_type_filter_cloud_img);
        localImage = (ImageView) view.findViewById(R.id.daokehd_docs_type_filter_local_img);
        
        ViewHelper.setOnClick(view, R.id.daokehd_docs_type_filter_all, v -> {
            updateTypeVisibility(0);
            if (typeChangeListener != null) {
                typeChangeListener.onAllSelected();
            }
        });
        
        ViewHelper.setOnClick(view, R.id.daokehd_docs_type_filter_cloud, v -> {
            updateTypeVisibility(1);
            if (typeChangeListener != null) {
                typeChangeListener.onCloudSelected();
            }
        });
        
        ViewHelper.setOnClick(view, R.id.daokehd_docs_type_filter_local, v -> {
            updateTypeVisibility(2);
            if (typeChangeListener != null) {
                typeChangeListener.onLocalSelected();
            }
        });
        
        // A click on the parent view goes through the overridden dismiss, so dismissListener is
        // notified as well.
        ViewHelper.setOnClick(view, R.id.popup_docs_type_filter_parent, v -> {
            dismiss();
        });
    }

    /**
     * Presets the mark: for example, setSelectedType(1) leaves only cloudImage visible;
     * typeChangeListener is not called.
     */
    public void setSelectedType(int type) {
        selectedType = type;
        updateTypeVisibility(type);
    }

    /**
     * All three images are hidden first so that at most one mark remains; a value outside 0 to 2
     * leaves all three hidden.
     */
    private void updateTypeVisibility(int type) {
        allImage.setVisibility(View.INVISIBLE);
        cloudImage.setVisibility(View.INVISIBLE);
        localImage.setVisibility(View.INVISIBLE);
        
        switch (type) {
            case 0:
                allImage.setVisibility(View.VISIBLE);
                break;
            case 1:
                cloudImage.setVisibility(View.VISIBLE);
                break;
            case 2:
                localImage.setVisibility(View.VISIBLE);
                break;
        }
    }

    public void setDismissListener(View.OnClickListener listener) {
        this.dismissListener = listener;
    }
    
    public void setTypeChangeListener(OnTypeChangeListener listener) {
        this.typeChangeListener = listener;
    }

    @Override
    public void dismiss() {
        // The window is closed before the listener runs; outside touches and the back key also
        // reach this override, not just the parent-view click.
        super.dismiss();
        if (dismissListener != null) {
            dismissListener.onClick(null);
        }
    }
}

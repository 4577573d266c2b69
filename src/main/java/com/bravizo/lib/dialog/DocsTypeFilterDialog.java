/*
 * Bubble-shaped popup that lets the user pick one of three document filters: all, cloud or local.
 * The chosen row shows a checked circle and the other two show white circles. The constructor puts
 * the layout into a BubbleLayout, binds the three rows and their icons, and installs a touch
 * handler. A row click redraws the icons, then calls the matching OnTypeChangeListener method. The
 * type field is written only by setType, so row clicks change the icons but not the field.
 * Closing, by code or by releasing a touch above the board, also runs the dismiss listener.
 */
package com.bravizo.lib.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bravizo.doc88lib.diyview.bubble.BubbleDialog;
import com.bravizo.doc88lib.diyview.bubble.BubbleLayout;
import com.bravizo.doc88lib.util.DensityUtil;
import com.bravizo.lib.R;
import com.bravizo.lib.activity.BaseActivity;

public class DocsTypeFilterDialog extends BubbleDialog {

    /**
     * Callbacks fired after a row click has already redrawn the icons; one method runs per click,
     * and none if no listener is set.
     */
    public interface OnTypeChangeListener {
        void onAllSelected();
        void onCloudSelected();
        void onLocalSelected();
    }

    private View.OnClickListener dismissListener;
    private OnTypeChangeListener typeChangeListener;

    private BubbleLayout bubbleLayout;
    private Context context;
    private LinearLayout allLayout;
    private LinearLayout cloudLayout;
    private LinearLayout localLayout;
    private ImageView allImage;
    private ImageView cloudImage;
    private ImageView localImage;

    private int type = 0;//0全部，1云，2本地

    /**
     * Stores the index and redraws the icons at once; this works right after construction because
     * the constructor binds the views first. Returns this for chaining, e.g. setType(2) marks the
     * local row.
     */
    public DocsTypeFilterDialog setType(int _type) {
        type = _type;
        updateSelection(type);
        return this;
    }
    public DocsTypeFilterDialog(BaseActivity context) {
        super(context);
        calBar(true);
        setTransParentBackground();
        this.context = context;

        bubbleLayout = new BubbleLayout(context);
        bubbleLayout.addView(LayoutInflater.from(context).inflate(R.layout.dialog_docs_type_filter, null));

        // Pointer length and width are converted from 12dp so they scale with screen density; the
        // padding value is passed without conversion.
        bubbleLayout.setLookLength(DensityUtil.dip2px(context, 12));
        bubbleLayout.setLookWidth(DensityUtil.dip2px(context, 12));
        bubbleLayout.setmBubblePadding(5);

        addContentView(bubbleLayout);

        // Must come after the layout is added to bubbleLayout, since bindViews looks up the rows
        // under it.
        bindViews(bubbleLayout);
        // Releasing a touch above the filter board dismisses the dialog
        bubbleLayout.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // The board's top is read again on every event and compared with the touch y that
                // Android reports relative to bubbleLayout.
                int postionY = bubbleLayout.findViewById(R.id.dialog_docs_type_filter_board).getTop();
                int actionY = (int) event.getY();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        if(actionY < postionY){
                            if(dismissListener != null){
                                dismissListener.onClick(v);
                            }
                            dismiss();
                        }
                        break;
                }
                // Returning true consumes every touch, so only ACTION_UP has any effect and all
                // other actions are ignored.
                return true;
            }
        });
        // Draws the initial state from type 0, so the all row starts checked.
        updateSelection(type);
    }

    private void bindViews(View root){
        allLayout = (LinearLayout)root.findViewById(R.id.daokehd_docs_type_filter_all);
        cloudLayout = (LinearLayout)root.findViewById(R.id.daokehd_docs_type_filter_cloud);
        localLayout = (LinearLayout)root.findViewById(R.id.daokehd_docs_type_filter_local);

        allImage = (ImageView)root.findViewById(R.id.daokehd_docs_type_filter_all_img);
        cloudImage = (ImageView)root.findViewById(R.id.daokehd_docs_type_filter_cloud_img);
        localImage = (ImageView)root.findViewById(R.id.daokehd_docs_type_filter_local_img);

        allLayout.setOnClickListener(v->{
           updateSelection(0);
           if(typeChangeListener != null){
               typeChangeListener.onAllSelected();
           }
        });

        cloudLayout.setOnClickListener(v->{
            updateSelection(1);
            if(typeChangeListener != null){
                typeChangeListener.onCloudSelected();
            }
        });

        localLayout.setOnClickListener(v->{
            updateSelection(2);
            if(typeChangeListener != null){
                typeChangeListener.onLocalSelected();
            }
        });
    }

    /**
     * Resets all three icons to white first, so at most one is checked; an index outside 0..2
     * leaves all three white.
     */
    private void updateSelection(int index){
        allImage.setImageResource(R.mipmap.icon_circle_white);
        cloudImage.setImageResource(R.mipmap.icon_circle_white);
        localImage.setImageResource(R.mipmap.icon_circle_white);
        switch (index){
            case 0:{
                allImage.setImageResource(R.mipmap.icon_reader_check_circle_checked);
                break;
            }
            case 1:{
                cloudImage.setImageResource(R.mipmap.icon_reader_check_circle_checked);
                break;
            }
            case 2:{
                localImage.setImageResource(R.mipmap.icon_reader_check_circle_checked);
                break;
            }
        }
    }

    public void setOnDismissListener(final View.OnClickListener listener){
        this.dismissListener = listener;
    }

    public void setOnTypeChangeListener(OnTypeChangeListener typeChangeListener){
        this.typeChangeListener = typeChangeListener;
    }

    /**
     * After closing, runs the dismiss listener with a null view, so a listener must not rely on
     * its view argument.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        if(dismissListener != null){
            dismissListener.onClick(null);
        }
    }
}

/*
 * Shows a full-width bottom sheet of reader actions (upload, add to group, print image and cancel)
 * over a transparent background. The constructor inflates the layout, looks up the action views in
 * bindViews, and then attaches click handlers. Each action handler forwards its action to the
 * hosting ReaderActivity and closes the sheet. Closing through dismiss notifies the click listener
 * registered with setOnDismissListener, if one is set, while dismissWithoutCallback closes the
 * sheet silently.
 */
package com.bravizo.reader.popup;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.bravizo.doc88lib.BaseActivity;
import com.bravizo.reader.core.ReaderActivity;
import com.doc88reader.R;

public class ReaderMoreMenuPopup extends PopupWindow {
    private Context context;
    private View contentView;

    private View cancelView;
    private View printImageView;
    private View addToGroupView;
    private View uploadView;

    private View.OnClickListener dismissListener;

    private View boardHoverView;
    private View cancelHoverView;

    public ReaderMoreMenuPopup(BaseActivity context){
        this(context,false);
    }

    /**
     * The context is also the host whose reader actions the buttons call, so it must be a
     * ReaderActivity by the time any button is clicked, or the cast in the handlers throws
     * ClassCastException.
     */
    public ReaderMoreMenuPopup(final BaseActivity context, boolean isPdf) {
        super(context);
        this.context = context;

        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        this.contentView = layoutInflater.inflate(R.layout.popup_reader_more_local_menu, null);

        bindViews();

        this.setContentView(contentView);
        this.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        this.setFocusable(true);
        this.setAnimationStyle(R.style.botto_popup_animation_style);

        // Color 0 is fully transparent ARGB, so the area above the board shows through while
        // touches there still reach the popup's content view.
        this.setBackgroundDrawable(new ColorDrawable(0));


        // Treats a touch released above the top edge of the board view as a tap outside the menu:
        // with the board's top at 400 px, lifting a finger at y=120 closes the sheet, and lifting
        // at y=500 does nothing. Returning true consumes every touch on the content view.
        contentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int height = contentView.findViewById(R.id.popup_more_board).getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < height) {
                        // The listener gets the touched view here, and then null from the
                        // overridden dismiss.
                        if(dismissListener != null){
                            dismissListener.onClick(v);
                        }
                        dismiss();
                    }
                }
                return true;
            }
        });

        /* 上传 */
        uploadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ReaderActivity)context).upload();
                dismiss();
            }
        });

        /* 加入文档组 */
        addToGroupView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ReaderActivity)context).addToGroup();
                dismiss();
            }
        });

        printImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ReaderActivity) context).printImage();
                dismiss();
            }
        });

        /* 取消 */
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if(dismissListener != null){
                    dismissListener.onClick(arg0);
                }
                dismiss();
            }
        });
    }

    private void bindViews() {
        uploadView = this.contentView.findViewById(R.id.popup_reader_more_menu_upload);
        addToGroupView = this.contentView.findViewById(R.id.popup_reader_more_menu_add_to_group);
        printImageView = this.contentView.findViewById(R.id.popup_txt_reader_more_menu_print_image);

        cancelView = this.contentView.findViewById(R.id.popup_reader_more_menu_cancel);

        boardHoverView = this.contentView.findViewById(R.id.popup_more_board_main_hover);
        cancelHoverView = this.contentView.findViewById(R.id.popup_reader_more_menu_cancel_hover);
    }


    /**
     * Overloads rather than overrides PopupWindow.setOnDismissListener, because it takes a
     * View.OnClickListener, so the platform dismiss listener is left alone; passing null turns the
     * callback off.
     */
    public void setOnDismissListener(View.OnClickListener dismissListener){
        this.dismissListener = dismissListener;
    }

    /**
     * Calls the base dismiss directly, skipping the override below, so the listener is not
     * invoked.
     */
    public void dismissWithoutCallback(){
        super.dismiss();
    }

    @Override
    public void dismiss() {
        super.dismiss();

        // Runs after the window has closed; the null argument means no view triggered it, so a
        // listener that reads its view argument has to allow for null.
        if(dismissListener != null){
            dismissListener.onClick(null);
        }
    }
}

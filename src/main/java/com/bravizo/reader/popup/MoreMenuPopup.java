/*
 * Builds a full-width menu popup that slides in at the bottom of the screen, with an optional
 * download entry, an optional print-image entry and a cancel entry. The constructor wires the
 * touch and click handling once, and enablePrintImage and disablePrintImage can switch printing on
 * or off later. There are two ways to close it. dismiss() also runs the callback from
 * setDismissCallback with a null view, and dismissWindow() closes without it. The cancel button
 * and the outside tap call the callback with their own view first, so they close through
 * dismissWindow.
 */
package com.bravizo.reader.popup;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.bravizo.doc88lib.BaseActivity;
import com.bravizo.doc88lib.util.ToastUtils;
import com.bravizo.reader.core.ReaderActivity;
import com.doc88reader.R;

public class MoreMenuPopup extends PopupWindow {
    private Context     context;
    private View        contentView;
    private View        downloadButton;
    private View        printImageButton;
    private View        boardHover;
    private View        cancelHoverView;

    private View        cancelButton;
    private View.OnClickListener dismissListener;

    /**
     * Without the flag, the download entry starts hidden.
     */
    public MoreMenuPopup(final BaseActivity activity) {
        this(activity, false);
    }

    public MoreMenuPopup(final BaseActivity activity, boolean canDownload) {
        super(activity);
        context = activity;
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout has no parent here, so its own root becomes the popup content and is the view
        // whose touches are handled below.
        contentView = inflater.inflate(R.layout.popup_reader_more_task_menu, null);

        initViews();

        this.setContentView(contentView);
        this.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        this.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        this.setFocusable(true);
        this.setAnimationStyle(R.style.botto_popup_animation_style);
        this.setBackgroundDrawable(new ColorDrawable(0x00000000));

        // A tap released above the menu board closes the popup
        contentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The board's top edge is read on every event, so the check still holds if the
                // layout changes after the popup is shown.
                int height = contentView.findViewById(R.id.popup_more_board).getTop();
                int y=(int) event.getY();
                // Only the release closes the popup, and only when the finger lifts above the
                // board. A release on the board itself does nothing here.
                if(event.getAction()==MotionEvent.ACTION_UP){
                    if(y<height){
                        if (dismissListener != null) dismissListener.onClick(v);
                        dismissWindow();
                    }
                }
                // Returning true consumes every touch that reaches the root view, including down
                // and move events.
                return true;
            }
        });

        // The download entry only shows a fixed toast and closes through dismiss(), so the dismiss
        // callback then runs with a null view.
        if (canDownload) {
            downloadButton.setVisibility(View.VISIBLE);
            downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ToastUtils.showToast(activity, "服务器无响应，请稍后再试！");
                    dismiss();
                }
            });
        } else {
            downloadButton.setVisibility(View.GONE);
        }

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dismissListener != null) dismissListener.onClick(v);
                dismissWindow();
            }
        });
    }

    /**
     * Must run before the constructor touches any of these buttons. Each one is looked up once in
     * the inflated layout.
     */
    private void initViews() {
        downloadButton = contentView.findViewById(R.id.popup_reader_more_menu_download);
        printImageButton = contentView.findViewById(R.id.popup_txt_reader_more_menu_print_image);
        cancelButton = contentView.findViewById(R.id.popup_reader_more_menu_cancel);
        boardHover = contentView.findViewById(R.id.popup_more_board_main_hover);
        cancelHoverView = contentView.findViewById(R.id.popup_reader_more_menu_cancel_hover);
    }

    /**
     * The listener may receive a null view, because dismiss() calls it with null.
     */
    public void setDismissCallback(View.OnClickListener listener) {
        this.dismissListener = listener;
    }

    public void dismissWindow() {
        super.dismiss();
    }

    @Override
    public void dismiss() {
        super.dismiss();

        if (dismissListener != null) {
            dismissListener.onClick(null);
        }
    }

    /**
     * The click casts the context to ReaderActivity, so this popup must have been built with a
     * ReaderActivity for print to work. It closes through dismiss() after the print call.
     */
    public void enablePrintImage(String bookId) {
        printImageButton.setVisibility(View.VISIBLE);
        printImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ReaderActivity)context).onPrintImage();
                dismiss();
            }
        });
    }

    public void disablePrintImage() {
        printImageButton.setVisibility(View.GONE);
    }
}

/*
 * Bottom-sheet popup for a reader's comment-mode extra menu, built from one layout and tied to its
 * host activity. The constructor inflates the layout, sizes the window full-width, and adds a
 * touch handler that closes the popup when a tap is released above the menu board. showPrintImage
 * and hidePrintImage switch the print entry on and off, and showPrintImage also wires the print
 * and orientation entries to the activity. Every close path ends in dismiss(), which notifies the
 * listener from setDismissListener and reapplies immersive flags when the host is a
 * ReaderActivity.
 */
package com.bravizo.reader.popup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import com.bravizo.doc88lib.BaseActivity;
import com.bravizo.doc88lib.util.CommonUtils;
import com.bravizo.reader.core.ReaderActivity;
import com.doc88reader.R;

public class ReaderCommentMenuPopup extends PopupWindow {
    private View contentView;
    private Context context;
    private View changeDirectionView;
    private View cancelView;
    private View printView;
    private View.OnClickListener clickListener;
    /**
     * Empty placeholder that hidePrintImage shows in the print entry's place.
     */
    private View popup_reader_more_menu_print_holder;

    @SuppressLint("ResourceType")
    public ReaderCommentMenuPopup(final BaseActivity activity, boolean isYouMianMode){
        super(activity);

        this.context = activity;
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        contentView = inflater.inflate(
                R.layout.popup_reader_more_commen_menu, null);
        findViews();
        setContentView(contentView);
        setWidth(LayoutParams.MATCH_PARENT);
        setHeight(LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setAnimationStyle(R.style.botto_popup_animation_style);
        // Alpha is zero, so the window area around the inflated layout stays fully transparent.
        setBackgroundDrawable(new ColorDrawable(0x00000000));
        // A tap released above the menu board closes the popup
        contentView.setOnTouchListener(new OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Compares the touch Y, in content-view coordinates, with the board's top offset
                // within its parent. For example, with the board top at 300, a release at y 120
                // closes the popup and a release at y 400 does not.
                int popView = contentView.findViewById(R.id.popup_more_board)
                        .getTop();
                int y = (int) motionEvent.getY();
                if (motionEvent.getAction() == MotionEvent.ACTION_UP
                        && y < popView) {
                    if (clickListener != null) {
                        // The listener receives the touched view here, then a second call with
                        // null from dismiss().
                        clickListener.onClick(view);
                    }
                    dismiss();
                }

                // Returning true consumes every touch that reaches the content view, including
                // touches below the board.
                return true;
            }
        });

        cancelView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    /**
     * hidePrintImage() hides the print entry and shows its empty holder in its place.
     */
    private void findViews() {
        printView = contentView.findViewById(R.id.popup_reader_more_menu_print);
        popup_reader_more_menu_print_holder = contentView.findViewById(R.id.popup_reader_more_menu_print_holder);
        changeDirectionView = contentView.findViewById(R.id.popup_reader_more_menu_change_screen_direction);
        cancelView = contentView
                .findViewById(R.id.popup_reader_more_menu_cancel);
    }

    public void setDismissListener(View.OnClickListener listener){
        this.clickListener = listener;
    }

    public void showPrintImage(String url){
        printView.setVisibility(View.VISIBLE);
        printView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ReaderActivity) context).printImage();
                dismiss();
            }
        });

        // The orientation entry gets a listener only in this method, so tapping it does nothing
        // until showPrintImage has run. Both entries cast the context to ReaderActivity, so the
        // host must be one.
        changeDirectionView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ReaderActivity) context).changeScreenOrientation();
                dismiss();
            }
        });
    }

    @Override
    public void dismiss() {
        // The window closes first, then the listener runs with a null view, so any listener must
        // accept null. Immersive flags are reapplied last.
        super.dismiss();

        if(clickListener!=null)clickListener.onClick(null);
        if(context instanceof ReaderActivity){
            CommonUtils.applyImmersiveFlags((ReaderActivity)context);
        }
    }

    /**
     * showPrintImage makes the entry visible again but leaves this holder's visibility as it is.
     */
    public void hidePrintImage() {
        printView.setVisibility(View.GONE);
        popup_reader_more_menu_print_holder.setVisibility(View.VISIBLE);
    }
}

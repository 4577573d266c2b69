/*
 * Bottom-sheet popup for the local text reader's extra menu, offering upload, a group entry, print
 * and cancel. The constructor inflates the layout, applies full-width window settings, installs
 * the close-on-tap-above-board handler and wires all four entries. Upload and the group entry call
 * into the host TxtReaderActivity, print shows a toast, and each of them, like cancel, then closes
 * the popup. dismiss() runs the dismiss listener with a null view and reapplies immersive flags
 * when the host is a TxtReaderActivity.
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
import android.widget.Toast;

import com.bravizo.doc88lib.BaseActivity;
import com.bravizo.doc88lib.util.ToastUtils;
import com.bravizo.doc88lib.util.CommonUtils;
import com.bravizo.reader.activity.TxtReaderActivity;
import com.doc88reader.R;

public class TxtLocalMenuPopup extends PopupWindow {
    private View contentView;
    private Context context;
    private View uploadView;
    private View cancelView;
    private View addToGroupView;
    private View printImageView;
    private View.OnClickListener clickListener;

    public TxtLocalMenuPopup(final BaseActivity activity) {
        // Delegates with false as the second argument.
        this(activity,false);
    }

    public TxtLocalMenuPopup(final BaseActivity activity, boolean isYouMianMode){
        super(activity);

        this.context = activity;
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        contentView = inflater.inflate(
                R.layout.popup_txt_reader_more_local_menu, null);
        findViews(contentView);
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
                // 120 closes the popup and a release at y 400 does not.
                int popView = contentView.findViewById(R.id.popup_more_board)
                        .getTop();
                int y = (int) motionEvent.getY();
                if (motionEvent.getAction() == MotionEvent.ACTION_UP
                        && y < popView) {
                    if (clickListener != null) {
                        // The listener gets the touched view here, then null again from dismiss().
                        clickListener.onClick(view);
                    }
                    dismiss();
                }

                // Returning true consumes every touch the content view receives.
                return true;
            }
        });

        uploadView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ((TxtReaderActivity) activity).uploadSource();
                dismiss();
            }
        });

        // This entry opens the reader's groups bar.
        addToGroupView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ((TxtReaderActivity)activity).onTxtThemeChanged();

                dismiss();
            }
        });

        printImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ToastUtils.showToast(activity,"开发人员正在赶工",Toast.LENGTH_SHORT);
                dismiss();
            }
        });

        cancelView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel calls the listener with the cancel view, and dismiss() then calls it
                // again with null.
                if (clickListener != null) {
                    clickListener.onClick(view);
                }
                dismiss();
            }
        });
    }

    /**
     * Looks up entries in the given inflated root. Each id must exist in the layout, since the
     * constructor attaches listeners to all four right after.
     */
    private void findViews(View view) {
        uploadView = view.findViewById(R.id.popup_txt_reader_more_menu_upload);
        addToGroupView = view.findViewById(R.id.popup_txt_reader_more_menu_add_to_group);
        printImageView = view.findViewById(R.id.popup_txt_reader_more_menu_print_image);
        cancelView = view
                .findViewById(R.id.popup_txt_reader_more_menu_cancel);
    }

    public void setDismissListener(View.OnClickListener listener){
        this.clickListener = listener;
    }

    @Override
    public void dismiss() {
        // The window closes first, then the listener runs with a null view. Immersive flags are
        // reapplied only for a TxtReaderActivity host.
        super.dismiss();

        if(clickListener!=null)clickListener.onClick(null);
        if(context instanceof TxtReaderActivity){
            CommonUtils.applyImmersiveFlags((TxtReaderActivity)context);
        }
    }
}

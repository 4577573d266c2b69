/*
 * Popup bubble menu for choosing one of five paper styles; it reports the choice as an index to a
 * registered listener and then closes. The static create() keeps at most one live instance by
 * cancelling the previous one before building a new one. Closing by a style button, by a tap above
 * the menu board or by dismiss() runs the optional dismiss listener, and inside WaitingActivity it
 * also re-applies immersive flags. setOnPaperStyleChangeListener must be called before any style
 * button is tapped.
 */
package com.bravizo.pdfscan.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.bravizo.doc88lib.BaseActivity;
import com.bravizo.doc88lib.diyview.bubble.BubbleDialog;
import com.bravizo.doc88lib.diyview.bubble.BubbleLayout;
import com.bravizo.doc88lib.util.DensityUtil;
import com.bravizo.doc88lib.util.CommonUtils;
import com.bravizo.pdfscan.R;
import com.bravizo.pdfscan.activity.WaitingActivity;
import com.bravizo.pdfscan.application.StoragePaths;

public class PaperStyleDialog extends BubbleDialog {

    /**
     * Last dialog returned by create(), held statically so the next create() can cancel it.
     */
    private static PaperStyleDialog instance;
    public static PaperStyleDialog create(BaseActivity activity){
        if (instance != null) {
            instance.cancel();
        }
        instance = new PaperStyleDialog(activity);
        return instance;
    }

    private PaperStyleDialog(BaseActivity activity) {
        super(activity);
        calBar(true);
        setTransParentBackground();
        // 添加气泡布局
        context = activity;
        bubbleLayout = new BubbleLayout(activity);

        if (StoragePaths.isDaokeVersion){
            // The layout is chosen once, at construction, so changing StoragePaths.isDaokeVersion
            // later only affects dialogs created afterwards.
            bubbleLayout.addView(LayoutInflater.from(activity).inflate(R.layout.dialog_paper_style_settings_menu_daoke, null));
        }else{
            bubbleLayout.addView(LayoutInflater.from(activity).inflate(R.layout.dialog_paper_style_settings_menu, null));
        }
        // Sets the look length and width to 12dp each, converted to pixels for the screen density.
        bubbleLayout.setLookLength(DensityUtil.dip2px(activity, 12.0F));
        bubbleLayout.setLookWidth(DensityUtil.dip2px(activity, 12.0F));
        addContentView(bubbleLayout);
        initViews(bubbleLayout);
        bubbleLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Compares the touch's y inside the bubble layout with the top of
                // dialog_more_board; only a finger lifted above that line closes the menu.
                int top = bubbleLayout.findViewById(R.id.dialog_more_board).getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // 如果触摸位置在指定View的上方则隐藏
                    if (y < top) {
                        // dismiss() also calls dismissListener, with a null view, so a tap above
                        // the board reaches the listener twice, first with this view.
                        if (dismissListener != null) {
                            dismissListener.onClick(v);
                        }
                        dismiss();
                    }
                }
                // Returning true consumes every touch on the bubble layout, including touches that
                // do not close it.
                return true;
            }
        });
    }

    private TextView originButton;
    private TextView grayButton;
    private TextView blackWhiteButton;
    private TextView brightnessButton;
    private TextView sharpenButton;
    private BubbleLayout bubbleLayout;
    private Context context;
    /**
     * Receives the touched view, or null when called from dismiss(), so implementations must
     * accept null.
     */
    private View.OnClickListener dismissListener;

    private void initViews(View view){
        originButton = (TextView) view.findViewById(R.id.dialog_paper_style_origin);
        grayButton = (TextView) view.findViewById(R.id.dialog_paper_style_gray);
        blackWhiteButton = (TextView) view.findViewById(R.id.dialog_paper_style_black_white);
        brightnessButton = (TextView) view.findViewById(R.id.dialog_paper_style_brightness);
        sharpenButton = (TextView) view.findViewById(R.id.dialog_paper_style_sharpen);

        originButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectStyle(0);
            }
        });
        grayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectStyle(1);
            }
        });
        blackWhiteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectStyle(2);
            }
        });
        brightnessButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectStyle(3);
            }
        });
        sharpenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectStyle(4);
            }
        });
    }

    /**
     * Indexes follow the button order: 0 origin, 1 gray, 2 black-white, 3 brightness, 4 sharpen.
     * The listener hears the choice before the dialog closes, and with no listener set this throws
     * NullPointerException.
     */
    private void selectStyle(int style){
        styleChangeListener.onPaperStyleChanged(style);
        this.dismiss();
    }

    public void setDismissListener(View.OnClickListener listener){
        this.dismissListener = listener;
    }

    @Override
    public void dismiss(){
        super.dismiss();
        if (this.dismissListener != null){
            this.dismissListener.onClick(null);
        }
        // Re-applies immersive flags only when the owning activity is a WaitingActivity; other
        // hosts are left as they are.
        if (context instanceof WaitingActivity){
            CommonUtils.applyImmersiveFlags((WaitingActivity) context);
        }
    }

    // 纸张风格改变监听器
    public interface OnPaperStyleChangeListener{
        void onPaperStyleChanged(int style);
    }
    private OnPaperStyleChangeListener styleChangeListener;

    public void setOnPaperStyleChangeListener(OnPaperStyleChangeListener listener){
        styleChangeListener = listener;
    }

}

/*
 * Places a wrap-content dialog window under an anchor view. show() measures the bubble against the
 * screen width and centres it on the anchor's middle, clamped inside the screen. It passes the
 * remaining offset to BubbleLayout so the arrow still points at the anchor. show() reads the
 * anchor, offset, calBar flag and bubble, so these must be set before it is called; without an
 * anchor or bubble the window keeps its default placement.
 */
package com.bravizo.doc88lib.diyview.bubble;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.bravizo.doc88lib.util.ScreenUtils;

/**
 * Dialog that shows a BubbleLayout just below the view that was clicked, with the bubble's arrow
 * pointing at that view's middle. Touching outside the bubble closes it. Without a clicked view
 * the bubble shows in the middle of the screen.
 */
public class BubbleDialog extends Dialog {
    private BubbleLayout bubbleLayout;
    private View clickedView;
    private int offsetY;
    /** Whether the window is placed below the status bar, so its height is taken off. */
    private boolean calBar;

    public BubbleDialog(Context context) {
        super(context);
        // The window feature has to be requested before any content is set, which is why it is
        // done in the constructor.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(true);
    }

    public void calBar(boolean calBar) {
        this.calBar = calBar;
    }

    public void setTransParentBackground() {
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Clearing the dim flag leaves the screen behind the bubble unshaded.
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    public void addContentView(BubbleLayout bubbleLayout) {
        this.bubbleLayout = bubbleLayout;
        setContentView(bubbleLayout);
    }

    public BubbleDialog setClickedView(View clickedView) {
        this.clickedView = clickedView;
        return this;
    }

    public BubbleDialog setOffsetY(int offsetY) {
        this.offsetY = offsetY;
        return this;
    }

    @Override
    public void show() {
        Window window = getWindow();
        window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (clickedView != null && bubbleLayout != null) {
            int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
            // Measuring up front gives the width before the window is laid out. AT_MOST the screen
            // width keeps a wide bubble within the screen.
            bubbleLayout.measure(View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int width = bubbleLayout.getMeasuredWidth();
            int[] location = new int[2];
            clickedView.getLocationOnScreen(location);
            int anchorX = location[0] + clickedView.getWidth() / 2;
            // Clamps the left edge into the screen. With an anchor middle at 50 and a 300px
            // bubble, 50 - 150 = -100 becomes 0 and the arrow sits at 50. With an anchor at 1000
            // on a 1080px screen, 850 is clamped to 780 and the arrow sits at 220.
            int x = Math.max(0, Math.min(anchorX - width / 2, screenWidth - width));
            bubbleLayout.setLookPosition(anchorX - x);
            WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = Gravity.TOP | Gravity.START;
            params.x = x;
            // getLocationOnScreen counts from the very top of the screen. calBar takes off the
            // status bar height when the window's y starts below it.
            params.y = location[1] + clickedView.getHeight() + offsetY
                    - (calBar ? ScreenUtils.getStatusBarSize(getContext()) : 0);
            window.setAttributes(params);
        }
        super.show();
    }
}

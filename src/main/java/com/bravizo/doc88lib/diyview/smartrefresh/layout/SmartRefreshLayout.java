/*
 * Moves the header and the content together through one offset. The header starts one header
 * height above the top, and both views are translated by offset, so the header slides in as the
 * content moves down. A pull is detected in onInterceptTouchEvent when a child has the touch, or
 * in onTouchEvent when none claims the down. On release the layout either starts refreshing,
 * holding at headerHeight and calling the listener, or springs back. finishRefresh clears
 * refreshing and animates back to 0; the header text is reset on the next pull.
 */
package com.bravizo.doc88lib.diyview.smartrefresh.layout;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bravizo.doc88lib.diyview.smartrefresh.layout.api.RefreshLayout;
import com.bravizo.doc88lib.diyview.smartrefresh.layout.listener.OnRefreshListener;

/**
 * Pull to refresh around one content view (a list). When the list is at its top, pulling down
 * moves it and shows a header; letting go past the header's height starts a refresh, which lasts
 * until finishRefresh. A disabled layout does not react to pulls.
 */
public class SmartRefreshLayout extends FrameLayout implements RefreshLayout {
    private final TextView header;
    private final int headerHeight;
    private final int touchSlop;
    private OnRefreshListener refreshListener;
    private boolean pulling;
    private boolean refreshing;
    private float downY;
    private float offset;

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        headerHeight = (int) (60 * getResources().getDisplayMetrics().density);
        header = new TextView(context);
        header.setGravity(Gravity.CENTER);
        header.setTextColor(Color.parseColor("#999999"));
        header.setText("下拉刷新");
        header.setTranslationY(-headerHeight);
        // The header is added first, and content() skips it, so any child added later counts as
        // the content.
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, headerHeight));
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.refreshListener = listener;
    }

    @Override
    public void finishRefresh() {
        refreshing = false;
        moveTo(0, true);
    }

    private View content() {
        // Searches from the last child, so with several children the one added last is pulled.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            if (getChildAt(i) != header) {
                return getChildAt(i);
            }
        }
        return null;
    }

    private boolean canPull() {
        View content = content();
        // canScrollVertically(-1) is false when the list is at its top. refreshing blocks a second
        // pull while a refresh lasts.
        return isEnabled() && !refreshing && content != null && !content.canScrollVertically(-1);
    }

    private void moveTo(float newOffset, boolean animate) {
        // offset changes at once, even when the move is animated, so later checks see the target
        // value.
        offset = newOffset;
        View content = content();
        if (animate) {
            header.animate().translationY(offset - headerHeight).setDuration(200).start();
            if (content != null) {
                content.animate().translationY(offset).setDuration(200).start();
            }
        } else {
            header.setTranslationY(offset - headerHeight);
            if (content != null) {
                content.setTranslationY(offset);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
            pulling = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !pulling) {
            // Only a downward move beyond the slop starts a pull. Once pulling is true, the rest
            // of the gesture is intercepted and the child receives a cancel.
            pulling = ev.getY() - downY > touchSlop && canPull();
        }
        return pulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                // A down reaches here only when no child took it. Returning true only when a pull
                // is possible keeps the move events coming just when they matter.
                return canPull();
            case MotionEvent.ACTION_MOVE:
                if (!pulling) {
                    pulling = ev.getY() - downY > touchSlop && canPull();
                }
                if (pulling) {
                    // The offset is half the finger's travel beyond the slop, e.g. with slop 16 a
                    // 200px drag gives 92. At density 2 the 120px header needs 256px of travel.
                    moveTo(Math.max(0, (ev.getY() - downY - touchSlop) / 2), false);
                    header.setText(offset >= headerHeight ? "释放立即刷新" : "下拉刷新");
                }
                return pulling;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!pulling) {
                    return false;
                }
                pulling = false;
                // The release is judged by the offset from the last move.
                if (offset >= headerHeight) {
                    refreshing = true;
                    header.setText("正在刷新...");
                    // The offset holds at the header height until finishRefresh. The listener is
                    // called after this state is set, so a finishRefresh from inside it returns
                    // the layout to 0.
                    moveTo(headerHeight, true);
                    if (refreshListener != null) {
                        refreshListener.onRefresh(this);
                    }
                } else {
                    moveTo(0, true);
                }
                return true;
            default:
                return super.onTouchEvent(ev);
        }
    }
}

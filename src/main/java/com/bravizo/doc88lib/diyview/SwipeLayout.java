/*
 * Reveals the menu by scrolling the layout's own content. scrollX 0 shows the content, and scrollX
 * equal to the menu's width shows the whole menu. The touch handlers tell apart a plain tap, a
 * horizontal drag that follows the finger, and a tap that closes an open row. settle() ends every
 * path: it animates through the Scroller and computeScroll, updates open, and notifies listeners.
 * onSwipeOpenStart fires when an opening begins; onSwipeOpen and onSwipeClose fire only when open
 * actually changes.
 */
package com.bravizo.doc88lib.diyview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * List row whose first child is the content and whose second child is a menu laid out to the
 * right of it. Swiping left (or clickOpen) slides the content over to show the menu; swiping
 * right, tapping the content or close() hides it again.
 */
public class SwipeLayout extends FrameLayout {
    public interface SwipeListener {
        void onSwipeOpenStart(SwipeLayout layout);

        void onSwipeOpen(SwipeLayout layout);

        void onSwipeClose(SwipeLayout layout);
    }

    private final List<SwipeListener> listeners = new ArrayList<>();
    private final Scroller scroller;
    private final int touchSlop;
    private boolean swipeEnable = true;
    /**
     * Set to the target state when settle starts, not when its animation ends.
     */
    private boolean open;
    private boolean dragging;
    /**
     * True after a down on the content of an open row, until a drag starts or the up closes the
     * row.
     */
    private boolean closeOnUp;
    private float downX;
    private float downY;
    /**
     * downX and downY anchor the slop test for the whole gesture; lastX moves with each drag event
     * so scrolling follows the change since the previous event.
     */
    private float lastX;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void addSwipeListener(SwipeListener listener) {
        listeners.add(listener);
    }

    public void setSwipeEnable(boolean swipeEnable) {
        this.swipeEnable = swipeEnable;
    }

    public boolean isOpen() {
        return open;
    }

    /**
     * Shows the menu, sliding when smooth is true and at once otherwise.
     */
    public void clickOpen(boolean smooth) {
        // Before the first measure the menu width is also 0, so a call made that early does
        // nothing.
        if (menuWidth() == 0) {
            return;
        }
        if (!open) {
            // Listeners are iterated over a copy, so a listener can add listeners from inside its
            // callback.
            for (SwipeListener listener : new ArrayList<>(listeners)) {
                listener.onSwipeOpenStart(this);
            }
        }
        settle(true, smooth);
    }

    public void close() {
        settle(false, true);
    }

    private int menuWidth() {
        return getChildCount() < 2 ? 0 : getChildAt(1).getMeasuredWidth();
    }

    private void settle(boolean toOpen, boolean smooth) {
        int target = toOpen ? menuWidth() : 0;
        // Aborting stops any running slide so it cannot fight the new target. startScroll begins
        // at the current scrollX, so the 200ms slide covers only the remaining distance, e.g. from
        // 120 to a 300px menu it scrolls by 180.
        scroller.abortAnimation();
        if (smooth) {
            scroller.startScroll(getScrollX(), 0, target - getScrollX(), 0, 200);
            postInvalidateOnAnimation();
        } else {
            scrollTo(target, 0);
        }
        // open changes at once, before a smooth slide ends, so isOpen reports the target state.
        boolean changed = open != toOpen;
        open = toOpen;
        if (changed) {
            for (SwipeListener listener : new ArrayList<>(listeners)) {
                if (toOpen) {
                    listener.onSwipeOpen(this);
                } else {
                    listener.onSwipeClose(this);
                }
            }
        }
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), 0);
            postInvalidateOnAnimation();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (getChildCount() > 1) {
            View menu = getChildAt(1);
            // The menu is measured again without a width limit, against its own layout width, so
            // WRAP_CONTENT takes its natural width. Its height is set exactly to the row's
            // measured height.
            int widthSpec = getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    0, menu.getLayoutParams().width);
            menu.measure(widthSpec, MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        if (getChildCount() > 0) {
            getChildAt(0).layout(0, 0, width, height);
        }
        if (getChildCount() > 1) {
            View menu = getChildAt(1);
            // The menu sits just past the row's right edge and stays off screen until the row
            // scrolls.
            menu.layout(width, 0, width + menu.getMeasuredWidth(), height);
        }
        // An open row that is not animating is scrolled back to the full menu width after each
        // layout pass, which follows a change in the menu's width.
        if (open && scroller.isFinished()) {
            scrollTo(menuWidth(), 0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = ev.getY();
                dragging = false;
                // a tap on the content of an open row closes it instead of reaching the content
                closeOnUp = open && downX < getWidth() - getScrollX();
                // Returning true takes the whole gesture from the content. getWidth() -
                // getScrollX() is the content's visible right edge: in a 1000px row scrolled by
                // 300, a down at x 650 is on the content and one at x 750 is on the menu.
                return closeOnUp;
            case MotionEvent.ACTION_MOVE:
                return startDragIfSwiping(ev);
            default:
                return dragging;
        }
    }

    private boolean startDragIfSwiping(MotionEvent ev) {
        if (!dragging && swipeEnable && menuWidth() > 0) {
            float dx = ev.getX() - downX;
            float dy = ev.getY() - downY;
            // Horizontal travel must exceed both touchSlop and the vertical travel, so vertical
            // list scrolls are left to the parent.
            if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
                dragging = true;
                closeOnUp = false;
                lastX = ev.getX();
                // Once the row owns the gesture, the parent list can no longer intercept it for
                // vertical scrolling.
                getParent().requestDisallowInterceptTouchEvent(true);
                if (!open) {
                    for (SwipeListener listener : new ArrayList<>(listeners)) {
                        listener.onSwipeOpenStart(this);
                    }
                }
            }
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = ev.getY();
                super.onTouchEvent(ev);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && startDragIfSwiping(ev)) {
                    // The row's own View handling received the down, so it gets a cancel copy to
                    // end that press and keep the drag from finishing as a click.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (dragging) {
                    // Scrolls by the finger's change since the last event: a move 20px to the left
                    // raises scrollX by 20. The value is clamped to 0..menuWidth so the content
                    // never passes either end.
                    int x = (int) (getScrollX() + lastX - ev.getX());
                    scrollTo(Math.max(0, Math.min(x, menuWidth())), 0);
                    lastX = ev.getX();
                    return true;
                }
                // While a close-on-up tap is pending, moves are consumed without reaching View's
                // own handling.
                return closeOnUp || super.onTouchEvent(ev);
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    // A row released more than half open snaps open, otherwise it closes: with a
                    // 300px menu, scrollX 160 opens and 150 closes.
                    settle(getScrollX() > menuWidth() / 2, true);
                    return true;
                }
                if (closeOnUp) {
                    closeOnUp = false;
                    close();
                    return true;
                }
                return super.onTouchEvent(ev);
            default:
                return super.onTouchEvent(ev);
        }
    }
}

/*
 * Adds a scroll thumb computed from RecyclerView's vertical scroll range, extent and offset. draw
 * paints it, onInterceptTouchEvent claims a gesture that starts on it, and onTouchEvent maps the
 * finger's y to a scroll position. FastScroller is an inner class so it can read the list's sizes
 * directly. thumbBounds is recomputed on every draw and touch, so the thumb follows ordinary
 * scrolls as well as drags.
 */
package com.bravizo.doc88lib.diyview.fastscroll;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView with a thumb on its right edge that shows where the list is and can be dragged to
 * jump through long lists.
 */
public class FastScrollRecyclerView extends RecyclerView {
    private final FastScroller fastScroller;
    private boolean draggingThumb;

    public FastScrollRecyclerView(Context context) {
        this(context, null);
    }

    public FastScrollRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        fastScroller = new FastScroller();
    }

    public FastScroller getFastScroller() {
        return fastScroller;
    }

    @Override
    public void draw(Canvas canvas) {
        // Drawing after super.draw puts the thumb over the items and any item decorations.
        super.draw(canvas);
        Rect bounds = fastScroller.thumbBounds();
        if (bounds != null) {
            fastScroller.thumb.setBounds(bounds);
            fastScroller.thumb.draw(canvas);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            Rect bounds = fastScroller.thumbBounds();
            // Decided only on the down event; the flag then holds for the rest of the gesture, so
            // a drag that leaves the thumb keeps scrolling.
            draggingThumb = bounds != null && bounds.contains((int) e.getX(), (int) e.getY());
        }
        // Returning true takes the gesture from the children, so a touch on the thumb never
        // reaches the item under it.
        return draggingThumb || super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (!draggingThumb) {
            return super.onTouchEvent(e);
        }
        if (e.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // The finger's y as a fraction of the view height maps to an absolute offset, and
            // scrollBy moves by the difference from the current offset. For example, with range
            // 5000 and extent 1000, a finger a quarter of the way down targets 1000, so from
            // offset 400 it scrolls by 600.
            int range = computeVerticalScrollRange() - computeVerticalScrollExtent();
            float fraction = Math.max(0f, Math.min(1f, e.getY() / getHeight()));
            scrollBy(0, (int) (fraction * range) - computeVerticalScrollOffset());
        } else if (e.getActionMasked() == MotionEvent.ACTION_UP || e.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            draggingThumb = false;
        }
        // Every event of a thumb drag is consumed, including the down.
        return true;
    }

    /**
     * Holds the thumb drawable and its size in pixels; dp values are converted when they are set.
     */
    public class FastScroller {
        private Drawable thumb;
        private boolean dynamicHeight = true;
        private int thumbWidth;
        private int thumbHeight;

        FastScroller() {
            float density = getResources().getDisplayMetrics().density;
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(Color.parseColor("#99999999"));
            drawable.setCornerRadius(4 * density);
            thumb = drawable;
            thumbWidth = (int) (8 * density);
            thumbHeight = (int) (48 * density);
        }

        public void setThumbDrawable(Drawable thumb) {
            this.thumb = thumb;
            invalidate();
        }

        /**
         * true: the thumb's height shows how much of the list is on screen; false: it keeps the
         * height given to setThumbSize.
         */
        public void setThumbDynamicHeight(boolean dynamicHeight) {
            this.dynamicHeight = dynamicHeight;
            invalidate();
        }

        /**
         * Thumb size in dp.
         */
        public void setThumbSize(int width, int height) {
            float density = getResources().getDisplayMetrics().density;
            thumbWidth = (int) (width * density);
            thumbHeight = (int) (height * density);
            invalidate();
        }

        /** Where the thumb is drawn, or null when the whole list fits on screen. */
        Rect thumbBounds() {
            int range = computeVerticalScrollRange();
            int extent = computeVerticalScrollExtent();
            // range <= extent means the list fits on screen, and height 0 means there has been no
            // layout yet. Returning early here also keeps the divisions below from dividing by
            // zero.
            if (thumb == null || range <= extent || getHeight() == 0) {
                return null;
            }
            // The dynamic height is the visible share of the view, e.g. 1000px showing 1000 of
            // 4000 gives 250px, and it is never less than thumbWidth. top maps the offset across
            // the free track: an offset of 1500 out of 3000 gives (1000 - 250) / 2 = 375.
            int height = dynamicHeight ? Math.max(thumbWidth, getHeight() * extent / range) : thumbHeight;
            int top = (int) ((getHeight() - height) * (computeVerticalScrollOffset() / (float) (range - extent)));
            return new Rect(getWidth() - thumbWidth, top, getWidth(), top + height);
        }
    }
}

/*
 * Keeps three page views stacked in this frame, with the previous and next pages hidden behind the
 * visible current one and a search layer always on top. Taps and flings go through a
 * GestureDetector. A long press switches to a choosing mode, in which onTouchEvent feeds every
 * move to the choose listener until the finger lifts. pageTurning rotates the three references,
 * asks the flip listener for one fresh neighbour, then clears selection and search marks and
 * reports the change. initFlipperViews must run first: until then the listeners and views are
 * null, and pageTurning returns null without doing anything.
 */
package com.bravizo.reader.diyview;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.bravizo.reader.model.ItemGroup;
import com.doc88reader.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Page view of the text reader. It holds the previous, current and next page views its flip
 * listener builds, turns pages on side taps and swipes, and lets the choose listener select text
 * by long press and drag. Marks are drawn by each page's ChooseView and search hits by a
 * TextLineView laid over the pages.
 */
public class ReaderPageView extends FrameLayout {

    public interface OnFlipListener {
        /** offset 1 builds the page before the current one, any other the page after it. */
        View createView(int offset);

        boolean whetherHasPreviousPage();

        boolean whetherHasNextPage();

        boolean currentIsFirstPage();

        boolean currentIsLastPage();

        void doWhenPageChange();

        void onMiddleButtonClick();

        void onPageLeftClick();

        void onPageRightClick();
    }

    public interface OnChooseListener {
        RectF[] onChoose(int startX, int startY, int endX, int endY);

        RectF[] onTxtTouch(float lastX, float lastY);

        void showTipView(RectF[] chooseArea, boolean isLine);
    }

    private OnFlipListener flipListener;
    private OnChooseListener chooseListener;
    private View prevView;
    private View curView;
    private View nextView;
    private TextLineView searchLayer;
    private GestureDetector detector;
    /**
     * True from a long press until the finger lifts or the gesture is cancelled. While it is set,
     * moves extend the selection and flings are ignored.
     */
    private boolean choosing = false;
    /**
     * Anchor of the selection: the long-press point, which stays fixed while the drag end moves.
     */
    private float chooseX;
    private float chooseY;
    /**
     * Last rectangles shown as chosen on the current page. Null or empty means nothing is chosen,
     * which lets a tap turn pages or open menus instead of clearing.
     */
    private RectF[] chosen;

    public ReaderPageView(Context context) {
        this(context, null);
    }

    public ReaderPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        searchLayer = new TextLineView(context);
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true makes onTouchEvent return true for the down event, so this view
                // keeps receiving the rest of the gesture.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                onTap(e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A swipe counts only when it is more horizontal than vertical and no text is
                // being chosen; a null e1 gives no start point, so it is ignored. For example, a
                // swipe from (600,300) to (200,350) has a horizontal distance of 400 against a
                // vertical one of 50, so it turns the page.
                if (flipListener == null || choosing || e1 == null
                        || Math.abs(e2.getX() - e1.getX()) < Math.abs(e2.getY() - e1.getY())) {
                    return false;
                }
                // A leftward swipe has a negative velocityX and acts like a right-side tap
                // (forward); a rightward swipe acts like a left-side tap.
                if (velocityX < 0) {
                    flipListener.onPageRightClick();
                } else {
                    flipListener.onPageLeftClick();
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (chooseListener != null) {
                    choosing = true;
                    chooseX = e.getX();
                    chooseY = e.getY();
                    // The first selection runs from the anchor to itself; later moves in
                    // onTouchEvent widen it.
                    choose(e.getX(), e.getY());
                }
            }
        });
    }

    /**
     * Takes the three page views in next, current, previous order; the current one is shown.
     * fontSize is the body size the pages were drawn with.
     */
    public void initFlipperViews(int fontSize, OnFlipListener flipListener, OnChooseListener chooseListener,
                                 View next, View cur, View prev) {
        this.flipListener = flipListener;
        this.chooseListener = chooseListener;
        nextView = next;
        curView = cur;
        prevView = prev;
        // Children are stacked by index. prev goes in at 0, then next at 0 beneath it, cur on top,
        // and the search layer above all; showCurrent then hides the neighbours.
        addView(prev, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(next, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(cur, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The search layer starts with the pages' font size; drawSearchHighlights may change it
        // later.
        searchLayer.setFontSize(fontSize);
        addView(searchLayer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        showCurrent();
    }

    public String pageTurning(int direction) {
        return pageTurning(direction, 0);
    }

    /**
     * direction 1 turns forward and 0 back. Returns the message to show when there is no page
     * that way, else null once the page has turned. duration is accepted for the animation this
     * view does not play.
     */
    public String pageTurning(int direction, int duration) {
        // Before initFlipperViews there is nothing to turn, so this returns null just as a
        // successful turn does.
        if (flipListener == null || curView == null) {
            return null;
        }
        // Any direction other than 1 takes the back branch, so -1 also turns back.
        if (direction == 1) {
            if (!flipListener.whetherHasNextPage()) {
                return "已经是最后一页了";
            }
            // Forward turn: the old previous page is dropped and the other two move back one slot.
            // createView(0) then builds the new page after the current one, added at index 0 so it
            // stays behind the shown page.
            removeView(prevView);
            prevView = curView;
            curView = nextView;
            nextView = flipListener.createView(0);
            addView(nextView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        } else {
            if (!flipListener.whetherHasPreviousPage()) {
                return "已经是第一页了";
            }
            // The back turn mirrors this: the old next page is dropped, and createView(1) builds
            // the page before the new current one.
            removeView(nextView);
            nextView = curView;
            curView = prevView;
            prevView = flipListener.createView(1);
            addView(prevView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        // showCurrent must run after the references change so the new current page is the one
        // shown.
        showCurrent();
        // Resetting chosen here means the first tap on the new page is not spent clearing a
        // selection left from the old one.
        clearChooseArea();
        clearSearchHighlightArea();
        // The listener hears of the change only after the views and marks are in place.
        flipListener.doWhenPageChange();
        return null;
    }

    private void showCurrent() {
        // Needs all three views set, so it runs only after initFlipperViews has stored them.
        prevView.setVisibility(INVISIBLE);
        nextView.setVisibility(INVISIBLE);
        curView.setVisibility(VISIBLE);
        curView.bringToFront();
        // Raising the search layer after the current page keeps search hits drawn over the page
        // text.
        searchLayer.bringToFront();
    }

    private ChooseView chooseViewOf(View page) {
        // Each page is looked up for a ChooseView with this id; a null page gives null, and the
        // callers then skip drawing.
        return page == null ? null : (ChooseView) page.findViewById(R.id.txt_reader_page_choose);
    }

    /**
     * Unlike the other mark methods, this one takes the page explicitly, so underlines can be set
     * on any of the three pages, not only the shown one.
     */
    public void drawUnderlineArea(RectF[] rects, View page) {
        ChooseView view = chooseViewOf(page);
        if (view != null) {
            view.setUnderlineRects(rects);
        }
    }

    /** Marks the area being read aloud on the current page; an empty rectangle clears it. */
    public void setHighlightAreas(RectF[] rects) {
        ChooseView view = chooseViewOf(curView);
        if (view != null) {
            view.setHighlightRects(rects);
        }
    }

    public void clearHighlightArea() {
        // ChooseView turns null into an empty array, which removes the read-aloud marks.
        setHighlightAreas(null);
    }

    public void clearChooseArea() {
        showChosen(null);
    }

    /** Keeps the chosen area and marks it on the current page. */
    private void showChosen(RectF[] rects) {
        // chosen is updated even when the current page has no ChooseView, so tap handling still
        // sees the selection.
        chosen = rects;
        ChooseView view = chooseViewOf(curView);
        if (view != null) {
            view.setChooseRects(rects);
        }
    }

    public void drawSearchHighlights(List<ItemGroup> groups, String keyword, int fontSize, int fontColor,
                                     int backgroundColor) {
        // Style values are set before the hits, and one invalidate afterwards asks for the redraw.
        searchLayer.setLabel(keyword);
        searchLayer.setFontSize(fontSize);
        searchLayer.setFontColor(fontColor);
        searchLayer.changeBackgroudColor(backgroundColor);
        searchLayer.setLines(groups);
        searchLayer.invalidate();
    }

    public void clearSearchHighlightArea() {
        // An empty list rather than null is passed to clear the hits.
        searchLayer.setLines(new ArrayList<ItemGroup>());
        searchLayer.invalidate();
    }

    private void choose(float x, float y) {
        // Coordinates are truncated to int for the listener, so 120.7 becomes 120. The returned
        // rectangles replace the whole selection.
        showChosen(chooseListener.onChoose((int) chooseX, (int) chooseY, (int) x, (int) y));
    }

    /**
     * A tap is resolved in a fixed order: a line of text under the finger wins, then an existing
     * selection is cleared, and only then does the tap position turn pages or open the menus.
     */
    private void onTap(float x, float y) {
        if (chooseListener != null) {
            RectF[] line = chooseListener.onTxtTouch(x, y);
            if (line != null && line.length > 0) {
                showChosen(line);
                // true tells the tip that the area came from a one-tap line; the drag path passes
                // false.
                chooseListener.showTipView(line, true);
                return;
            }
        }
        if (chosen != null && chosen.length > 0) {
            clearChooseArea();
            return;
        }
        // Without a flip listener, a tap that found no text and no selection does nothing. On a
        // 900-pixel-wide view, x below 300 turns back, x above 600 turns forward, and 300 to 600
        // opens the menus.
        if (flipListener == null) {
            return;
        }
        // The page is split in thirds: the left third turns back, the right third forward and
        // the middle opens the menus.
        if (x < getWidth() / 3f) {
            flipListener.onPageLeftClick();
        } else if (x > getWidth() * 2 / 3f) {
            flipListener.onPageRightClick();
        } else {
            flipListener.onMiddleButtonClick();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While choosing, moves are handled here and never reach the detector, so a drag cannot
        // also become a fling or a tap.
        if (choosing) {
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                choose(event.getX(), event.getY());
                return true;
            }
            // Lifting or a cancel ends choosing and opens the tip for the dragged area. When the
            // drag found no text, no tip is shown.
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                choosing = false;
                if (chosen != null && chosen.length > 0) {
                    chooseListener.showTipView(chosen, false);
                }
                return true;
            }
        }
        // Outside choosing, including the down event of every gesture, the detector decides.
        return detector.onTouchEvent(event);
    }
}

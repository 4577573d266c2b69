/*
 * A staggered grid that reports no scrolling in either direction while scrolling is off, so
 * RecyclerView ignores drags and flings; turning it back on restores the grid's own answer.
 */
package com.bravizo.pdfscan.layoutmanager;

import androidx.recyclerview.widget.StaggeredGridLayoutManager;

/**
 * Grid layout manager whose scrolling can be switched off, for example while a page is edited.
 */
public class ScrollableLayoutManager extends StaggeredGridLayoutManager {
    private boolean scrollEnabled = true;

    public ScrollableLayoutManager(int spanCount, int orientation) {
        super(spanCount, orientation);
    }

    public void setScrollEnabled(boolean scrollEnabled) {
        this.scrollEnabled = scrollEnabled;
    }

    @Override
    public boolean canScrollVertically() {
        // The super call keeps the orientation rule, so a vertical grid never scrolls sideways.
        return scrollEnabled && super.canScrollVertically();
    }

    @Override
    public boolean canScrollHorizontally() {
        return scrollEnabled && super.canScrollHorizontally();
    }
}

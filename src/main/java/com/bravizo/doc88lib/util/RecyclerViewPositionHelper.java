/*
 * Wraps one RecyclerView and scans its attached children from either end, testing each against the
 * list's padded bounds.
 */
package com.bravizo.doc88lib.util;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Adapter positions of the first and last items that show at least partly on screen, whatever
 * layout manager the list uses.
 */
public class RecyclerViewPositionHelper {
    private final RecyclerView recyclerView;

    private RecyclerViewPositionHelper(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public static RecyclerViewPositionHelper createHelper(RecyclerView recyclerView) {
        return new RecyclerViewPositionHelper(recyclerView);
    }

    public int findFirstVisibleItemPosition() {
        // Only attached children are examined, in child order, and the first one that overlaps the
        // padded area decides the result.
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            if (isVisible(child)) {
                return recyclerView.getChildAdapterPosition(child);
            }
        }
        // Returns NO_POSITION (-1) when the list has no children or none of them overlaps the
        // visible area.
        return RecyclerView.NO_POSITION;
    }

    public int findLastVisibleItemPosition() {
        for (int i = recyclerView.getChildCount() - 1; i >= 0; i--) {
            View child = recyclerView.getChildAt(i);
            if (isVisible(child)) {
                return recyclerView.getChildAdapterPosition(child);
            }
        }
        return RecyclerView.NO_POSITION;
    }

    private boolean isVisible(View child) {
        // Comparisons are strict, so an edge that merely touches the padding counts as hidden:
        // with paddingTop 10, a child whose bottom is 10 is hidden and one whose bottom is 11 is
        // visible.
        return child.getBottom() > recyclerView.getPaddingTop()
                && child.getTop() < recyclerView.getHeight() - recyclerView.getPaddingBottom()
                && child.getRight() > recyclerView.getPaddingLeft()
                && child.getLeft() < recyclerView.getWidth() - recyclerView.getPaddingRight();
    }
}

/*
 * Attaches a PagerSnapHelper and, each time scrolling goes idle, looks up the snapped child to
 * update pageIndex, telling the listener only when it changed. setUpRecycleView must be called
 * before scrollToPosition or updateLayoutManger, which use the stored RecyclerView.
 * scrollToPosition sets the index and notifies at once, without waiting for a scroll.
 */
package com.bravizo.pdfscan.layoutmanager;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Turns a RecyclerView into a pager: a fling stops on one whole item, and the listener hears
 * the 0-based index of the item that settled.
 */
public class PageScrollHelper {

    public interface onPageChangeListener {
        void onPageChange(int index);
    }

    private RecyclerView recyclerView;
    private onPageChangeListener listener;
    private final PagerSnapHelper snapHelper = new PagerSnapHelper();
    private int pageIndex = 0;

    public void setUpRecycleView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // attachToRecyclerView throws when the view already has a different fling listener, so the
        // helper is set up once per view.
        snapHelper.attachToRecyclerView(recyclerView);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView rv, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    updatePageIndex();
                }
            }
        });
    }

    public void setOnPageChangeListener(onPageChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Reads the page from the layout manager the view has now; called after it is switched.
     */
    public void updateLayoutManger() {
        updatePageIndex();
    }

    public void scrollToPosition(int position) {
        // Negative positions clamp to 0; positions past the end are passed on unchanged.
        if (position < 0) {
            position = 0;
        }
        recyclerView.scrollToPosition(position);
        pageIndex = position;
        if (listener != null) {
            // This notifies even when the index is the same as before.
            listener.onPageChange(position);
        }
    }

    public int getPageIndex() {
        return pageIndex;
    }

    private void updatePageIndex() {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        // With no layout manager, or no child in view, the index stays as it was.
        View snapView = layoutManager == null ? null : snapHelper.findSnapView(layoutManager);
        if (snapView == null) {
            return;
        }
        int index = layoutManager.getPosition(snapView);
        // Only a change is reported, so settling back on the same page calls no listener.
        if (index != pageIndex) {
            pageIndex = index;
            if (listener != null) {
                listener.onPageChange(index);
            }
        }
    }
}

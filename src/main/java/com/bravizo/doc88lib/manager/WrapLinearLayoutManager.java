/*
 * Adds no behaviour to LinearLayoutManager; the one constructor hands context, orientation and the
 * reverse-layout flag straight to the parent.
 */
package com.bravizo.doc88lib.manager;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * LinearLayoutManager that the document lists share.
 */
public class WrapLinearLayoutManager extends LinearLayoutManager {
    public WrapLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }
}

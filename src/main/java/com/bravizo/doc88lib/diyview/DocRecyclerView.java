/*
 * Adds nothing to RecyclerView beyond the two constructors, so it behaves exactly like the
 * platform class under its own type name.
 */
package com.bravizo.doc88lib.diyview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView of the document lists (cloud, downloads, uploads).
 */
public class DocRecyclerView extends RecyclerView {
    public DocRecyclerView(Context context) {
        super(context);
    }

    public DocRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

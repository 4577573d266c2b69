/*
 * Lets a ListView inside a scrolling parent report the full height of its rows.
 */
package com.bravizo.doc88lib.diyview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListView of a book list's documents. Inside a scrolling parent (which measures it without a
 * height limit) it takes the height of all its rows, so the parent scrolls the whole page.
 */
public class DocListView extends ListView {
    public DocListView(Context context) {
        super(context);
    }

    public DocListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            // A measure spec keeps its size in the low 30 bits, so MAX_VALUE >> 2 is the largest
            // size that fits. AT_MOST with that size makes ListView measure all rows, where
            // UNSPECIFIED gives one row's height. A parent that gives a real height is left alone.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}

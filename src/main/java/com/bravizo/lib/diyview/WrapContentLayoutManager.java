/*
 * A layout manager whose only override gives children default params that wrap content in both
 * width and height.
 */
package com.bravizo.lib.diyview;

import androidx.recyclerview.widget.RecyclerView;

public class WrapContentLayoutManager extends RecyclerView.LayoutManager {
    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT);
    }

}

/*
 * Lays its children out in wrapping rows from left to right, starting a new row when the next
 * child and its horizontal margins would pass the view's measured width. onMeasure computes one
 * rectangle per child into children and sizes the view from that content; onLayout places child i
 * at rectangle i, so it depends on the preceding onMeasure having seen the same children. onLayout
 * does not call super, so child positions come only from this list.
 */
package com.bravizo.lib.diyview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class FlowRecyclerView extends androidx.recyclerview.widget.RecyclerView {

    public FlowRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private List<int[]> children = new ArrayList<>();

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super.onMeasure runs first so that getMeasuredWidth() below gives the width at which
        // rows wrap.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measureChildren(widthMeasureSpec, heightMeasureSpec);

        children.clear();
        int childCount = getChildCount();
        int width = 0;//计算内容总宽度
        int height = 0;//计算内容总高度
        int right = 0;//右边界
        int top = 0;//上边界
        int rowHeight = 0;//当前行高度

        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            LayoutParams layoutParams = (LayoutParams) child.getLayoutParams();
            //需要换行
            if (right + layoutParams.leftMargin + child.getMeasuredWidth() + layoutParams.rightMargin > getMeasuredWidth()) {
                //换行后重新计算右边界 上边界
                right = 0;
                top += rowHeight;
                rowHeight = 0;

            }
            //item排列位置
            children.add(new int[]{right + layoutParams.leftMargin, top + layoutParams.topMargin, right + layoutParams.leftMargin + child.getMeasuredWidth(), top + layoutParams.topMargin + child.getMeasuredHeight()});

            right += layoutParams.leftMargin + child.getMeasuredWidth() + layoutParams.rightMargin;
            rowHeight = Math.max(rowHeight, layoutParams.topMargin + child.getMeasuredHeight() + layoutParams.bottomMargin);

            if (right > width) {
                width = right;
            }
        }
        height = top + rowHeight;

        int widthSize;
        int heightSize;
        int wmode = MeasureSpec.getMode(widthMeasureSpec);

        // EXACTLY uses the spec size, and any other mode uses the computed content size.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            heightSize = MeasureSpec.getSize(heightMeasureSpec);
        } else {
            heightSize = height;
        }
        if (wmode == MeasureSpec.EXACTLY) {
            widthSize = MeasureSpec.getSize(widthMeasureSpec);
        } else {
            widthSize = width;
        }

        setMeasuredDimension(widthSize, heightSize);
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            int[] postion = children.get(i);
            child.layout(postion[0], postion[1], postion[2], postion[3]);
        }
    }
}

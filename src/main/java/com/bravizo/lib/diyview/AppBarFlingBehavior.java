/*
 * Adjusts an AppBarLayout's nested fling using the direction of the most recent nested pre-scroll,
 * which onNestedPreScroll records in isPositive and onNestedFling reads. A fling whose sign
 * disagrees with that direction has its vertical velocity negated before it reaches the
 * superclass. A negative-velocity fling from a RecyclerView is reported as consumed when the
 * list's first attached child is past adapter position 3.
 */
package com.bravizo.lib.diyview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;

public class AppBarFlingBehavior extends AppBarLayout.Behavior {
    private static final int TOP_CHILD_FLING_THRESHOLD = 3;
    private boolean isPositive;

    public AppBarFlingBehavior() {
        super();
    }

    public AppBarFlingBehavior(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public boolean onNestedFling(
            CoordinatorLayout coordinatorLayout,
            AppBarLayout child,
            View target,
            float velocityX,
            float velocityY,
            boolean consumed) {
        // flip the fling velocity when it disagrees with the last scroll direction
        if (velocityY>0 && !isPositive || velocityY < 0 && isPositive) {
            velocityY = velocityY * -1f;
        }
        if(target instanceof RecyclerView && velocityY < 0) {
            final RecyclerView recyclerView = (RecyclerView)target;
            final View firstChild = recyclerView.getChildAt(0);
            final int childAdapterPosition = recyclerView.getChildAdapterPosition(firstChild);
            // For example, a first attached child at adapter position 5 gives consumed true, while
            // one at position 2 gives false.
            consumed = childAdapterPosition > TOP_CHILD_FLING_THRESHOLD;
        }
        return super.onNestedFling(coordinatorLayout, child, target, velocityX, velocityY, consumed);
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target, int dx, int dy, int[] consumed) {
        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed);
        isPositive = dy > 0;
    }

}

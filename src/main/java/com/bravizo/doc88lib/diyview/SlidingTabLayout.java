/*
 * Builds one equal-width text tab per adapter page and keeps the tabs in step with the ViewPager.
 * Taps call setCurrentItem. The pager's page-selected callback calls selectTab, which recolours
 * the tabs and redraws the indicator under the tab at currentTab. Tabs are built once from the
 * adapter in setViewPager, so the pager needs its adapter before that call.
 */
package com.bravizo.doc88lib.diyview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Row of tabs, one per page of a ViewPager and titled by the adapter's page titles. Tapping a tab
 * shows its page; the tab of the page shown is coloured and underlined.
 */
public class SlidingTabLayout extends LinearLayout {
    private static final int SELECTED_COLOR = Color.parseColor("#2C7CF6");
    private static final int NORMAL_COLOR = Color.parseColor("#333333");
    private final Paint indicatorPaint = new Paint();
    private final int indicatorHeight;
    private ViewPager viewPager;
    private int currentTab;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // LinearLayout skips onDraw by default; without this line the indicator would never be
        // drawn.
        setWillNotDraw(false);
        indicatorHeight = (int) (2 * getResources().getDisplayMetrics().density);
        indicatorPaint.setColor(SELECTED_COLOR);
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        removeAllViews();
        PagerAdapter adapter = viewPager.getAdapter();
        // With no adapter the count is 0 and no tabs are built, but the listener is still added
        // and selectTab still runs.
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    SlidingTabLayout.this.viewPager.setCurrentItem(position);
                }
            });
            // Width 0 with weight 1 splits the row evenly, e.g. three tabs in 900px get 300px
            // each.
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        // Sets the initial state, because onPageSelected does not fire for the page that is
        // already shown.
        selectTab(viewPager.getCurrentItem());
    }

    public int getCurrentTab() {
        return currentTab;
    }

    /**
     * Every child is cast to TextView, so only setViewPager may add children.
     */
    private void selectTab(int position) {
        currentTab = position;
        for (int i = 0; i < getChildCount(); i++) {
            ((TextView) getChildAt(i)).setTextColor(i == position ? SELECTED_COLOR : NORMAL_COLOR);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // getChildAt returns null for a position with no tab, e.g. when there are no tabs, and
        // then no indicator is drawn.
        View tab = getChildAt(currentTab);
        if (tab != null) {
            // The indicator spans the tab's left to right edges in the bottom 2dp. Those edges are
            // only known after layout.
            canvas.drawRect(tab.getLeft(), getHeight() - indicatorHeight, tab.getRight(), getHeight(), indicatorPaint);
        }
    }
}

/*
 * Styles a given TextView as a count badge whose size scales with screen density. create() only
 * captures the Context and attach() does all the work, so one instance can style many views.
 */
package com.bravizo.doc88lib.diyview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Turns a TextView into a small round red badge for a count, e.g. the number of pages taken.
 */
public class CountBadge {
    private final Context context;

    private CountBadge(Context context) {
        this.context = context;
    }

    public static CountBadge create(Context context) {
        return new CountBadge(context);
    }

    public void attach(TextView view) {
        float density = context.getResources().getDisplayMetrics().density;
        // 18dp in pixels, e.g. 36 at density 2. Min width and height are both this size, so a
        // radius of half of it makes a short count a circle and a longer one a pill.
        int size = (int) (18 * density);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.parseColor("#F32E2E"));
        background.setCornerRadius(size / 2f);
        view.setBackground(background);
        view.setTextColor(Color.WHITE);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        view.setGravity(Gravity.CENTER);
        view.setMinWidth(size);
        view.setMinHeight(size);
        view.setPadding((int) (5 * density), 0, (int) (5 * density), 0);
    }
}

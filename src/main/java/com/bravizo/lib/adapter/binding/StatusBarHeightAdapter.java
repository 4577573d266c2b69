/*
 * Static binding helper: when need is true, it sets the view's layout height to the status bar
 * height from ScreenUtils; when false, the view is left untouched.
 */
package com.bravizo.lib.adapter.binding;

import android.view.View;
import android.view.ViewGroup;

import com.bravizo.doc88lib.util.ScreenUtils;

public class StatusBarHeightAdapter {

    public static void setStatusBarHeight(View view, boolean need) {
        if(need) {
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.height = ScreenUtils.getStatusBarSize(view.getContext());
            view.setLayoutParams(layoutParams);
        }
    }
}

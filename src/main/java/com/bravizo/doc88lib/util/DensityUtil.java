/*
 * Converts dp to pixels by the display's density.
 */
package com.bravizo.doc88lib.util;

import android.content.Context;

public class DensityUtil {
    /**
     * dp转px，四舍五入到整数像素
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds the result: 10dp at density 2.75 gives 27.5 + 0.5, which truncates to
        // 28.
        return (int) (dpValue * scale + 0.5f);
    }
}

/*
 * Reads display facts in pixels from the WindowManager and resources; each method guards the
 * platform API it needs by SDK level and returns a neutral value below that level.
 */
package com.bravizo.doc88lib.util;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.RoundedCorner;
import android.view.WindowManager;

public class ScreenUtils {
    /**
     * 获取屏幕宽度和高度，单位为px
     *
     */
    public static Point getScreenSize(Context context){
        Point outPoint = new Point();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (Build.VERSION.SDK_INT >= 17) {
            // getRealSize includes the system bars, while the older getSize fallback excludes
            // them, so heights differ by API level.
            windowManager.getDefaultDisplay().getRealSize(outPoint);
        } else {
            windowManager.getDefaultDisplay().getSize(outPoint);
        }
        return outPoint;
    }

    /**
     * 状态栏高度，单位为px
     */
    public static int getStatusBarSize(Context context) {
        // Looks up the framework dimension by name; the result is 0 when the system doesn't define
        // it.
        int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resId > 0 ? context.getResources().getDimensionPixelSize(resId) : 0;
    }

    /**
     * 是否为刘海屏：屏幕有显示切口时为true
     */
    public static boolean hasNotchScreen(Context context) {
        if (Build.VERSION.SDK_INT < 29) {
            return false;
        }
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // getCutout is available from API 29 and returns null when the display has no cutout.
        return windowManager.getDefaultDisplay().getCutout() != null;
    }

    /**
     * 屏幕圆角的半径，单位为px；无圆角时为0
     */
    public static int getArcHeight(Context context) {
        if (Build.VERSION.SDK_INT < 31) {
            return 0;
        }
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Only the bottom-left corner's radius is read, and it is returned for the whole screen.
        RoundedCorner corner = windowManager.getDefaultDisplay().getRoundedCorner(RoundedCorner.POSITION_BOTTOM_LEFT);
        return corner != null ? corner.getRadius() : 0;
    }
}

package com.bravizo.pdfscan.utils;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.WindowManager;

public class ScreenUtil {
    /**
     * 获取屏幕宽度和高度，单位为px
     *
     */
    public static Point getScreenSize(Context context){
        Point outPoint = new Point();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (Build.VERSION.SDK_INT >= 17) {
            windowManager.getDefaultDisplay().getRealSize(outPoint);
        } else {
            windowManager.getDefaultDisplay().getSize(outPoint);
        }
        return outPoint;
    }
}

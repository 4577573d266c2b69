/*
 * Helpers for the legacy android.hardware.Camera API: opening a camera by index, matching the
 * preview rotation to the screen orientation, and choosing the preview size whose shape best fits
 * the screen. The methods share no state.
 */
package com.bravizo.doc88lib.util;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.hardware.Camera;

public class CameraUtils {

    public static Camera openCamera(int index){
        try {
            return Camera.open(index);
        }catch (Exception e){
            return null;
        }
    }

    /**
     * 摄像头画面跟随屏幕旋转
     */
    public static void followScreenOrientation(Context context, Camera camera) {
        final int screenOrientation = context.getResources().getConfiguration().orientation;
        if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            camera.setDisplayOrientation(0);
        } else if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
            camera.setDisplayOrientation(90);
        }
    }

    public static Point getBestCameraResolution(Camera.Parameters parameters, Point screenResolution) {
        Camera.Size bestSize = null;
        // ratio is the screen's width over height, while previewRatio below is a size's height
        // over width. A 1080x1920 screen gives 0.5625, and a 1920x1080 size also gives 0.5625, a
        // difference of 0.
        float tmpRadio = 100, ratio = (float)screenResolution.x/screenResolution.y;
        for (Camera.Size s : parameters.getSupportedPreviewSizes()) {
            float previewRatio = (float) s.height / (float) s.width;
            float r = Math.abs(previewRatio - ratio);
            // Strict less-than keeps the first of several equally close sizes.
            if (r < tmpRadio) {
                tmpRadio = r;
                bestSize = s;
            }
        }
        return new Point(bestSize.width, bestSize.height);

    }
}

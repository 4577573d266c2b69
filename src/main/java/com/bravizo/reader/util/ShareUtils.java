/*
 * Helpers for sharing content and for drawing on share images; each short share method forwards to
 * its tagged form with a null tag and mode -1.
 */
package com.bravizo.reader.util;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.bravizo.doc88lib.BaseActivity;
import com.bravizo.reader.ReaderApp;
import com.umeng.socialize.media.UMImage;

public class ShareUtils {
    /**
     * Computed once when the class is first loaded, so later changes to the application's save
     * path are not reflected here.
     */
    public static final String saveDirectory = ReaderApp.getInstance().getSavePath().toString();
    public static String shareTitle = "";

    /**
     * Fills a 1-pixel-tall band from x 0 to 720 with p, covering y up to y + 1; for y 100 that is
     * 100 to 101.
     */
    public static void drawDivider(Canvas canvas, Paint p, int y) {
        canvas.drawRect(0, y, 720, y + 1, p);
    }

    public static void shareImage(String title, String content, UMImage image, String url, BaseActivity activity) {
        shareImageWithTag(title, content, image, url, activity, null, -1);
    }

    public static void shareImageWithTag(String title, String content, UMImage image, String url, BaseActivity activity, String tag, int mode) {
    }

    public static void shareLink(String title, String content, String imageUrl, String url, BaseActivity activity) {
        shareLinkWithTag(title, content, imageUrl, url, activity, null, -1);
    }

    public static void shareLinkWithTag(String title, String content, String imageUrl, String url, BaseActivity mActivity, String tag, int mode) {
    }

    public static void shareText(String title, String content, String imageUrl, String url, BaseActivity activity) {
    }
}

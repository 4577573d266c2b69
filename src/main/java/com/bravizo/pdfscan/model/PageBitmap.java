/*
 * Pairs an Android Bitmap with a path string; the bitmap can be replaced through setBitmap, while
 * the path is fixed at construction.
 */
package com.bravizo.pdfscan.model;

import android.graphics.Bitmap;

public class PageBitmap {
    private Bitmap bitmap;
    private String path;

    public PageBitmap(Bitmap bitmap, String path) {
        this.bitmap = bitmap;
        this.path = path;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public String getPath() {
        return path;
    }
}

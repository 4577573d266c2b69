/*
 * Decodes a picked picture with the scanner's 1024-pixel cap instead of the 2000 used for page
 * images.
 */
package com.bravizo.pdfscan.scancode.common;

import android.graphics.Bitmap;

import com.bravizo.pdfscan.utils.BitmapUtils;

/**
 * Loads a picture small enough to decode a code from it quickly.
 */
public class ImageCompressor {
    /**
     * For example 4000x3000 decodes with a sample size of 4, as 1000x750.
     */
    private static final int MAX_SIDE = 1024;

    /**
     * The picture scaled down by a power of two until its longer side is at most MAX_SIDE; null
     * for a missing path or a file that is no picture.
     */
    public static Bitmap getCompressedBitmap(String path) {
        return BitmapUtils.createBitmapFromFile(path, MAX_SIDE);
    }
}

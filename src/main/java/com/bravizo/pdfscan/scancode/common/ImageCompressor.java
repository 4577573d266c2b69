package com.bravizo.pdfscan.scancode.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bravizo.pdfscan.utils.BitmapUtils;

/**
 * Loads a picture small enough to decode a code from it quickly.
 */
public class ImageCompressor {
    private static final int MAX_SIDE = 1024;

    /**
     * The picture scaled down by a power of two until its longer side is at most MAX_SIDE; null
     * for a missing path or a file that is no picture.
     */
    public static Bitmap getCompressedBitmap(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapUtils.decodeFile(path, options);
        int size = 1;
        while (Math.max(options.outWidth, options.outHeight) / size > MAX_SIDE) {
            size *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = size;
        return BitmapUtils.decodeFile(path, options);
    }
}

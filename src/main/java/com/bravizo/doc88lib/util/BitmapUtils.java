/*
 * Static bitmap helpers for freeing bitmaps, writing one to a file path or to the shared image
 * collection, and scaling one into a new bitmap. No state is shared, and the writers compress at
 * quality 100 and close their streams through try-with-resources.
 */
package com.bravizo.doc88lib.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.SoftReference;

public class BitmapUtils {
    /**
     * Null entries and bitmaps already recycled are skipped, so passing the same bitmap twice is
     * harmless; the varargs array itself must not be null.
     */
    public static void recycleBitmaps(Bitmap... bitmaps) {
        for (Bitmap bitmap : bitmaps) {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    /**
     * Writes the bitmap to path, as PNG when the path ends in ".png" and as JPEG otherwise.
     * Returns the file, or null when the bitmap is gone or writing fails.
     */
    public static File saveBitmap(SoftReference<Bitmap> bitmapRef, String path) {
        // The reference may have been cleared by the garbage collector, which is treated the same
        // as having no bitmap.
        Bitmap bitmap = bitmapRef == null ? null : bitmapRef.get();
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        File file = new File(path);
        // Creates missing parent folders; a path without a parent, such as a bare file name, skips
        // this step.
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        // The check ignores case, so "scan.PNG" is written as PNG; quality 100 has no effect on
        // PNG, which is lossless.
        Bitmap.CompressFormat format = path.toLowerCase().endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return file;
    }

    /**
     * Adds the bitmap to the device's pictures as "name.jpg".
     */
    public static void saveBmp2Gallery(Context context, Bitmap bitmap, String name) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name + ".jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        ContentResolver resolver = context.getContentResolver();
        // insert returns null when the entry can't be created, and nothing is written then.
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            return;
        }
        try (OutputStream out = resolver.openOutputStream(uri)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static Bitmap bitmapZoomByScale(Bitmap bitmap, float scaleWidth, float scaleHeight) {
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        // Passing true smooths the result when scaling; for example, a 200x100 bitmap at 0.5, 0.5
        // becomes 100x50.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}

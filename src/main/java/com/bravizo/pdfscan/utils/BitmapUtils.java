/*
 * Every filter returns a new ARGB_8888 bitmap and leaves its input as it was. The colour filters
 * draw through a ColorMatrix on a Canvas; black and white and sharpen work on a pixel array. The
 * size-capped loaders call decodeFile twice, first for the bounds only and then for the pixels.
 */
package com.bravizo.pdfscan.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Page image helpers of the scanner: loading, rotating, the paper styles (gray, black and white,
 * brightness, sharpen) and saving. recycleBitmaps and saveBitmap are the library's own.
 */
public class BitmapUtils extends com.bravizo.doc88lib.util.BitmapUtils {

    /**
     * Longest side a page image is loaded with, so several pages fit in memory at once.
     */
    private static final int MAX_SIDE = 2000;

    public static Bitmap getBitmap(String path) {
        // Full size, with no cap.
        return decodeFile(path, null);
    }

    /**
     * Decodes the picture file, or gives null when it is missing or no picture.
     */
    public static Bitmap decodeFile(String path, BitmapFactory.Options options) {
        if (path == null) {
            return null;
        }
        // try-with-resources closes the stream on every path; a missing file raises
        // FileNotFoundException, an IOException, and gives null.
        try (InputStream in = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Decodes the file scaled down by a power of two until its longer side is at most MAX_SIDE.
     * For example 4032x3024 loads as 2016x1512.
     */
    public static Bitmap createBitmapFromFile(String path) {
        return createBitmapFromFile(path, MAX_SIDE);
    }

    /**
     * Decodes the file scaled down by a power of two until its longer side is at most maxSide;
     * null for a missing path or a file that is no picture.
     */
    public static Bitmap createBitmapFromFile(String path, int maxSide) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This pass makes no pixels; when the file can't be read, outWidth and outHeight stay at
        // zero or below, so the loop stops at once and the second decode gives null.
        decodeFile(path, options);
        int size = 1;
        // Halves until the longer side fits: with maxSide 2000, 4032 gives 4032 at size 1 and 2016
        // at size 2, both too big, then 1008 at size 4, so 4032x3024 loads as 1008x756.
        while (Math.max(options.outWidth, options.outHeight) / size > maxSide) {
            size *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = size;
        // Asks for a bitmap that can be changed in place.
        options.inMutable = true;
        return decodeFile(path, options);
    }

    /**
     * Thumbnail of at most width x height that keeps the image's ratio.
     */
    public static Bitmap getImageThumbnail(String path, int width, int height) {
        Bitmap bitmap = createBitmapFromFile(path);
        // A failed load, or a size of zero or less, returns the loaded bitmap (or null) unscaled.
        if (bitmap == null || width <= 0 || height <= 0) {
            return bitmap;
        }
        // The smaller ratio fits both bounds: 1008x756 into 200x200 gives about 0.198, about a
        // 200x150 thumbnail. Images smaller than the bounds are enlarged.
        float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)),
                Math.max(1, (int) (bitmap.getHeight() * scale)), true);
    }

    /**
     * Rotates clockwise by degrees; a negative angle turns left.
     */
    public static Bitmap rotateImage(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // filter true smooths the turned pixels; at 90 or 270 degrees the width and height swap.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    private static Bitmap applyColorMatrix(Bitmap bitmap, ColorMatrix colorMatrix) {
        // The result is ARGB_8888 whatever the input's config.
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
        new Canvas(result).drawBitmap(bitmap, 0, 0, paint);
        return result;
    }

    public static Bitmap toGray(Bitmap bitmap) {
        ColorMatrix colorMatrix = new ColorMatrix();
        // Saturation 0 puts each pixel's luminance into all three channels.
        colorMatrix.setSaturation(0);
        return applyColorMatrix(bitmap, colorMatrix);
    }

    /**
     * Adds brightness (-255..255) to each colour channel.
     */
    public static Bitmap toBrightness(Bitmap bitmap, int brightness) {
        // The fifth column adds a constant to R, G and B and leaves alpha; results are clamped to
        // 0..255, so with 50 a channel at 220 becomes 255.
        ColorMatrix colorMatrix = new ColorMatrix(new float[]{
                1, 0, 0, 0, brightness,
                0, 1, 0, 0, brightness,
                0, 0, 1, 0, brightness,
                0, 0, 0, 1, 0});
        return applyColorMatrix(bitmap, colorMatrix);
    }

    /**
     * Pixels whose gray level is above the threshold turn white, the others black. A threshold
     * outside 0..255, such as -1, means the image's mean gray level.
     */
    public static Bitmap toBlackWhite(Bitmap bitmap, int threshold) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] gray = new int[pixels.length];
        // long because the total of all gray values can pass the int range: 2000x2000 white
        // already sums to 1.02 billion.
        long sum = 0;
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            // Weights 0.299, 0.587 and 0.114 in thousandths: white gives 255 and pure red gives
            // 76.
            gray[i] = (((p >> 16) & 0xff) * 299 + ((p >> 8) & 0xff) * 587 + (p & 0xff) * 114) / 1000;
            sum += gray[i];
        }
        if (threshold < 0 || threshold > 255) {
            // An empty bitmap falls back to 127.
            threshold = pixels.length == 0 ? 127 : (int) (sum / pixels.length);
        }
        for (int i = 0; i < pixels.length; i++) {
            // A gray level equal to the threshold turns black; every output pixel is opaque.
            pixels[i] = gray[i] > threshold ? 0xffffffff : 0xff000000;
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Laplacian sharpen: each pixel gets 5 times itself less its four neighbours; the border
     * row and column stay as they were.
     */
    public static Bitmap toSharpen(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // Neighbours are read from the unchanged array, so sharpened pixels never feed into later
        // ones; the clone also keeps the border pixels.
        int[] result = pixels.clone();
        for (int y = 1; y < height - 1; y++) {
            for (int x = 1; x < width - 1; x++) {
                int i = y * width + x;
                int color = 0xff000000;
                // Shifts 0, 8 and 16 are blue, green and red; alpha starts opaque.
                for (int shift = 0; shift <= 16; shift += 8) {
                    int v = 5 * ((pixels[i] >> shift) & 0xff) - ((pixels[i - 1] >> shift) & 0xff)
                            - ((pixels[i + 1] >> shift) & 0xff) - ((pixels[i - width] >> shift) & 0xff)
                            - ((pixels[i + width] >> shift) & 0xff);
                    // Clamped per channel: a 200 with four neighbours of 100 gives 1000 - 400 =
                    // 600, stored as 255.
                    color |= Math.min(255, Math.max(0, v)) << shift;
                }
                result[i] = color;
            }
        }
        return Bitmap.createBitmap(result, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Saves as JPEG at quality 90, making the parent folders. Returns null when writing fails.
     */
    public static File saveCompressBitmap(Bitmap bitmap, String path) {
        File file = new File(path);
        // A bare file name has no parent, so no folders are made.
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // compress returns false when it cannot encode, which gives null just like an I/O
            // error.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return file;
    }
}

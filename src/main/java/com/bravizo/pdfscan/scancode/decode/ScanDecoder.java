/*
 * Holds one MultiFormatReader set in the constructor to try harder and read text as UTF-8; since
 * no format is named, it tries every format it knows. getRawResult copies the bitmap's pixels into
 * an RGB luminance source, decodes the whole picture and tries two binarizers in turn.
 */
package com.bravizo.pdfscan.scancode.decode;

import android.app.Activity;
import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;

/**
 * Reads a QR code or barcode from a picture, such as one picked from the gallery.
 */
public class ScanDecoder {
    private final MultiFormatReader reader = new MultiFormatReader();

    public ScanDecoder(Activity activity) {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        reader.setHints(hints);
    }

    /**
     * The code found in the bitmap, or null when there is none (or no bitmap). The local
     * binarizer is tried first, then the global one, which copes better with soft pictures.
     */
    public Result getRawResult(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // One int per pixel: 1024x768 is 786432 ints, about 3 MB.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        LuminanceSource source = new RGBLuminanceSource(width, height, pixels);
        try {
            return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            // The same reader and source are used again; only the binarizer changes.
            try {
                return reader.decodeWithState(new BinaryBitmap(new GlobalHistogramBinarizer(source)));
            } catch (ReaderException e2) {
                return null;
            }
        } finally {
            // Runs after either attempt and before any value is returned, so no state carries over
            // to the next picture.
            reader.reset();
        }
    }
}

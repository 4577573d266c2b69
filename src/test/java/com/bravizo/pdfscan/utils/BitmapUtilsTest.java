/*
 * Checks BitmapUtils.toBlackWhite on a three-pixel gray strip: passing -1 thresholds at the
 * strip's own mean gray, and passing a number thresholds at that value instead.
 */
package com.bravizo.pdfscan.utils;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapUtilsTest {

    @Test
    public void blackAndWhiteSplitsAtTheMeanGrayUnlessAThresholdIsGiven() {
        // gray levels 40, 100 and 220: their mean is 120
        Bitmap page = Bitmap.createBitmap(3, 1, Bitmap.Config.ARGB_8888);
        page.setPixel(0, 0, Color.rgb(40, 40, 40));
        page.setPixel(1, 0, Color.rgb(100, 100, 100));
        page.setPixel(2, 0, Color.rgb(220, 220, 220));
        Bitmap mean = BitmapUtils.toBlackWhite(page, -1);
        assertEquals(Color.BLACK, mean.getPixel(0, 0));
        assertEquals(Color.BLACK, mean.getPixel(1, 0));
        // Only 220 lies above the mean of 120, so only the last pixel turns white.
        assertEquals(Color.WHITE, mean.getPixel(2, 0));
        // At 60 the pixel of gray 100 crosses to white while 40 stays black, which tells a given
        // threshold apart from the mean.
        Bitmap given = BitmapUtils.toBlackWhite(page, 60);
        assertEquals(Color.BLACK, given.getPixel(0, 0));
        assertEquals(Color.WHITE, given.getPixel(1, 0));
    }
}

/*
 * Checks CropImageView's perspective crop on a page that is red on the left and blue on the right.
 * By default the crop points span the whole image. Cropping to a trapezoid over the blue half must
 * give a straightened image that is blue at its corners and centre.
 */
package com.bravizo.pdfscan.view;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Point;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropImageViewTest {

    @Test
    public void cropStraightensTheChosenCornersAndKeepsOnlyWhatTheyEnclose() {
        // left half red, right half blue
        Bitmap page = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.RED);
        for (int y = 0; y < 100; y++) {
            for (int x = 100; x < 200; x++) {
                page.setPixel(x, y, Color.BLUE);
            }
        }
        CropImageView view = new CropImageView(RuntimeEnvironment.getApplication());
        view.setImageToCrop(page);
        Point[] whole = view.getCropPoints();
        // Point 2 is the bottom-right corner, so it sits at the image's full width and height.
        assertEquals(200, whole[2].x, 0);
        assertEquals(100, whole[2].y, 0);

        // a trapezoid over the blue half: top edge 100 long, bottom edge 80
        view.setCropPoints(new Point[]{new Point(100, 0), new Point(200, 0), new Point(200, 100), new Point(120, 100)});
        // The test expects that changing the array already returned leaves the view's own points
        // untouched.
        whole[0].x = 50;
        assertEquals(100, view.getCropPoints()[0].x, 0);
        Bitmap cropped = view.crop();
        // The width follows the 100-long top edge, not the 80-long bottom edge.
        assertEquals(100, cropped.getWidth());
        assertEquals(101, cropped.getHeight());
        // The probe points sit two pixels in from each corner, so an edge pixel blended from red
        // cannot fail the check.
        for (int[] p : new int[][]{{2, 2}, {97, 2}, {2, 98}, {97, 98}, {50, 50}}) {
            assertEquals(Color.BLUE, cropped.getPixel(p[0], p[1]));
        }
    }
}

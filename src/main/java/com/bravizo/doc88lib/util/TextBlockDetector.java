/*
 * Estimates a content rectangle in a bitmap from pixels that differ from a corner colour. It scans
 * the top quarter forward from its first pixel to set left and top, and the bottom quarter
 * backward from its last pixel to set right and bottom.
 */
package com.bravizo.doc88lib.util;

import android.graphics.Bitmap;
import android.graphics.Rect;

public class TextBlockDetector {

    public static Rect getTextBlockFromBitmap(Bitmap bm) {
        if(bm != null){
            int w = bm.getWidth();
            int h = bm.getHeight();
            // With w=100 and h=10, r is 2, so len is 200 and each band fills all of its entries.
            int len = w*(h/4);
            int[]px0 = new int[len];
            int[]px1 = new int[len];
            int r = h/4;
            // top quarter and bottom quarter of the bitmap
            bm.getPixels(px0, 0, w, 0, 0, w, r);
            bm.getPixels(px1, 0, w, 0, r*3, w, r);
            Rect rect=new Rect();
            // If h is below 4, r and len are 0 and both scans are skipped, leaving an all-zero
            // Rect. A single-coloured band likewise leaves its two fields at 0.
            if(len > 0){
                int c0 = px0[0];
                for(int i=1;i<len;++i){
                    if(c0 != px0[i]){
                        // Converts the flat index to coordinates: with w=100, index 150 gives left
                        // 50 and top 1.
                        rect.left = i%w;
                        rect.top = i/w;
                        break;
                    }
                }
            }
            if(len > 0){
                int c0 = px1[len-1];
                for(int i=len-1;i>=0;--i){
                    if(c0 != px1[i]){
                        rect.right = i%w;
                        // Rows of px1 start at 3r, so with w=100 and h=10, index 120 gives right
                        // 20 and bottom 1+6=7.
                        rect.bottom = i/w + r*3;
                        break;
                    }
                }
            }
            return rect;
        }
        return null;
    }
}

/*
 * Scales an ARGB colour's alpha by cur/tot, so alpha 255 with cur 1 and tot 2 becomes 127; once
 * cur reaches tot the colour is returned unchanged.
 */
package com.bravizo.doc88lib.util;

public class ColorAlphaUtils {
    public static int scaleAlpha(int clr, int cur, int tot){
        int a = (clr&0xff000000)>>>24;
        int c = clr&0x00ffffff;
        if(cur < tot){
            a = (int)(a*(cur*1f/tot));
            c |= a<<24;
            return c;
        }
        return clr;
    }
}

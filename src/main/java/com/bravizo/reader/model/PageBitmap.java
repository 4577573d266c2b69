/*
 * Pairs a bitmap with the index of its page.
 */
package com.bravizo.reader.model;

import android.graphics.Bitmap;

public class PageBitmap
{
    public Bitmap bitmap;
    public int pageIndex;
}

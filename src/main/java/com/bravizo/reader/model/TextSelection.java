/*
 * Plain holder for one selection; its public fields start out null or 0.
 */
package com.bravizo.reader.model;

import android.graphics.RectF;

/**
 * Selected text on a page: its byte range, text and on-page rectangles.
 */
public class TextSelection
{
    public int startIndex;
    public int endIndex;
    public String text;
    public RectF[] rects;
}

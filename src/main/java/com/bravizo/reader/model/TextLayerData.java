/*
 * Groups text, its rectangles, an offset range and a timestamp.
 */
package com.bravizo.reader.model;

import android.graphics.RectF;

public class TextLayerData
{
    public String text;
    public RectF[] rects;
    public int startOffset;
    public int endOffset;
    public long timestamp;
}

/*
 * Groups a list of rectangle arrays with start, end, line and page indexes.
 */
package com.bravizo.reader.model;

import android.graphics.RectF;

import java.util.List;

public class PageRects
{
    public int startIndex;
    public int endIndex;
    public int lineIndex;
    public int pageIndex;
    public List<RectF[]> rectGroups;
}

package com.bravizo.reader.model;

import android.graphics.RectF;

import java.util.List;

/// <summary>
/// 页面文本块。
/// </summary>
public class PageBlock
{
    /// <summary>
    /// 页面文本块矩形。
    /// </summary>
    public RectF[] rects;

    /// <summary>
    /// 文本块对应的文本内容。
    /// </summary>
    public String text;

    /// <summary>
    /// 字符偏移量列表。
    /// </summary>
    public List<Integer> charOffsets;

    /**
     * Line count and page index are set by the code that fills the block.
     */
    public int lineCount;

    public int pageIndex;

}

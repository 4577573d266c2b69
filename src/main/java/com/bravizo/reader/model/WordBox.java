package com.bravizo.reader.model;

import android.graphics.RectF;

/// <summary>
/// 单词坐标信息。
/// 存储单词文本及其在页面上的像素范围。
/// </summary>
public class WordBox
{
    /// <summary>
    /// 单词文本内容。
    /// </summary>
    public String text;

    /// <summary>
    /// 单词在页面上的像素范围。
    /// </summary>
    public RectF bounds;
}

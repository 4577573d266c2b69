/*
 * Mutable selection state: an index range, locked, visible and selected flags, and text.
 */
package com.bravizo.reader.model;

public class ReaderState
{
    /// <summary>
    /// 起始位置
    /// </summary>
    public int startIndex = 0;

    /// <summary>
    /// 终止位置
    /// </summary>
    public int endIndex = 0;

    public boolean locked = false;


    public boolean visible;

    /**
     * Resets every field, but sets visible to true, while a newly constructed instance starts with
     * visible false.
     */
    public void clean()
    {
        startIndex = 0;
        locked = false;
        endIndex = 0;
        selected = false;
        text = null;
        visible = true;
    }

    public ReaderState(int _startIndex, int _endIndex)
    {
        startIndex = _startIndex;
        endIndex = _endIndex;
    }

    public ReaderState() {}

    public boolean selected;

    public String text;
}

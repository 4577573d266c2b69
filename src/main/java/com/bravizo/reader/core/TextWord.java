/*
 * A RectF that also carries a word's text in w, starting empty.
 */
package com.bravizo.reader.core;

import android.graphics.RectF;

/**
 * One word of a page's text with its bounds in page coordinates.
 */
public class TextWord extends RectF {
    public String w;

    public TextWord() {
        super();
        w = "";
    }
}

/*
 * Rectangle carrying a single character, with the bounds held in the fields inherited from RectF.
 */
package com.bravizo.reader.core;

import android.graphics.RectF;

public class TextChar extends RectF {
    public char c;

    public TextChar(float left, float top, float right, float bottom, char c) {
        super(left, top, right, bottom);
        this.c = c;
    }
}

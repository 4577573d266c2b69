/*
 * Sizes compound drawables to the text's line height before attaching them.
 */
package com.bravizo.doc88lib.diyview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * TextView whose icons are drawn at the height of its text, e.g. a format icon before a title.
 */
public class DrawableTextView extends AppCompatTextView {
    public DrawableTextView(Context context) {
        super(context);
    }

    public DrawableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawableIcon(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        // Each non-null drawable gets square bounds of one line height, e.g. 40 by 40 px, whatever
        // its own shape. setCompoundDrawables uses those bounds as given. The height is read at
        // call time, so a later text size change does not resize the icons.
        int size = getLineHeight();
        for (Drawable drawable : new Drawable[]{left, top, right, bottom}) {
            if (drawable != null) {
                drawable.setBounds(0, 0, size, size);
            }
        }
        setCompoundDrawables(left, top, right, bottom);
    }
}

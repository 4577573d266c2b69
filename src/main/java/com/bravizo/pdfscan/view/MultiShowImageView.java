package com.bravizo.pdfscan.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Thumbnail of the last page taken in multi-page mode.
 */
public class MultiShowImageView extends ImageView {

    public MultiShowImageView(Context context) {
        super(context);
    }

    public MultiShowImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultiShowImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}

/*
 * Text view that shows a download's progress as a percent label.
 */
package com.bravizo.reader.diyview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Shows how far a download has come, in percent.
 */
public class DownloadProgressView extends AppCompatTextView {

    public DownloadProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The value is shown as given, so 42 becomes "42%"; nothing clamps it to 0–100.
     */
    public void setCurrent(int percent) {
        setText(percent + "%");
    }
}

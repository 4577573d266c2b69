/*
 * Progress bar that draws a centered label over itself. The label is either a custom string set
 * through setText(String) or a percentage derived from the current progress. setProgress stores
 * the fraction and clears any custom string, while setText(String) sets the string and resets the
 * bar to zero. The view is measured as a square one eighth of the screen's shorter side, and the
 * text size scales with that square.
 */
package com.bravizo.reader.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import com.bravizo.doc88lib.util.ScreenUtils;
import com.doc88reader.R;

public class PercentProgressBar extends ProgressBar {
    Paint mPaint;
    float percent;
    int dimension = 100;
    int threshold = 50;
    int strokeWidth = 2;
    int textSize = 12;
    String text;
    private Bitmap[] bitmaps;
    private int[] markers = new int[]{};
    Context context;

    public PercentProgressBar(Context context) {
        super(context);
        this.context = context;
        initText();
        createBitmaps();
    }

    public PercentProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initText();
        createBitmaps();
    }

    public PercentProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initText();
        createBitmaps();
    }

    @Override
    public synchronized void setProgress(int progress) {
        this.setText(progress);
        super.setProgress(progress);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Set on every draw, replacing the colour chosen in initText.
        mPaint.setColor(ContextCompat.getColor(context, R.color.daoke_color));// 颜色
        mPaint.setAntiAlias(true);
        // The fraction is scaled by 99, so full progress reads 99%: progress 50 of max 100 gives
        // 0.5 * 99 = 49.5, shown as 49%.
        String text = this.text != null ? this.text : (int) (percent * 99 ) + "%";
        Rect bounds = new Rect();
        mPaint.getTextBounds(text, 0, text.length(), bounds);
        // Subtracting the bounds center centers the text on both axes, since the bounds are
        // measured from the baseline with a negative top.
        int x = this.getWidth() / 2 - bounds.centerX();
        int y = this.getHeight() / 2 - bounds.centerY();
        canvas.drawText(text, x, y, mPaint);


    }

    private void initText() {
        this.mPaint = new Paint();
        mPaint.setColor(ContextCompat.getColor(context, R.color.doc88_green));
        // Starting size only; onMeasure replaces it with one fifth of the measured side.
        mPaint.setTextSize(24);
    }

    private void setText(int progress) {
        // Reads getMax at call time, so a later change to max leaves this fraction as it was until
        // the next setProgress.
        this.percent = (float) progress / (float) this.getMax();
        this.text = null;
    }

    public void setText(String str) {
        this.text = str;
        // Calls the superclass directly so that this class's setProgress override does not clear
        // the custom string.
        super.setProgress(0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Point point = ScreenUtils.getScreenSize(context);
        int width = point.x;
        int height = point.y;
        int wh = Math.min(width, height);

        // On a 1080 by 1920 screen the side is 1080 / 8 = 135 pixels, and the text size becomes
        // 135 / 5 = 27.
        this.dimension = wh / 8;
        if (this.mPaint != null) {
            mPaint.setTextSize(dimension / 5f);
        }
        // The measure specs from the parent are ignored.
        setMeasuredDimension(dimension, dimension);
    }

    private void createBitmaps() {
    }



}

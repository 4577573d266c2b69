/*
 * Horizontal progress bar that draws its own rounded track and fill, plus a percentage label built
 * from digit images instead of text. setProgress turns the raw value into an integer percent and a
 * fill fraction. onDraw then paints the track through drawProgressBar and places the label so it
 * ends just behind the fill's right edge. Digit images are decoded and scaled once during
 * construction. When the view is inflated from XML, the fill colour comes from a styled attribute.
 */
package com.bravizo.pdfscan.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.bravizo.pdfscan.R;

public class DigitProgressBar extends ProgressBar {

    Context context;
    String text;
    Paint mPaint;
    private int leftPadding;
    private int rightPadding;
    int percent;
    private float progressFraction;
    /**
     * Label glyphs are scaled to digitHeight pixels tall, and digitSpacing feeds the horizontal
     * step between glyphs.
     */
    int digitHeight = 30, digitSpacing = 2;

    private Bitmap[] digitBitmaps = null;
    /**
     * Order matters here: index n holds the image for digit n, and index 10 holds the percent sign
     * that onDraw draws last.
     */
    private int[] digitResIds = { R.drawable.page_loading_font_w_00000, R.drawable.page_loading_font_w_00001,
            R.drawable.page_loading_font_w_00002, R.drawable.page_loading_font_w_00003,
            R.drawable.page_loading_font_w_00004, R.drawable.page_loading_font_w_00005,
            R.drawable.page_loading_font_w_00006, R.drawable.page_loading_font_w_00007,
            R.drawable.page_loading_font_w_00008, R.drawable.page_loading_font_w_00009,
            R.drawable.page_loading_font_w_percent_sign };

    private int progressColor = Color.BLUE;

    public DigitProgressBar(final Context context) {
        super(context);
        this.context = context;
        init(context, null, -1);
    }

    public DigitProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init(context, attrs, -1);
    }

    public DigitProgressBar(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init(context, attrs, defStyleAttr);
    }

    /**
     * The attribute colour is read before initText so the paint starts with it; without attributes
     * the field default stays. createBitmaps runs last and uses digitHeight, which its field
     * initializer has already set.
     */
    private void init(@NonNull final Context context, @Nullable final AttributeSet attrs, final int defStyleAttr) {
        if (context != null && attrs != null) {
            final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DOC88LinearProgressBar);
            progressColor = a.getColor(R.styleable.DOC88LinearProgressBar_ProgressColor,
                    ContextCompat.getColor(context, R.color.doc88_green));
            a.recycle();
        }
        initText();

        createBitmaps();
    }

    @Override
    public synchronized void setProgress(int progress) {
        // Percent and fraction are recomputed before the base class stores the value, so the
        // invalidate that follows draws the new label.
        setText(progress);
        super.setProgress(progress);
        invalidate();
    }

    private void createBitmaps() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 has no alpha channel and uses half the memory per pixel of ARGB_8888.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        if (digitBitmaps == null) {
            digitBitmaps = new Bitmap[digitResIds.length];
            for (int s = 0; s < digitBitmaps.length; s++) {
                digitBitmaps[s] = BitmapFactory.decodeResource(getContext().getResources(), digitResIds[s], options);

                // Each glyph is rescaled to digitHeight tall with its width kept in proportion, so
                // a 60x90 source becomes 20x30.
                digitBitmaps[s] = Bitmap.createScaledBitmap(digitBitmaps[s],
                        (int) ((float) digitHeight / digitBitmaps[s].getHeight() * digitBitmaps[s].getWidth()),
                        digitHeight, true);
            }
        }
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        drawProgressBar(canvas);
        // Splits percent into decimal digits with leading zeros suppressed: 7 shows one digit, 57
        // shows two and 100 shows three, and the ones digit is always drawn.
        int hundreds = percent / 100;
        int tens = percent / 10 % 10;
        int ones = percent % 10;
        // totalWidth estimates the label's left offset using a fixed step of (digitHeight +
        // digitSpacing) / 2 = 16 per extra digit; for 57 it is (8 + 30) / 2 = 19 plus 16 = 35.
        int totalWidth = (digitSpacing * 4 + digitHeight) / 2;
        if (hundreds > 0) {
            totalWidth += (digitHeight + digitSpacing) / 2;
        }
        if (tens > 0 || hundreds > 0) {
            totalWidth += (digitHeight + digitSpacing) / 2;
        }

        Matrix matrix = new Matrix();
        matrix.reset();
        // The label starts totalWidth + digitHeight to the left of the fill's right edge and is
        // centred vertically; with width 1000, fraction 0.57 and percent 57 it starts at x = 570 -
        // 35 - 30 = 505.
        matrix.postTranslate((getWidth() * progressFraction) - totalWidth - digitHeight,
                (getHeight() - digitHeight) / 2);
        if (hundreds > 0) {
            canvas.drawBitmap(digitBitmaps[hundreds], matrix, null);
            // Every glyph advances the matrix by the same fixed step, whatever the real width of
            // the scaled bitmap.
            matrix.postTranslate((digitHeight + digitSpacing) / 2, 0);
        }
        if (tens > 0 || hundreds > 0) {
            canvas.drawBitmap(digitBitmaps[tens], matrix, null);
            matrix.postTranslate((digitHeight + digitSpacing) / 2, 0);
        }
        canvas.drawBitmap(digitBitmaps[ones], matrix, null);
        matrix.postTranslate((digitHeight + digitSpacing) / 2, 0);
        canvas.drawBitmap(digitBitmaps[10], matrix, null);
    }

    private void drawProgressBar(@NonNull final Canvas canvas) {
        // 灰色背景
        mPaint.setColor(ContextCompat.getColor(context, R.color.doc88_gray_cc));
        // The grey track runs from the left padding to the full view width with 15 px corner
        // radii, so the right padding does not shorten it.
        canvas.drawRoundRect(new RectF(leftPadding, 0, getWidth(), getHeight()), 15, 15, mPaint);
        // 进度
        mPaint.setColor(progressColor);
        // The fill's right edge is (width - rightPadding) * fraction, measured from the view
        // origin rather than from leftPadding.
        canvas.drawRoundRect(new RectF(leftPadding, 0, (getWidth() - rightPadding) * progressFraction, getHeight()), 15,
                15, mPaint);
    }

    private void initText() {
        mPaint = new Paint();
        mPaint.setColor(progressColor);
        mPaint.setTextSize(digitHeight);
        // Padding is read once here during construction, so only padding set by then is used.
        leftPadding = getPaddingLeft();
        rightPadding = getPaddingRight();
    }

    private void setText(int progress) {
        // Integer maths truncates the percent: progress 45 of max 200 gives percent 22 but
        // fraction 0.225.
        percent = progress * 100 / getMax();
        progressFraction = (float) progress / getMax();
        text = String.valueOf(percent) + "%";
    }
}

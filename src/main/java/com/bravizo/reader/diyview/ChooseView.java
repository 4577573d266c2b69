/*
 * Draws three kinds of marks for one page: filled read-aloud boxes, underlines along each
 * rectangle's bottom edge, and filled selection boxes. ReaderPageView finds this view inside a
 * page by id and passes arrays through the three setters. Each setter stores its array and asks
 * for a redraw, so onDraw always paints the latest sets.
 */
package com.bravizo.reader.diyview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.doc88reader.R;

/**
 * Layer over one text page that draws the chosen text, the stored underlines and the read-aloud
 * area, each from the rectangles ReaderPageView hands it.
 */
public class ChooseView extends View {
    /**
     * All three arrays start empty, and the setters turn null into an empty array, so onDraw can
     * loop without null checks. The setters keep arrays as passed, without copying them.
     */
    private RectF[] chooseRects = new RectF[0];
    private RectF[] underlineRects = new RectF[0];
    private RectF[] highlightRects = new RectF[0];
    private Paint choosePaint;
    private Paint underlinePaint;
    private Paint highlightPaint;

    public ChooseView(Context context) {
        this(context, null);
    }

    public ChooseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        choosePaint = new Paint();
        choosePaint.setColor(ContextCompat.getColor(context, R.color.daoke_blue_transparency));
        underlinePaint = new Paint();
        underlinePaint.setColor(ContextCompat.getColor(context, R.color.daoke_color));
        // Stroke width in pixels. Only drawLine uses it; the filled rectangles, drawn with the
        // default fill style, ignore it.
        underlinePaint.setStrokeWidth(3);
        highlightPaint = new Paint();
        highlightPaint.setColor(ContextCompat.getColor(context, R.color.daoke_red_transparency));
    }

    public void setChooseRects(RectF[] rects) {
        chooseRects = rects == null ? new RectF[0] : rects;
        invalidate();
    }

    public void setUnderlineRects(RectF[] rects) {
        underlineRects = rects == null ? new RectF[0] : rects;
        invalidate();
    }

    public void setHighlightRects(RectF[] rects) {
        highlightRects = rects == null ? new RectF[0] : rects;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Paint order sets the stacking: read-aloud boxes first, underlines over them, and the
        // selection last so it stays visible over both.
        for (RectF rect : highlightRects) {
            canvas.drawRect(rect, highlightPaint);
        }
        for (RectF rect : underlineRects) {
            canvas.drawLine(rect.left, rect.bottom, rect.right, rect.bottom, underlinePaint);
        }
        for (RectF rect : chooseRects) {
            canvas.drawRect(rect, choosePaint);
        }
    }
}

/*
 * Draws its own background as one path, a rounded box under a triangle that is lookLength tall and
 * lookWidth wide, and reserves room for it through padding so children sit inside the box. Setters
 * either update the padding or just redraw; BubbleDialog sets lookPosition to aim the arrow. When
 * lookLength or lookWidth is 0, which is the default, no arrow is drawn and the box fills the view
 * from its top.
 */
package com.bravizo.doc88lib.diyview.bubble;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Container drawn as a speech bubble: a rounded white box with an arrow ("look") on its top edge
 * that points up at the view the bubble belongs to. Sizes are in pixels.
 */
public class BubbleLayout extends FrameLayout {
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final float radius;
    private int lookLength;
    private int lookWidth;
    /** x of the arrow tip; negative means the middle of the bubble. */
    private int lookPosition = -1;
    private int bubblePadding;

    public BubbleLayout(Context context) {
        this(context, null);
    }

    public BubbleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // FrameLayout skips onDraw otherwise, and the bubble would not be drawn.
        setWillNotDraw(false);
        radius = 6 * getResources().getDisplayMetrics().density;
        fillPaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.parseColor("#DDDDDD"));
        strokePaint.setStrokeWidth(1);
        updatePadding();
    }

    public void setLookLength(int lookLength) {
        this.lookLength = lookLength;
        updatePadding();
    }

    public void setLookWidth(int lookWidth) {
        this.lookWidth = lookWidth;
        invalidate();
    }

    public void setLookPosition(int lookPosition) {
        this.lookPosition = lookPosition;
        invalidate();
    }

    public void setmBubblePadding(int bubblePadding) {
        this.bubblePadding = bubblePadding;
        updatePadding();
    }

    private void updatePadding() {
        // The top padding adds lookLength so children start below the arrow.
        setPadding(bubblePadding, bubblePadding + lookLength, bubblePadding, bubblePadding);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        float tip = lookPosition < 0 ? width / 2f : lookPosition;
        float half = lookWidth / 2f;
        // Keeps the arrow's base off the rounded corners: in a 200px bubble with a 12px radius and
        // a 20px arrow, the tip stays between 22 and 178.
        tip = Math.max(radius + half, Math.min(tip, width - radius - half));
        path.reset();
        path.addRoundRect(new RectF(0, lookLength, width, getHeight()), radius, radius, Path.Direction.CW);
        if (lookLength > 0 && lookWidth > 0) {
            Path look = new Path();
            // The base reaches 1px into the box so the union joins the two shapes without a gap.
            // The tip is at y 0, the view's top.
            look.moveTo(tip - half, lookLength + 1);
            look.lineTo(tip, 0);
            look.lineTo(tip + half, lookLength + 1);
            look.close();
            // The union makes one outline, so the stroke traces the outer shape without a line
            // across the arrow's base.
            path.op(look, Path.Op.UNION);
        }
        canvas.drawPath(path, fillPaint);
        canvas.drawPath(path, strokePaint);
        // onDraw runs before the children are drawn, so they appear on top of the bubble.
        super.onDraw(canvas);
    }
}

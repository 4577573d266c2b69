/*
 * Clips the image to a rounded rectangle with a 4dp radius and can stroke a border just inside its
 * edge. setBorderWidth is the only state change, and it triggers a redraw.
 */
package com.bravizo.doc88lib.diyview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image with rounded corners (avatars, page and cover thumbnails) and an optional coloured border
 * that marks it, e.g. as selected.
 */
public class FaceImageView extends AppCompatImageView {
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path clipPath = new Path();
    private final RectF rect = new RectF();
    private final float density;
    private int borderWidth;

    public FaceImageView(Context context) {
        this(context, null);
    }

    public FaceImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.parseColor("#2C7CF6"));
    }

    /**
     * @param borderWidth border width in dp; 0 shows no border
     */
    public void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = 4 * density;
        rect.set(0, 0, getWidth(), getHeight());
        clipPath.reset();
        clipPath.addRoundRect(rect, radius, radius, Path.Direction.CW);
        // save and restore limit the clip to the image, so the border drawn afterwards is not
        // clipped by it.
        canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restore();
        if (borderWidth > 0) {
            float stroke = borderWidth * density;
            borderPaint.setStrokeWidth(stroke);
            // A stroke is centred on its path, so insetting by half the stroke keeps all of it
            // inside the view. For example, a 2dp border at density 2 is a 4px stroke inset by
            // 2px. rect is reused, so it is reset at the top of every draw.
            rect.inset(stroke / 2, stroke / 2);
            canvas.drawRoundRect(rect, radius, radius, borderPaint);
        }
    }
}

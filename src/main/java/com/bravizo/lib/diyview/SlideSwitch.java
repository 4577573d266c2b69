/*
 * Draws an on/off switch from two shapes: a rounded track coloured by isOpen and a white thumb
 * whose x position comes from fraction. A tap flips isOpen at once and notifies the listener, then
 * animates fraction toward the new end over 150 ms. setState sets both values with no animation
 * and no listener call, which makes it the way to show a stored value.
 */
package com.bravizo.lib.diyview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * On/off switch: a rounded track with a round thumb that slides to the right (on, coloured track)
 * or left (off, grey track) when tapped. The listener hears about taps; setState does not call
 * it.
 */
public class SlideSwitch extends View {
    public interface SlideListener {
        void open();

        void close();
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private SlideListener slideListener;
    /**
     * Flips the moment a tap lands, so the track colour changes at once while the thumb is still
     * moving.
     */
    private boolean isOpen;
    /** Thumb position, 0 at the left (off) to 1 at the right (on). */
    private float fraction;
    private ValueAnimator animator;

    public SlideSwitch(Context context) {
        this(context, null);
    }

    public SlideSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
            }
        });
    }

    public void setSlideListener(SlideListener slideListener) {
        this.slideListener = slideListener;
    }

    /**
     * Cancels a running slide first so that its updates cannot move the thumb away from the new
     * position.
     */
    public void setState(boolean open) {
        if (animator != null) {
            animator.cancel();
        }
        isOpen = open;
        fraction = open ? 1 : 0;
        invalidate();
    }

    private void toggle() {
        isOpen = !isOpen;
        if (animator != null) {
            animator.cancel();
        }
        // Starts from the current fraction, so a tap during a slide reverses it from where the
        // thumb is.
        animator = ValueAnimator.ofFloat(fraction, isOpen ? 1 : 0).setDuration(150);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                fraction = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
        // Called right after the tap, before the slide has finished.
        if (slideListener != null) {
            if (isOpen) {
                slideListener.open();
            } else {
                slideListener.close();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // Default size is 50 by 28 dp; resolveSize gives way to exact or smaller limits from the
        // parent.
        setMeasuredDimension(resolveSize((int) (50 * density), widthMeasureSpec),
                resolveSize((int) (28 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        float radius = height / 2;
        rect.set(0, 0, width, height);
        paint.setColor(isOpen ? Color.parseColor("#2C7CF6") : Color.parseColor("#CCCCCC"));
        canvas.drawRoundRect(rect, radius, radius, paint);
        // For example, a 150 by 84 view gives a radius of 42, an inset of 7 and a thumb radius of
        // 35, with the thumb centre moving from 42 to 108.
        float inset = height / 12;
        float cx = radius + fraction * (width - 2 * radius);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(cx, radius, radius - inset, paint);
    }
}

/*
 * onDraw gets the framing square from the CameraManager and paints the mask as four rectangles
 * around it. It then either scales the result bitmap into the square or draws the moving line and
 * schedules a redraw of just the square 80 ms later. drawViewfinder returns to scanning, and
 * drawResultBitmap stops the animation. Nothing is drawn until setCameraManager has been called.
 */
package com.bravizo.pdfscan.scancode.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.bravizo.pdfscan.scancode.camera.CameraManager;

/**
 * Darkens the preview outside the camera's framing square and sweeps a line across it while
 * scanning; once a code is found it shows the frame that held it.
 */
public final class ViewfinderView extends View {
    private static final long ANIMATION_DELAY = 80L;
    private static final int MASK_COLOR = 0x60000000;
    private static final int FRAME_COLOR = 0xff3fa9f5;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private CameraManager cameraManager;
    private Bitmap resultBitmap;
    private int laserOffset;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCameraManager(CameraManager cameraManager) {
        this.cameraManager = cameraManager;
    }

    public void drawViewfinder() {
        resultBitmap = null;
        invalidate();
    }

    public void drawResultBitmap(Bitmap barcode) {
        resultBitmap = barcode;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (cameraManager == null) {
            return;
        }
        Rect frame = cameraManager.getFramingRect();
        int width = getWidth();
        int height = getHeight();
        paint.setColor(MASK_COLOR);
        // Top and bottom bands span the full width and the side bands only the square's height, so
        // no area is darkened twice.
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
        canvas.drawRect(0, frame.bottom, width, height, paint);
        if (resultBitmap != null) {
            // The bitmap is scaled to fill the square; no redraw is scheduled, so the line stops.
            canvas.drawBitmap(resultBitmap, null, frame, paint);
            return;
        }
        paint.setColor(FRAME_COLOR);
        // The line moves 8 pixels per frame and wraps at the square's height, so a 675-pixel
        // square takes about 85 frames, roughly 7 seconds. Math.max keeps the modulo off zero.
        laserOffset = (laserOffset + 8) % Math.max(1, frame.height());
        canvas.drawRect(frame.left + 8, frame.top + laserOffset, frame.right - 8, frame.top + laserOffset + 4, paint);
        postInvalidateDelayed(ANIMATION_DELAY, frame.left, frame.top, frame.right, frame.bottom);
    }
}

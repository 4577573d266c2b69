/*
 * Image view that reports itself as opaque, so the view system can skip drawing what lies behind
 * it. After needsHqBroadcast is set, the next layout sends a single UPDATE_PAGE_HQ broadcast.
 */
package com.bravizo.reader.core;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import androidx.appcompat.widget.AppCompatImageView;

class OpaqueImageView extends AppCompatImageView {

    public boolean needsHqBroadcast;

    public OpaqueImageView(Context context) {
        super(context);
        needsHqBroadcast = false;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (needsHqBroadcast) {
            // Reset before sending, so each setting of the flag yields at most one broadcast even
            // when layout runs again.
            needsHqBroadcast = false;
            Intent intent = new Intent();
            intent.setAction("com.bravizo.reader.UPDATE_PAGE_HQ");
            getContext().sendBroadcast(intent);
        }
    }

    @Override
    public boolean isOpaque() {
        return true;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            // Any exception thrown while drawing is dropped here instead of propagating out of the
            // draw pass.
            super.onDraw(canvas);
        } catch (Exception e) {}
    }

    @Override
    public void postInvalidate() {
        super.postInvalidate();
    }

}

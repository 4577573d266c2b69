package com.bravizo.pdfscan.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import org.opencv.core.Point;

/**
 * Shows a page image with four draggable corners (top-left, top-right, bottom-right,
 * bottom-left, in image pixels) and crops the quadrilateral they enclose to a straight
 * rectangle.
 */
public class CropImageView extends ImageView {
    private static final float TOUCH_RADIUS = 48;

    private Bitmap bitmap;
    private Point[] cropPoints;
    private boolean showPoints = true;
    private boolean showGuideLine = true;
    private int dragIndex = -1;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint guidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        linePaint.setColor(Color.parseColor("#3FA9F5"));
        linePaint.setStrokeWidth(4);
        pointPaint.setColor(Color.parseColor("#3FA9F5"));
        guidePaint.setColor(Color.WHITE);
        guidePaint.setStrokeWidth(1);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        bitmap = bm;
        super.setImageBitmap(bm);
    }

    /**
     * Shows the image with the whole of it selected.
     */
    public void setImageToCrop(Bitmap bm) {
        setImageBitmap(bm);
        setFullImgCrop();
    }

    public void setFullImgCrop() {
        if (bitmap == null) {
            return;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        setCropPoints(new Point[]{new Point(0, 0), new Point(w, 0), new Point(w, h), new Point(0, h)});
    }

    /**
     * A copy, so later drags do not change what the caller holds.
     */
    public Point[] getCropPoints() {
        return copy(cropPoints);
    }

    public void setCropPoints(Point[] points) {
        cropPoints = points == null || points.length != 4 ? null : copy(points);
        invalidate();
    }

    public void setShowPoints(boolean showPoints) {
        this.showPoints = showPoints;
        invalidate();
    }

    public void setShowGuideLine(boolean showGuideLine) {
        this.showGuideLine = showGuideLine;
        invalidate();
    }

    /**
     * Maps the corners onto a rectangle as wide as the longer of the top and bottom edges and as
     * high as the longer of the side edges. Null without an image or corners.
     */
    public Bitmap crop() {
        if (bitmap == null || cropPoints == null) {
            return null;
        }
        Point[] p = cropPoints;
        int width = (int) Math.max(distance(p[0], p[1]), distance(p[3], p[2]));
        int height = (int) Math.max(distance(p[0], p[3]), distance(p[1], p[2]));
        if (width <= 0 || height <= 0) {
            return null;
        }
        float[] src = {(float) p[0].x, (float) p[0].y, (float) p[1].x, (float) p[1].y,
                (float) p[2].x, (float) p[2].y, (float) p[3].x, (float) p[3].y};
        float[] dst = {0, 0, width, 0, width, height, 0, height};
        Matrix matrix = new Matrix();
        matrix.setPolyToPoly(src, 0, dst, 0, 4);
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(result).drawBitmap(bitmap, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }

    private static double distance(Point a, Point b) {
        return Math.hypot(a.x - b.x, a.y - b.y);
    }

    private static Point[] copy(Point[] points) {
        if (points == null) {
            return null;
        }
        Point[] result = new Point[points.length];
        for (int i = 0; i < points.length; i++) {
            result[i] = points[i].clone();
        }
        return result;
    }

    /**
     * The corners in view coordinates.
     */
    private float[] viewPoints() {
        float[] pts = new float[8];
        for (int i = 0; i < 4; i++) {
            pts[i * 2] = (float) cropPoints[i].x;
            pts[i * 2 + 1] = (float) cropPoints[i].y;
        }
        getImageMatrix().mapPoints(pts);
        for (int i = 0; i < 4; i++) {
            pts[i * 2] += getPaddingLeft();
            pts[i * 2 + 1] += getPaddingTop();
        }
        return pts;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null || cropPoints == null) {
            return;
        }
        float[] pts = viewPoints();
        for (int i = 0; i < 4; i++) {
            int j = (i + 1) % 4;
            canvas.drawLine(pts[i * 2], pts[i * 2 + 1], pts[j * 2], pts[j * 2 + 1], linePaint);
        }
        if (showGuideLine) {
            // lines through the thirds of the selection
            for (int k = 1; k < 3; k++) {
                float t = k / 3f;
                canvas.drawLine(lerp(pts[0], pts[6], t), lerp(pts[1], pts[7], t),
                        lerp(pts[2], pts[4], t), lerp(pts[3], pts[5], t), guidePaint);
                canvas.drawLine(lerp(pts[0], pts[2], t), lerp(pts[1], pts[3], t),
                        lerp(pts[6], pts[4], t), lerp(pts[7], pts[5], t), guidePaint);
            }
        }
        if (showPoints) {
            for (int i = 0; i < 4; i++) {
                canvas.drawCircle(pts[i * 2], pts[i * 2 + 1], 16, pointPaint);
            }
        }
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!showPoints || bitmap == null || cropPoints == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                float[] pts = viewPoints();
                dragIndex = -1;
                for (int i = 0; i < 4; i++) {
                    if (Math.hypot(pts[i * 2] - event.getX(), pts[i * 2 + 1] - event.getY()) < TOUCH_RADIUS) {
                        dragIndex = i;
                    }
                }
                return dragIndex != -1;
            case MotionEvent.ACTION_MOVE:
                if (dragIndex == -1) {
                    return false;
                }
                Matrix inverse = new Matrix();
                getImageMatrix().invert(inverse);
                float[] p = {event.getX() - getPaddingLeft(), event.getY() - getPaddingTop()};
                inverse.mapPoints(p);
                cropPoints[dragIndex].x = Math.max(0, Math.min(bitmap.getWidth(), p[0]));
                cropPoints[dragIndex].y = Math.max(0, Math.min(bitmap.getHeight(), p[1]));
                invalidate();
                return true;
            default:
                boolean dragging = dragIndex != -1;
                dragIndex = -1;
                return dragging;
        }
    }
}

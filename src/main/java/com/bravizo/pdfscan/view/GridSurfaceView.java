/*
 * SurfaceView that overlays a rule-of-thirds guide: two vertical and two horizontal lines that
 * divide the area into nine cells. Line width, colour and visibility come from styled attributes
 * when the view is inflated, and initPaints fixes them into a single Paint during construction.
 * Each onDraw first recomputes the active area from the canvas size, centred in the view, and then
 * draws the grid lines inside it. setShowGridLine turns the overlay on or off and asks for a
 * redraw.
 */
package com.bravizo.pdfscan.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.SurfaceView;

import com.bravizo.pdfscan.R;
import com.bravizo.doc88lib.util.DensityUtil;

public class GridSurfaceView extends SurfaceView {

    private final static int DEFAULT_GRID_LINE_COLOR = Color.WHITE;
    // 0.3DP
    private final static float DEFAULT_Grid_LINE_WIDTH = 0.3f;
    /**
     * Stroke width in pixels; when inflated, it defaults to 0.3 dp converted through DensityUtil.
     */
    float mGridLineWidth;
    int mGridLineColor = DEFAULT_GRID_LINE_COLOR;
    boolean mShowGridLine = true;
    /**
     * mActLeft and mActTop centre the active area inside the view and are zero whenever the canvas
     * matches the view size.
     */
    private int mActTop;
    private int mActLeft;
    /** active drawing area width */
    private int mActWidth;
    /** active drawing area height */
    private int mActHeight;

    private Paint mGridLinePaint;

    public GridSurfaceView(Context context) {
        super(context);
        init(context, null);
    }

    public GridSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public GridSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // Attributes are read whenever the view comes from a layout; otherwise mGridLineWidth
        // stays 0, which Paint draws as a hairline.
        if (context != null && attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GridSurfaceView);
            mShowGridLine = a.getBoolean(R.styleable.GridSurfaceView_ShowGridLine, true);
            mGridLineWidth = a.getDimension(R.styleable.GridSurfaceView_GridLineWidth,
                    DensityUtil.dip2px(getContext(), DEFAULT_Grid_LINE_WIDTH));
            mGridLineColor = a.getColor(R.styleable.GridSurfaceView_GridLineColor, DEFAULT_GRID_LINE_COLOR);
            a.recycle();
        }
        initPaints();
        // a SurfaceView skips onDraw until it is told that it draws
        setWillNotDraw(false);
    }

    private void initPaints() {
        mGridLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mGridLinePaint.setColor(mGridLineColor);
        // The stroke width still takes effect because drawLine always strokes, whatever the paint
        // style.
        mGridLinePaint.setStyle(Paint.Style.FILL);
        mGridLinePaint.setStrokeWidth(mGridLineWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        getDrawablePosition(canvas);
        onDrawGridLine(canvas);
    }

    private void getDrawablePosition(Canvas canvas) {
        // The active area takes the canvas dimensions, and centring them against getWidth and
        // getHeight yields the offsets stored below.
        final int dw = canvas.getWidth();
        final int dh = canvas.getHeight();
        int actWidth = Math.round(dw);
        int actHeight = Math.round(dh);
        mActWidth = Math.round(actWidth);
        mActHeight = Math.round(actHeight);
        mActLeft = (getWidth() - mActWidth) / 2;
        mActTop = (getHeight() - mActHeight) / 2;
    }

    protected void onDrawGridLine(Canvas canvas) {
        if (!mShowGridLine) {
            return;
        }
        // Integer thirds leave any remainder in the last cell: width 1000 puts lines at 333 and
        // 666, which leaves 334 px on the right.
        int w1 = mActWidth / 3;
        int h1 = mActHeight / 3;
        canvas.drawLine(mActLeft + w1, mActTop, mActLeft + w1, mActTop + mActHeight, mGridLinePaint);
        canvas.drawLine(mActLeft + w1 * 2, mActTop, mActLeft + w1 * 2, mActTop + mActHeight, mGridLinePaint);
        canvas.drawLine(mActLeft, mActTop + h1, mActLeft + mActWidth, mActTop + h1, mGridLinePaint);
        canvas.drawLine(mActLeft, mActTop + h1 * 2, mActLeft + mActWidth, mActTop + h1 * 2, mGridLinePaint);
    }

    public void setShowGridLine(boolean showGridLine) {
        mShowGridLine = showGridLine;
        // Repaints so the toggle shows at once; a layout pass is also requested.
        invalidate();
        requestLayout();
    }

    public boolean isShowGridLine() {
        return mShowGridLine;
    }
}

/*
 * Shows a round magnifying lens over a container: for each finger position it crops a square from
 * the source view's drawing cache, scales it, masks it to a circle with a border and draws the
 * result. A Builder supplies the container, the source view (the activity content view when null),
 * the side length, the scale and the finger gap. Callers use startViewToRoot to place and attach
 * the lens, setXY on each move to re-place it and rebuild both bitmaps, and closeViewToRoot to
 * detach it. The crop step passes its edge offsets to the masking step through fields, so the crop
 * must run first.
 */
package com.bravizo.doc88lib.diyview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.bravizo.doc88lib.util.BitmapUtils;

public class MagnifierView extends View {
    /*
    * 放大镜功能
    * 放在window上方
    * ****/
    private Activity activity;

    private float magnifierLength;
    private float scale;
    private float fingerDistance = 100;//手指距离放大镜右边的距离

    private ViewGroup rootView;
    private View sourceView;

    private Bitmap screenBitmap; // 缩放区域的原始图像bitmap

    private float offsetX = 0; // 当图像子区域超出原始图像的x轴偏移量
    private float offsetY = 0; // 当图像子区域超出原始图像的y轴偏移量
    private boolean needsOffset; // 是否需要进行偏移

    private Bitmap magnifierBitmap; // 放大后的图像

    /**
     * The XML constructors leave activity and rootView null, so startViewToRoot returns at once
     * and setXY moves the view without capturing anything.
     */
    public MagnifierView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MagnifierView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The context is cast to Activity, so any other Context throws ClassCastException; the layout
     * size is the side length truncated to int.
     */
    public MagnifierView(Builder builder, Context context) {
        super(context);
        activity = (Activity) context;
        rootView = builder.rootView;
        sourceView = builder.sourceView;
        if (sourceView == null) {// 默认为Activity content view
            sourceView = activity.findViewById(android.R.id.content);
        }
        magnifierLength = builder.magnifierLength;
        scale = builder.scale;
        fingerDistance = builder.fingerDistance;
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams((int) magnifierLength, (int) magnifierLength);
        this.setLayoutParams(lp);
    }

    public void startViewToRoot(float fingerRawX, float fingerRawY) {
        if (activity == null || rootView == null) {
            return;
        }
        // Attaches the view only once, and positions it and builds its bitmap before attaching.
        if (this.getParent() == null && rootView.indexOfChild(this) == -1) {
            setXY(fingerRawX, fingerRawY);
            rootView.addView(this);
        }
    }

    public void closeViewToRoot() {
        if (rootView != null) {
            rootView.removeView(this);
        }
    }

    /**
     * The lens sits up and left of the finger so that its circle edge is fingerDistance away along
     * the diagonal: with side 300 and distance 100, half is 150 and len = 212.13 + 150 + 100 =
     * 462.13. Then len2 = 462.13 / √2 ≈ 326.78, so the centre lies 176.78 px up and left, which is
     * 250 px diagonally, radius 150 plus 100.
     */
    public void setXY(float fingerRawX, float fingerRawY) {
        // 计算放大镜与手指之间的距离
        float onehalf = magnifierLength / 2f;
        double len = Math.sqrt(onehalf * onehalf + onehalf * onehalf);
        len += onehalf;
        len += fingerDistance;
        float len2 = (float) Math.sqrt(Math.pow(len, 2) / 2);

        this.setX(fingerRawX - len2);
        this.setY(fingerRawY - len2);

        if (activity != null && sourceView != null) {
            screenBitmap = getScreenBm(sourceView, fingerRawX, fingerRawY);
            magnifierBitmap = getMagnifierBitmap(screenBitmap);
        }

        invalidate();
    }

    private Bitmap getScreenBm(View containerView, float fingerRawX, float fingerRawY) {
        View view2 = containerView;
        view2.setDrawingCacheEnabled(true);
        // 获取内存中Bitmap
        view2.buildDrawingCache();
        Bitmap drawingCache = view2.getDrawingCache();
        // The crop starts half the visible source width before the finger: side 300 at scale 1.5
        // gives 300 / 3 = 100 px, so after scaling the finger lands near the circle centre.
        int xStart = (int) (fingerRawX - magnifierLength / (scale * 2));
        int yStart = (int) (fingerRawY - magnifierLength / (scale * 2));

        // 边界处理
        if (drawingCache.getWidth() < (xStart + magnifierLength)) {
            offsetX = (xStart + magnifierLength) - drawingCache.getWidth();
            xStart = ((int) Math.abs(magnifierLength - drawingCache.getWidth()));
        } else {
            offsetX = 0;
        }
        if (drawingCache.getHeight() < (yStart + magnifierLength)) {
            offsetY = (yStart + magnifierLength) - drawingCache.getHeight();
            yStart = ((int) Math.abs(magnifierLength - drawingCache.getHeight()));
        } else {
            offsetY = 0;
        }

        if (offsetX != 0 || offsetY != 0) {
            needsOffset = true;
        } else {
            needsOffset = false;
        }
        // Negative starts near the left or top edge are clamped to zero without setting an offset.
        xStart = xStart < 0 ? 0 : xStart;
        yStart = yStart < 0 ? 0 : yStart;
        // The crop is cut from the cache before caching is switched off on the next line.
        Bitmap mBitmap = Bitmap.createBitmap(drawingCache, xStart, yStart,
                (int) (magnifierLength), (int) (magnifierLength));
        view2.setDrawingCacheEnabled(false);

        return mBitmap;
    }

    /**
     * Reads needsOffset and the offsets set by the latest getScreenBm.
     */
    private Bitmap getMagnifierBitmap(Bitmap bm) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);// 设置画笔的锯齿效果

        int width = bm.getWidth();
        int height = bm.getHeight();

        // 得到放大后的Bitmap
        bm = BitmapUtils.bitmapZoomByScale(bm, scale, scale);

        // The output is two pixels larger than the crop, and the scaled image is larger still, so
        // only the part under the circle remains.
        Bitmap output = Bitmap.createBitmap(width + 2,
                height + 2, Bitmap.Config.ARGB_8888);
        // 画出圆形区域
        Canvas canvas = new Canvas(output);
        float left = (width + 2) / 2;
        float top = (height + 2) / 2;
        float maxRadius = height / 2;
        canvas.drawCircle(left, top, maxRadius, paint);

        // 模式交集显示
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        if (needsOffset) {
            canvas.drawBitmap(bm, -offsetX, -offsetY, paint);
        } else {
            canvas.drawBitmap(bm, 0, 0, paint);
        }

        // 描绘边框
        paint.setXfermode(null);
        paint.setStyle(Paint.Style.STROKE);// 描边
        paint.setStrokeJoin(Paint.Join.ROUND);// 圆角或直角
        paint.setFilterBitmap(true); // 设置过滤
        paint.setDither(true); // 设置防抖动
        paint.setStrokeCap(Paint.Cap.ROUND);// 螺帽
        // 画出边框
        canvas.drawCircle((width + 1) / 2, (width + 1) / 2, maxRadius, paint);

        return output;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until setXY has built a bitmap.
        if (magnifierBitmap != null) {
            Paint paint = new Paint();
            paint.setAntiAlias(true);// 设置画笔的锯齿效果
            canvas.drawBitmap(magnifierBitmap, 0, 0, paint);
        }
    }

    /**
     * Defaults are a 300 px side, a 1.5 scale and a 100 px finger gap, and each setter returns the
     * builder for chaining.
     */
    public static class Builder {
        private Context context;
        private ViewGroup rootView;
        private View sourceView;
        private int magnifierLength = 300; // 放大镜尺寸 正方形
        private float scale = 1.5f; // 放大比例
        private float fingerDistance = 100; // 手指距离放大镜右边界的距离

        /**
         * @param context    上下文
         * @param rootView   添加到根容器的view
         * @param sourceView 放大的原始View, 可以为Null, 默认为Activity content view
         */
        public Builder(Context context, ViewGroup rootView, View sourceView) {
            this.context = context;
            this.rootView = rootView;
            this.sourceView = sourceView;
        }

        public Builder magnifierLen(int pxlen) {
            this.magnifierLength = pxlen;
            return this;
        }

        public Builder distanceRightDown2Finger(float pxlen) {
            this.fingerDistance = pxlen;
            return this;
        }

        public Builder scale(float s) {
            this.scale = s;
            return this;
        }

        public MagnifierView build() {
            return new MagnifierView(this, context);
        }
    }
}

/*
 * Renders one page into a bitmap sized to fit the view, and paints annotation marks, the text
 * selection and the live pencil stroke over it in dispatchDraw. The reader gives it a page through
 * setPage or blank and its marks through setPostilBoxes. Every touch is routed through
 * ReaderActivity.onPageTouch back into selectText, startDraw, passClickEvent and the other
 * ReaderPageView calls. Overlay geometry is kept in page coordinates, and scale and toPage map
 * between view and page with the same centring, so what is painted and what a touch hits stay
 * aligned. Mark edits change the local list first and then go to AnnotationHelper.
 */
package com.bravizo.reader.core;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bravizo.doc88lib.BaseActivity;
import com.bravizo.reader.ReaderApp;
import com.bravizo.reader.broadcast.DownloadActions;
import com.bravizo.reader.model.db.Postil;
import com.bravizo.reader.util.AnnotationHelper;
import com.bravizo.reader.util.GuidUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * One document page in the reader's list: the page as the core draws it, fitted to the view, with
 * the page's annotation marks, search boxes and the current text selection or pencil stroke over
 * it. Marks, selections and strokes are kept in page coordinates and scaled to the view.
 */
public class PageView extends FrameLayout implements ReaderPageView {
    /**
     * Set by PageAdapter once the page has been drawn for the view's current page.
     */
    public boolean isShow;
    private final BaseActivity mContext;
    private final Doc88Core mCore;
    private final Point mParentSize;
    private final OpaqueImageView mEntire;
    private final PercentProgressBar mBusy;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Index of the page shown, 0-based; -1 until a page is set, and drawing and selection do
     * nothing while it is negative.
     */
    private int mPage = -1;
    /**
     * Page size in page units; null until known, which makes onMeasure fall back to the parent
     * size and scale() return 1.
     */
    private PointF mSize;
    /**
     * Reused between renders while the wanted size stays the same; render allocates a new one only
     * when width or height differ.
     */
    private Bitmap mBitmap;
    /**
     * Own copy of the page's marks, so local adds and removes never change the caller's list.
     */
    private List<Postil> mPostils = new ArrayList<>();
    private Postil mSelectedPostil;
    /**
     * Selected line boxes in page coordinates; null when nothing is selected.
     */
    private List<RectF> mSelection;
    private String mSelectedText = "";
    /**
     * Word layout of mPage, fetched on the first selection and dropped when the page changes.
     */
    private TextWord[][] mText;
    /**
     * Points of the pencil stroke in progress, in page coordinates; null when no stroke is open.
     */
    private List<PointF> mDraw;

    public PageView(BaseActivity context, FilePicker.FilePickerSupport filePickerSupport, Doc88Core core, Point parentSize, Bitmap sharedHqBm) {
        super(context);
        mContext = context;
        mCore = core;
        mParentSize = parentSize;
        setWillNotDraw(false);
        // FIT_CENTER centres the page bitmap, which matches the offsets that dispatchDraw and
        // toPage use for the overlays.
        mEntire = new OpaqueImageView(context);
        mEntire.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(mEntire, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Hidden until showProgressBar; setPage and blank hide it again.
        mBusy = new PercentProgressBar(context);
        mBusy.setVisibility(View.GONE);
        addView(mBusy, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /**
     * Fills the width it is given; its height is the given one when fixed, else the page's height
     * at that width.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example: a 1080 px wide slot and a 600 x 800 page give a height of 1080 * 800 / 600 =
        // 1440. An UNSPECIFIED width falls back to the parent width. Without a page size the
        // height is the parent height, or a square when that is 0.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? mParentSize.x : MeasureSpec.getSize(widthMeasureSpec);
        int height;
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        } else if (mSize != null && mSize.x > 0) {
            height = (int) (width * mSize.y / mSize.x);
        } else {
            height = mParentSize.y > 0 ? mParentSize.y : width;
        }
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The bitmap size follows the view size, so a new size needs a new render.
        render();
    }

    public void setPageSize(PointF size) {
        mSize = size;
        // New page proportions change the measured height.
        requestLayout();
    }

    public void showProgressBar() {
        mBusy.setVisibility(View.VISIBLE);
    }

    public void setPostilBoxes(List<Postil> postils) {
        // null becomes an empty list; a copy is taken so mark edits here stay local.
        mPostils = postils == null ? new ArrayList<Postil>() : new ArrayList<>(postils);
        invalidate();
    }

    @Override
    public void setPage(int page, PointF size) {
        // The cached words belong to one page, so they are kept only when the same page is set
        // again.
        if (page != mPage) {
            mText = null;
        }
        mPage = page;
        mSize = size;
        mBusy.setVisibility(View.GONE);
        // render uses the current size; if the new page size changes the layout, onSizeChanged
        // renders once more at the final size.
        render();
        requestLayout();
    }

    /**
     * Pages always fit the view's width, so there is no zoom to set.
     */
    @Override
    public void setScale(float scale) {
    }

    @Override
    public void blank(int page) {
        // Resets every per-page overlay so a reused view shows none of the previous page's marks,
        // selection or stroke.
        mPage = page;
        mText = null;
        mPostils = new ArrayList<>();
        mSelectedPostil = null;
        mSelection = null;
        mDraw = null;
        mBusy.setVisibility(View.GONE);
        mEntire.setImageBitmap(null);
        invalidate();
    }

    /**
     * The reader asks no page for search boxes or change reports, so these keep nothing.
     */
    @Override
    public void setChangeReporter(Runnable reporter) {
    }

    @Override
    public void update() {
        render();
    }

    /**
     * The page is drawn once at the view's size, with no separate high-quality layer.
     */
    @Override
    public void removeHq() {
    }

    @Override
    public void updateHq(boolean update) {
    }

    @Override
    public void releaseResources() {
        releaseBitmaps();
        mText = null;
    }

    @Override
    public void releaseBitmaps() {
        mEntire.setImageBitmap(null);
        // Dropping the reference makes the next render allocate a fresh bitmap.
        mBitmap = null;
    }

    /**
     * Selects the mark under the point, if any.
     */
    @Override
    public Hit passClickEvent(float x, float y) {
        PointF p = toPage(x, y);
        mSelectedPostil = null;
        // The loop does not stop at the first hit, so when marks overlap, the last one in the list
        // is selected; it is also the one painted last. A tap on no mark leaves nothing selected.
        for (Postil postil : mPostils) {
            for (RectF rect : bounds(postil)) {
                if (rect.contains(p.x, p.y)) {
                    mSelectedPostil = postil;
                }
            }
        }
        invalidate();
        return mSelectedPostil != null ? Hit.Annotation : Hit.Nothing;
    }

    /**
     * The plain pages carry no links.
     */
    @Override
    public LinkInfo hitLink(float x, float y) {
        return null;
    }

    @Override
    public void setSearchBoxes(RectF[] searchBoxes) {
    }

    @Override
    public void setLinkHighlighting(boolean f) {
    }

    @Override
    public void deselectAnnotation() {
        mSelectedPostil = null;
        invalidate();
    }

    @Override
    public void deleteSelectedAnnotation() {
        // The mark is removed locally first so it disappears at once; the delete request runs
        // afterwards.
        final Postil postil = mSelectedPostil;
        if (postil == null) {
            return;
        }
        mPostils.remove(postil);
        mSelectedPostil = null;
        invalidate();
        AnnotationHelper.deleteAnnotation(mContext, postil, new AnnotationHelper.ResultCallback<Postil>() {
            @Override
            public void onHandleSuccess(Postil data) {
            }

            @Override
            public void onHandleFailure(Postil data) {
                // The server refused the delete, so the mark is shown again.
                if (!mPostils.contains(postil)) {
                    // The restored mark goes to the end of the list, so it is painted over marks
                    // it used to lie under.
                    mPostils.add(postil);
                    invalidate();
                }
            }
        });
    }

    @Override
    public void deselectText() {
        mSelection = null;
        mSelectedText = "";
        invalidate();
    }

    /**
     * Selects the words from (x0, y0) to (x1, y1). A page without text, such as a served page,
     * selects the dragged box itself.
     */
    @Override
    public void selectText(float x0, float y0, float x1, float y1) {
        // Without a page or its size, screen points cannot be mapped onto the page.
        if (mPage < 0 || mSize == null) {
            return;
        }
        PointF start = toPage(x0, y0);
        PointF end = toPage(x1, y1);
        // Words are fetched only for doc type 0 and only once per page. Other types leave mText
        // null, and the drag-box fallback below applies.
        if (mText == null && mCore.getDocType() == 0) {
            mText = mCore.text(mPage);
        }
        final List<RectF> lines = new ArrayList<>();
        final StringBuilder text = new StringBuilder();
        // Words in the drag box are visited line by line: each line's rect grows to cover its
        // words, words are joined by spaces and lines by newlines. Example: words a and b on one
        // line and c on the next give the text a b, newline, c, and two rects.
        new TextSelector(mText, new RectF(start.x, start.y, end.x, end.y)).select(new TextProcessor() {
            RectF line;

            @Override
            public void onStartLine() {
                // union replaces an empty RectF outright with the first word, so each line rect
                // starts at that word.
                line = new RectF();
            }

            @Override
            public void onWord(TextWord word) {
                line.union(word);
                if (text.length() > 0 && text.charAt(text.length() - 1) != '\n') {
                    text.append(' ');
                }
                text.append(word.w);
            }

            @Override
            public void onEndLine(boolean checkStartLine, boolean checkEndLine) {
                if (!line.isEmpty()) {
                    lines.add(line);
                    text.append('\n');
                }
            }
        });
        // When no word lines were found, the dragged box itself becomes the selection, sorted so
        // that a drag up or left still gives a positive rect. The selected text stays empty, so
        // copy and share refuse it.
        if (lines.isEmpty()) {
            RectF box = new RectF(start.x, start.y, end.x, end.y);
            box.sort();
            lines.add(box);
        }
        mSelection = lines;
        // trim drops the newline that follows the last line.
        mSelectedText = text.toString().trim();
        invalidate();
    }

    @Override
    public void startDraw(float x, float y) {
        // A new stroke replaces any unsaved one.
        mDraw = new ArrayList<>();
        mDraw.add(toPage(x, y));
        invalidate();
    }

    @Override
    public void continueDraw(float x, float y) {
        // Moves without a preceding startDraw are ignored.
        if (mDraw != null) {
            mDraw.add(toPage(x, y));
            invalidate();
        }
    }

    @Override
    public void cancelDraw() {
        mDraw = null;
        invalidate();
    }

    /**
     * Keeps the pencil stroke as a mark; false when there is no stroke of two points or more.
     */
    @Override
    public boolean saveDraw() {
        if (mDraw == null || mDraw.size() < 2) {
            cancelDraw();
            return false;
        }
        // Points are stored as x,y pairs joined by |, and the bounds grow from the first point.
        // Example: (10,20) then (30,5) give 10.0,20.0|30.0,5.0 and bounds left 10, top 5, right
        // 30, bottom 20.
        StringBuilder points = new StringBuilder();
        RectF bounds = new RectF(mDraw.get(0).x, mDraw.get(0).y, mDraw.get(0).x, mDraw.get(0).y);
        for (PointF p : mDraw) {
            points.append(points.length() > 0 ? "|" : "").append(p.x).append(",").append(p.y);
            bounds.union(p.x, p.y);
        }
        ArrayList<RectF> rects = new ArrayList<>();
        rects.add(bounds);
        // The same red as the live stroke in dispatchDraw, so the saved mark looks like what was
        // drawn.
        addMark("shapePencil", "#ff3029", points.toString(), rects);
        mDraw = null;
        return true;
    }

    /**
     * Gives the selected mark the type, or marks the selected text with it; false when nothing is
     * selected.
     */
    @Override
    public boolean markupSelection(Annotation.Type type) {
        // A selected mark wins over a text selection. It is replaced by a copy with the same uuid,
        // creation time, quote and rects and a new update time. The type's style goes in the note
        // field and its colour in the content field, which is where drawMark reads them.
        if (mSelectedPostil != null) {
            final Postil old = mSelectedPostil;
            Postil postil = new Postil();
            postil.setTitleValue(old.getTitleValue());
            postil.setAuthorValue(old.getAuthorValue());
            postil.setChapterValue(old.getChapterValue());
            postil.setUuidValue(old.getUuidValue());
            postil.setMd5Value(old.getMd5Value());
            postil.setCreateTimeValue(old.getCreateTimeValue());
            postil.setUpdateTimeValue(String.valueOf(System.currentTimeMillis()));
            postil.setNoteValue(type.style);
            postil.setContentValue(type.color);
            postil.setQuoteValue(old.getQuoteValue());
            postil.setRects(old.getRects());
            // Keeping the same index keeps the mark's painting order.
            mPostils.set(mPostils.indexOf(old), postil);
            mSelectedPostil = postil;
            invalidate();
            AnnotationHelper.replaceAnnotation(mContext, old, postil, new AnnotationHelper.ResultCallback<Postil>() {
                @Override
                public void onHandleSuccess(Postil data) {
                }

                @Override
                public void onHandleFailure(Postil data) {
                }
            });
            return true;
        }
        if (mSelection == null) {
            return false;
        }
        // Each selected rect is stored as left,top,right,bottom, with rects joined by |.
        StringBuilder quote = new StringBuilder();
        for (RectF r : mSelection) {
            quote.append(quote.length() > 0 ? "|" : "").append(r.left).append(",").append(r.top).append(",")
                    .append(r.right).append(",").append(r.bottom);
        }
        // A copy of the rects is stored because deselectText drops mSelection right afterwards.
        addMark(type.style, type.color, quote.toString(), new ArrayList<>(mSelection));
        deselectText();
        return true;
    }

    @Override
    public boolean copySelection() {
        // A box selection without words has empty text and is refused here as well.
        if (mSelectedText.length() == 0) {
            return false;
        }
        ((ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE)).setText(mSelectedText);
        return true;
    }

    /**
     * Hands the selected text to the app's share receiver, as the text reader does.
     */
    @Override
    public boolean shareSelection(String key_book_page, String key_book_id, String book_status, BaseActivity context) {
        if (mSelectedText.length() == 0) {
            return false;
        }
        Intent intent = new Intent();
        intent.setAction(DownloadActions.DOC_READER_SHARE_TXT_STRING);
        intent.putExtra("title", context.getIntent().getStringExtra("file_name"));
        intent.putExtra("content", mSelectedText);
        intent.putExtra("format", context.getIntent().getStringExtra("format"));
        intent.putExtra("key_book_page", key_book_page);
        intent.putExtra("key_book_id", key_book_id);
        intent.putExtra("book_status", book_status);
        ReaderApp.getInstance().setCallback(context);
        context.sendBroadcast(intent);
        return true;
    }

    @Override
    public PointF[][] getPointDraw() {
        // Either no stroke or exactly one, the open one.
        return mDraw == null ? new PointF[][]{} : new PointF[][]{mDraw.toArray(new PointF[0])};
    }

    @Override
    public int getPage() {
        return mPage;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch goes to the reader activity, which returns true, so this view consumes all
        // of them; any other host gets the default handling.
        if (mContext instanceof ReaderActivity) {
            return ((ReaderActivity) mContext).onPageTouch(this, event);
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first, so the overlays land on top of the page bitmap.
        super.dispatchDraw(canvas);
        if (mSize == null || mPage < 0) {
            return;
        }
        canvas.save();
        float scale = scale();
        // Uses the same centring offset and scale as toPage, so page coordinates land where the
        // bitmap shows them.
        canvas.translate((getWidth() - mSize.x * scale) / 2, (getHeight() - mSize.y * scale) / 2);
        canvas.scale(scale, scale);
        // Dividing by the scale keeps lines about 2 px wide on screen.
        mPaint.setStrokeWidth(2 / scale);
        for (Postil postil : mPostils) {
            drawMark(canvas, postil);
        }
        mPaint.setStyle(Paint.Style.FILL);
        // Translucent blue fill for the selection; after the switch to STROKE the same colour
        // outlines the selected mark's areas.
        mPaint.setColor(0x552C7CF6);
        if (mSelection != null) {
            for (RectF r : mSelection) {
                canvas.drawRect(r, mPaint);
            }
        }
        mPaint.setStyle(Paint.Style.STROKE);
        if (mSelectedPostil != null) {
            for (RectF r : bounds(mSelectedPostil)) {
                canvas.drawRect(r, mPaint);
            }
        }
        if (mDraw != null) {
            mPaint.setColor(Color.parseColor("#ff3029"));
            canvas.drawPath(path(mDraw), mPaint);
        }
        canvas.restore();
    }

    private void drawMark(Canvas canvas, Postil postil) {
        int color;
        try {
            // A missing or unparsable colour falls back to red instead of failing the draw.
            color = Color.parseColor(postil.getContentValue());
        } catch (Exception e) {
            color = Color.RED;
        }
        // String.valueOf turns a null style into the text null, which matches no style and draws
        // as an underline.
        String style = String.valueOf(postil.getNoteValue());
        if (style.equals("shapePencil")) {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(color);
            List<PointF> points = new ArrayList<>();
            // The left and top of each parsed entry are used as one stroke point.
            for (RectF r : AnnotationHelper.parseRectPoints(postil.getQuoteValue())) {
                points.add(new PointF(r.left, r.top));
            }
            canvas.drawPath(path(points), mPaint);
            return;
        }
        for (RectF r : bounds(postil)) {
            if (style.equals("highlight")) {
                mPaint.setStyle(Paint.Style.FILL);
                // Keeps the mark's RGB and sets alpha to 0x66 so the text stays readable under the
                // fill.
                mPaint.setColor((color & 0x00ffffff) | 0x66000000);
                canvas.drawRect(r, mPaint);
                continue;
            }
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(color);
            if (style.equals("strikeout")) {
                canvas.drawLine(r.left, r.centerY(), r.right, r.centerY(), mPaint);
            } else if (style.equals("squiggly")) {
                Path wave = new Path();
                // Draws a zigzag along the bottom edge, with a point every step and odd multiples
                // raised by one step. Example: a 12 px high rect gives step 2, so x = left+2 rises
                // to bottom-2 and x = left+4 returns to bottom.
                float step = Math.max(2, r.height() / 6);
                wave.moveTo(r.left, r.bottom);
                for (float x = r.left + step; x <= r.right; x += step) {
                    wave.lineTo(x, r.bottom - ((int) ((x - r.left) / step) % 2 == 1 ? step : 0));
                }
                canvas.drawPath(wave, mPaint);
            } else {
                // Underline, and any style not named above.
                canvas.drawLine(r.left, r.bottom, r.right, r.bottom, mPaint);
            }
        }
    }

    private static Path path(List<PointF> points) {
        Path path = new Path();
        // The first point starts the path and each later one adds a straight segment; an empty
        // list gives an empty path.
        for (int i = 0; i < points.size(); i++) {
            if (i == 0) {
                path.moveTo(points.get(i).x, points.get(i).y);
            } else {
                path.lineTo(points.get(i).x, points.get(i).y);
            }
        }
        return path;
    }

    /**
     * The areas a mark covers; a pencil stroke read back from the database has only its points.
     */
    private static List<RectF> bounds(Postil postil) {
        // Stored rects take precedence. Only pencil marks without rects are rebuilt from their
        // points; other marks without rects get an empty list and are neither drawn nor hit.
        if (postil.getRects() != null) {
            return postil.getRects();
        }
        List<RectF> rects = new ArrayList<>();
        if ("shapePencil".equals(postil.getNoteValue()) && postil.getQuoteValue() != null) {
            RectF box = null;
            for (RectF p : AnnotationHelper.parseRectPoints(postil.getQuoteValue())) {
                if (box == null) {
                    box = new RectF(p);
                } else {
                    box.union(p.left, p.top);
                }
            }
            if (box != null) {
                rects.add(box);
            }
        }
        return rects;
    }

    /**
     * Stores a new mark of this page and syncs it through AnnotationHelper.
     */
    private void addMark(String style, String color, String quote, ArrayList<RectF> rects) {
        String now = String.valueOf(System.currentTimeMillis());
        Postil postil = new Postil();
        // The same fresh GUID goes into both author and uuid.
        String uuid = GuidUtils.GenerateGUID();
        // Requires the host to be ReaderActivity; its document key ties the mark to the document.
        postil.setTitleValue(((ReaderActivity) mContext).getDocKey());
        postil.setAuthorValue(uuid);
        postil.setUuidValue(uuid);
        // Stored page numbers are 1-based.
        postil.setChapterValue(String.valueOf(mPage + 1));
        postil.setNoteValue(style);
        postil.setContentValue(color);
        postil.setMd5Value("0.8");
        postil.setCreateTimeValue(now);
        postil.setUpdateTimeValue(now);
        postil.setQuoteValue(quote);
        postil.setRects(rects);
        // The mark is shown locally before the upload call.
        mPostils.add(postil);
        invalidate();
        AnnotationHelper.uploadAnnotation(mContext, quote, postil);
    }

    private float scale() {
        if (mSize == null || mSize.x <= 0 || mSize.y <= 0 || getWidth() == 0) {
            return 1;
        }
        // The page fits inside the view because the smaller ratio wins. Example: a 1080 x 1600
        // view and a 600 x 800 page give min(1.8, 2.0) = 1.8. Unknown sizes or a view not yet laid
        // out give 1.
        return Math.min(getWidth() / mSize.x, getHeight() / mSize.y);
    }

    private PointF toPage(float x, float y) {
        if (mSize == null) {
            return new PointF(x, y);
        }
        float scale = scale();
        // Inverse of the translate and scale in dispatchDraw. Example: view 1080 x 1600, page 600
        // x 800, scale 1.8 and vertical offset (1600 - 1440) / 2 = 80, so the touch (540, 800)
        // maps to (300, 400).
        return new PointF((x - (getWidth() - mSize.x * scale) / 2) / scale, (y - (getHeight() - mSize.y * scale) / 2) / scale);
    }

    /**
     * Draws the page at the size it takes in the view.
     */
    private void render() {
        // Nothing is drawn before layout, or for an index past the core's pages such as a
        // closing-page slot.
        if (mPage < 0 || mSize == null || getWidth() == 0 || getHeight() == 0 || mPage >= mCore.countPages()) {
            return;
        }
        float scale = scale();
        // At least 1 px each way, since a bitmap cannot have a zero side.
        int width = Math.max(1, (int) (mSize.x * scale));
        int height = Math.max(1, (int) (mSize.y * scale));
        if (mBitmap == null || mBitmap.getWidth() != width || mBitmap.getHeight() != height) {
            mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        // Draws the whole page as one patch of the bitmap's size, with a new cookie for each call.
        mCore.drawPage(mBitmap, mPage, width, height, 0, 0, width, height, mCore.new Cookie());
        mEntire.setImageBitmap(mBitmap);
    }
}

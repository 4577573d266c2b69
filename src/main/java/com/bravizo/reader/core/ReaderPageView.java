/*
 * Declares what each page view in the reader's list must do, going by its method signatures: take
 * a page number and size, a scale and a change callback; refresh, including a separate
 * high-quality layer; hit-test clicks and links; show search boxes and link highlights; select,
 * mark up, copy and share text; and record, save or cancel freehand strokes. It also has calls
 * that free resources and bitmaps.
 */
package com.bravizo.reader.core;

import android.graphics.PointF;
import android.graphics.RectF;

import com.bravizo.doc88lib.BaseActivity;

/**
 * A view in the reader's page list: a document page (PageView) or the closing page
 * (LastPageView). Coordinates passed in are view coordinates.
 */
public interface ReaderPageView {
    void setPage(int page, PointF size);

    void setScale(float scale);

    void blank(int page);

    void setChangeReporter(Runnable reporter);

    void update();

    void removeHq();

    void releaseResources();

    void releaseBitmaps();

    Hit passClickEvent(float x, float y);

    LinkInfo hitLink(float x, float y);

    void setSearchBoxes(RectF[] searchBoxes);

    void setLinkHighlighting(boolean f);

    void deselectAnnotation();

    void deleteSelectedAnnotation();

    void deselectText();

    void selectText(float x0, float y0, float x1, float y1);

    void startDraw(float x, float y);

    void continueDraw(float x, float y);

    void cancelDraw();

    boolean saveDraw();

    boolean markupSelection(Annotation.Type type);

    void updateHq(boolean update);

    boolean copySelection();

    boolean shareSelection(String key_book_page, String key_book_id, String book_status, BaseActivity context);

    PointF[][] getPointDraw();

    int getPage();
}

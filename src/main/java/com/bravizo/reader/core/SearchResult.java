/*
 * Holds one search hit: the matched text, its page number and highlight boxes, plus a static slot
 * that set stores and get returns, null until first set.
 */
package com.bravizo.reader.core;

import android.graphics.RectF;

public class SearchResult {
    public final String txt;
    public final int pageNumber;
    public final RectF[] searchBoxes;

    SearchResult(String txt, int pageNumber, RectF[] searchBoxes) {
        this.txt = txt;
        this.pageNumber = pageNumber;
        this.searchBoxes = searchBoxes;
    }

    private static SearchResult singleton;

    public static SearchResult get() {
        return singleton;
    }

    public static void set(SearchResult r) {
        singleton = r;
    }
}

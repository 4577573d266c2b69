/*
 * Describes one PDF page by its number and pixel size, which are fixed at construction, plus a
 * selection index that can be changed afterwards.
 */
package com.bravizo.lib.model;

/**
 * One page of a PDF offered for extraction: its page number, size in pixels and, once picked,
 * its position in the selection.
 */
public class DocPage {

    private int page;
    private int width;
    private int height;
    /**
     * Starts at 0 until setSelectIndex gives the page its place in the selection.
     */
    private int selectIndex;

    public DocPage(int page, int width, int height) {
        this.page = page;
        this.width = width;
        this.height = height;
    }

    public int getPage() {
        return page;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getSelectIndex() {
        return selectIndex;
    }

    public void setSelectIndex(int selectIndex) {
        this.selectIndex = selectIndex;
    }
}

/*
 * Holds one row of t_txt_state: an md5 string, two completion flags, a page count and a font size,
 * keyed by a row id. Each field has several accessor pairs that all read or write the same field.
 * TxtStateDao uses the ...Value forms together with getIndexOk and getPageOk.
 */
package com.bravizo.reader.model.db;

/**
 * Entity mapped to table "t_txt_state".
 */
public class TxtState {

    /**
     * The id is null until the row is inserted. TxtStateDao.updateKeyAfterInsert then fills it
     * from the SQLite row id, and hasKey checks it against null.
     */
    private Long id;
    /**
     * This is the only nullable data field; null is written as SQL NULL and read back as null.
     */
    private String md5;
    /**
     * Stored as INTEGER 1 or 0. Reading turns any nonzero value into true.
     */
    private boolean indexOk;
    private boolean pageOk;
    private int pageCount;
    private int fontSize;

    public TxtState() {
    }

    /**
     * The argument order matches cursor offsets 0 to 5 used in TxtStateDao.readEntity.
     */
    public TxtState(Long id, String md5, boolean indexOk, boolean pageOk, int pageCount, int fontSize) {
        this.id = id;
        this.md5 = md5;
        this.indexOk = indexOk;
        this.pageOk = pageOk;
        this.pageCount = pageCount;
        this.fontSize = fontSize;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    /**
     * Returns the same field as getIndexOk and isIndexOkValue.
     */
    public boolean isM_isIndexOk() {
        return indexOk;
    }

    public void setIndexOk(boolean indexOk) {
        this.indexOk = indexOk;
    }

    public boolean isM_isPageOk() {
        return pageOk;
    }

    public void setPageOk(boolean pageOk) {
        this.pageOk = pageOk;
    }

    public int getPageCount() {
        return pageCount;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public boolean isIndexOkValue() {
        return this.indexOk;
    }

    public boolean isPageOkValue() {
        return this.pageOk;
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }


    /**
     * The local copy adds nothing; the field is returned as is.
     */
    public Long getIdValue() {
        Long id = this.id;
        return id;
    }

    public void setIdValue(Long id) {
        this.id = id;
    }

    public String getMd5Value() {
        String md5 = this.md5;
        return md5;
    }

    public void setMd5Value(String md5) {
        this.md5 = md5;
    }

    public boolean getIndexOk() {
        boolean indexOk = this.indexOk;
        return indexOk;
    }

    public void setIndexOkValue(boolean indexOk) {
        this.indexOk = indexOk;
    }

    public boolean getPageOk() {
        boolean pageOk = this.pageOk;
        return pageOk;
    }

    public void setPageOkValue(boolean pageOk) {
        this.pageOk = pageOk;
    }

    public int getPageCountValue() {
        int pageCount = this.pageCount;
        return pageCount;
    }

    public void setPageCountValue(int pageCount) {
        this.pageCount = pageCount;
    }

    public int getFontSizeValue() {
        int fontSize = this.fontSize;
        return fontSize;
    }

    public void setFontSizeValue(int fontSize) {
        this.fontSize = fontSize;
    }

}

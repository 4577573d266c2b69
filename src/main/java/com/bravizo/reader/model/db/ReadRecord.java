/*
 * Holds a reading record: an id, a label, a path, start and end page and position ints, and a
 * public dirty flag. Each field except dirty has a plain getter/setter pair and a second pair
 * ending in 2 over the same field, so both pairs see the same value. Nothing in this class reads
 * or sets dirty apart from its initializer.
 */
package com.bravizo.reader.model.db;

public class ReadRecord {
    private Long recordId;
    private String label;
    private String path;
    private int startPage;
    private int endPage;
    private int endPosition;
    private int startPosition;
    /**
     * Public and set by neither constructor, so it starts false on every new instance and can
     * change without a setter.
     */
    public boolean dirty = false;

    /**
     * Leaves the references null and all four ints at 0.
     */
    public ReadRecord() {
    }

    /**
     * The parameter order puts endPosition before startPosition, unlike the start-then-end order
     * of the page parameters; swapping them at a call site still compiles because both are int.
     */
    public ReadRecord(Long recordId, String label, String path, int startPage,
            int endPage, int endPosition, int startPosition) {
        this.recordId = recordId;
        this.label = label;
        this.path = path;
        this.startPage = startPage;
        this.endPage = endPage;
        this.endPosition = endPosition;
        this.startPosition = startPosition;
    }

    public Long getRecordId() {
        return recordId;
    }

    public void setRecordId(Long recordId) {
        this.recordId = recordId;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getStartPage() {
        return startPage;
    }

    public void setStartPage(int startPage) {
        this.startPage = startPage;
    }

    public int getEndPage() {
        return endPage;
    }

    public void setEndPage(int endPage) {
        this.endPage = endPage;
    }

    public int getStartPosition() {
        return startPosition;
    }

    public void setStartPosition(int startPosition) {
        this.startPosition = startPosition;
    }

    public int getEndPosition() {
        return endPosition;
    }

    public void setEndPosition(int endPosition) {
        this.endPosition = endPosition;
    }

    /**
     * Same field as getRecordId; the pairs ending in 2 add no behaviour of their own, so either
     * pair may be used.
     */
    public Long getRecordId2() {
        return this.recordId;
    }

    public void setRecordId2(Long recordId) {
        this.recordId = recordId;
    }


    public String getLabel2() {
        return this.label;
    }

    public void setLabel2(String label) {
        this.label = label;
    }

    public String getPath2() {
        return this.path;
    }

    public void setPath2(String path) {
        this.path = path;
    }

    public int getStartPage2() {
        return this.startPage;
    }

    public void setStartPage2(int startPage) {
        this.startPage = startPage;
    }

    public int getEndPage2() {
        return this.endPage;
    }

    public void setEndPage2(int endPage) {
        this.endPage = endPage;
    }

    public int getEndPosition2() {
        return this.endPosition;
    }

    public void setEndPosition2(int endPosition) {
        this.endPosition = endPosition;
    }

    public int getStartPosition2() {
        return this.startPosition;
    }

    public void setStartPosition2(int startPosition) {
        this.startPosition = startPosition;
    }

}

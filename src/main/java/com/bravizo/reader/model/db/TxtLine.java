/*
 * Plain holder for one underline row; TxtLineDao copies its seven fields to and from t_txt_line
 * and writes the row id back after an insert.
 */
package com.bravizo.reader.model.db;

/**
 * An underline in a TXT book: the text between two positions of the file, with the line's text
 * (remark) and the user who drew it. The id is the time the line was drawn.
 */
public class TxtLine {
    /**
     * When set before insert, TxtLineDao binds this value as _id, so the stored key is the
     * caller's value rather than an AUTOINCREMENT one.
     */
    private Long id;
    private String md5;
    private int startPosition;
    private int endPosition;
    /**
     * Stored as given; nothing here computes it from the two positions.
     */
    private int length;
    private String username;
    private String remark;

    public Long getIdValue() {
        return id;
    }

    public void setIdValue(Long id) {
        this.id = id;
    }

    public String getMd5Value() {
        return md5;
    }

    public void setMd5Value(String md5) {
        this.md5 = md5;
    }

    public int getStartPositionValue() {
        return startPosition;
    }

    public void setStartPositionValue(int startPosition) {
        this.startPosition = startPosition;
    }

    /**
     * Returns the same field as getStartPositionValue; TxtLineDao uses only the Value form.
     */
    public int getStartPosition() {
        return startPosition;
    }

    public int getEndPositionValue() {
        return endPosition;
    }

    public void setEndPositionValue(int endPosition) {
        this.endPosition = endPosition;
    }

    /**
     * Same field as getEndPositionValue.
     */
    public int getEndPosition() {
        return endPosition;
    }

    public int getLengthValue() {
        return length;
    }

    public void setLengthValue(int length) {
        this.length = length;
    }

    public String getUsernameValue() {
        return username;
    }

    public void setUsernameValue(String username) {
        this.username = username;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}

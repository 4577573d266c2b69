/*
 * Plain mutable holder for one annotation row; PostilDao copies its twelve stored fields to and
 * from the t_postil columns in a fixed order and writes the id back after an insert. Only rects
 * lives purely in memory, so a list set here is not saved, and it is null on any Postil that
 * PostilDao builds from a row.
 */
package com.bravizo.reader.model.db;

import android.graphics.RectF;

import java.util.ArrayList;

/**
 * One annotation mark on a page: the document's paper code (title), its own id (author), the page
 * (chapter), its type (note, also read as style), colour (content), rect or point string (quote),
 * opacity (md5), times, server uuid and sync state (0 until the server has it). rects are the
 * rects drawn for it; they are not stored.
 */
public class Postil {
    /**
     * Null until the row is inserted; PostilDao then writes the new row id here, and a null id
     * lets the table choose the key on insert.
     */
    private Long id;
    private String author;
    private String title;
    private String chapter;
    private String uuid;
    /**
     * Primitive, so it defaults to 0 and is never null; it maps to the only NOT NULL column of
     * t_postil besides the key.
     */
    private int state;
    private String note;
    private String content;
    private String quote;
    private String md5;
    private String createTime;
    private String updateTime;
    /**
     * Kept only in memory: no DAO column reads or writes it, and the rects column holds quote
     * instead.
     */
    private ArrayList<RectF> rects;

    public Long getIdValue() {
        return id;
    }

    public void setIdValue(Long id) {
        this.id = id;
    }

    public String getAuthorValue() {
        return author;
    }

    public void setAuthorValue(String author) {
        this.author = author;
    }

    public String getTitleValue() {
        return title;
    }

    public void setTitleValue(String title) {
        this.title = title;
    }

    public String getChapterValue() {
        return chapter;
    }

    public void setChapterValue(String chapter) {
        this.chapter = chapter;
    }

    public String getUuidValue() {
        return uuid;
    }

    public void setUuidValue(String uuid) {
        this.uuid = uuid;
    }

    public int getStateValue() {
        return state;
    }

    public void setStateValue(int state) {
        this.state = state;
    }

    public String getNoteValue() {
        return note;
    }

    public void setNoteValue(String note) {
        this.note = note;
    }

    public String getContentValue() {
        return content;
    }

    public void setContentValue(String content) {
        this.content = content;
    }

    public String getQuoteValue() {
        return quote;
    }

    public void setQuoteValue(String quote) {
        this.quote = quote;
    }

    public String getMd5Value() {
        return md5;
    }

    public void setMd5Value(String md5) {
        this.md5 = md5;
    }

    public String getCreateTimeValue() {
        return createTime;
    }

    public void setCreateTimeValue(String createTime) {
        this.createTime = createTime;
    }

    public String getUpdateTimeValue() {
        return updateTime;
    }

    public void setUpdateTimeValue(String updateTime) {
        this.updateTime = updateTime;
    }

    public ArrayList<RectF> getRects() {
        return rects;
    }

    public void setRects(ArrayList<RectF> rects) {
        this.rects = rects;
    }

    /**
     * Second getter for note, the same value PostilDao stores in the style column; there is no
     * matching setter, so style changes go through setNoteValue.
     */
    public String getStyleValue() {
        return note;
    }
}

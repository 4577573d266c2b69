/*
 * Holds one search-history row: an id that stays null until the row is inserted, the search text,
 * and the last search time, whose column SearchHistoryDao declares NOT NULL.
 */
package com.bravizo.lib.model.db;

/**
 * One search text the user has entered, with the time it was last searched.
 */
public class SearchHistory {
    private Long id;
    private String text;
    private long time;

    public SearchHistory() {
    }

    public SearchHistory(Long id, String text, long time) {
        this.id = id;
        this.text = text;
        this.time = time;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /** The text as the history list shows it. */
    public String getKeyword() {
        // Reads the same field as getText, so setText changes it too.
        return text;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}

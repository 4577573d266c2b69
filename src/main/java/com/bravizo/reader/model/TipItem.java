/*
 * Holds a single label, set once in the constructor and never changed.
 */
package com.bravizo.reader.model;

/**
 * One action label in the text selection tip.
 */
public class TipItem {

    private String title;

    public TipItem(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}

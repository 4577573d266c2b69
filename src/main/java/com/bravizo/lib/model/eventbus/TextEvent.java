/*
 * Mutable holder for one text string, set at construction and replaceable later.
 */
package com.bravizo.lib.model.eventbus;

public class TextEvent {

    private String text;

    public TextEvent(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

}

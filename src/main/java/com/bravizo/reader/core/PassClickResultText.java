/*
 * Click result carrying a text string, routed to a visitor's visitText through acceptVisitor.
 */
package com.bravizo.reader.core;

class PassClickResultText extends PassClickResult {
    public final String text;
    public PassClickResultText(boolean hit, String _text) {
        super(hit);
        text = _text;
    }
    public void acceptVisitor(PassClickResultVisitor visitor) {
        visitor.visitText(this);
    }
}

/*
 * Tap result for a choice field; the constructor's hit flag becomes changed, and a visit calls
 * visitChoice.
 */
package com.bravizo.reader.core;

class PassClickResultChoice extends PassClickResult {
    public PassClickResultChoice(boolean hit) {
        super(hit);
    }

    /**
     * Double dispatch: routes this result to the visitor's choice handler.
     */
    public void acceptVisitor(PassClickResultVisitor visitor) {
        visitor.visitChoice(this);
    }
}

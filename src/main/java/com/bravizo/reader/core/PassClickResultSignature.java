/*
 * Click result for a signature field, dispatched to visitSignature.
 */
package com.bravizo.reader.core;

class PassClickResultSignature extends PassClickResult {
    public final SignatureState state;
    public PassClickResultSignature(boolean hit, int _state) {
        super(hit);
        // Ordinal lookup: 0, 1 and 2 give NoSupport, Unsigned and Signed, and any other value
        // throws ArrayIndexOutOfBoundsException.
        state = SignatureState.values()[_state];
    }
    public void acceptVisitor(PassClickResultVisitor visitor) {
        visitor.visitSignature(this);
    }
}

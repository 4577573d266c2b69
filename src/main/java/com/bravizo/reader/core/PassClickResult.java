/*
 * Base of the tap results for the visitor pattern; each subclass routes itself to its own visitor
 * method, and changed is set once.
 */
package com.bravizo.reader.core;

/**
 * Result of passing a tap to a form field of a page; changed is true when the page changed.
 */
abstract class PassClickResult {
    public final boolean changed;

    public PassClickResult(boolean _changed) {
        changed = _changed;
    }

    public abstract void acceptVisitor(PassClickResultVisitor visitor);
}

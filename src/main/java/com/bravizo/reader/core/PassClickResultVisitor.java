/*
 * Visitor with one callback per click-result kind, chosen by each result's acceptVisitor.
 */
package com.bravizo.reader.core;

abstract class PassClickResultVisitor {
    public abstract void visitChoice(PassClickResultChoice result);
    public abstract void visitText(PassClickResultText result);
    public abstract void visitSignature(PassClickResultSignature result);
}

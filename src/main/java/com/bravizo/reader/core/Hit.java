/*
 * Result of a tap on a page, as PageView.passClickEvent reports it.
 */
package com.bravizo.reader.core;

/**
 * What a tap on a page met: nothing, or one of the page's annotation marks.
 */
public enum Hit {
    Nothing,
    Annotation
}

package com.bravizo.reader.core;

/**
 * One line of a page's text, as the reader speaks it page by page.
 */
public class TextLine {
}

/*
 * Plain holder of outline fields, read by the reader when it builds its index lists.
 */
package com.bravizo.reader.core;

/**
 * One entry of a document's outline: its title, its depth and the 1-based page it opens.
 */
public class OutlineItem {
    public int level;
    public CharSequence title;
    public int page;
}

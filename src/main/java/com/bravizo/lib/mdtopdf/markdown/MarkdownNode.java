/*
 * Holds one parsed markdown block: its type from the constants below, a heading level and its
 * plain text.
 */
package com.bravizo.lib.mdtopdf.markdown;

/**
 * One block of a markdown text, with inline marks already removed.
 */
public class MarkdownNode {

    public static final int PARAGRAPH = 0;
    public static final int HEADING = 1;
    public static final int LIST_ITEM = 2;
    public static final int QUOTE = 3;
    public static final int CODE = 4;
    public static final int RULE = 5;

    public int type;
    // 标题级别 1-6，其他块为0
    public int level;
    /**
     * List items carry their marker, code keeps its line breaks, and a rule is empty.
     */
    public String text;

    public MarkdownNode(int type, int level, String text) {
        this.type = type;
        this.level = level;
        this.text = text;
    }
}

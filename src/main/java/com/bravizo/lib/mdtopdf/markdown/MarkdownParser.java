/*
 * Parses markdown line by line into MarkdownNode blocks for the pdf writer. analyze keeps two
 * buffers: an open code fence collects raw lines until the next fence, and plain lines gather into
 * a paragraph. The paragraph is flushed on a blank line, any other block or the end of input.
 * Every non-code text passes through inline, which strips link, image and emphasis marks.
 */
package com.bravizo.lib.mdtopdf.markdown;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 解析markdown文本
 * Line based: ATX headings, lists, quotes, fenced code, rules and paragraphs.
 */
public class MarkdownParser {

    /**
     * Needs whitespace after the hashes, so "#Title" stays a paragraph; trailing hashes are
     * dropped: "## Setup ##" gives level 2 with text "Setup".
     */
    private static final Pattern HEADING = Pattern.compile("^(#{1,6})\\s+(.*?)\\s*#*\\s*$");
    /**
     * Three or more of the same character, spaces allowed between: "- - -" and "***" match, "-*-"
     * does not.
     */
    private static final Pattern RULE = Pattern.compile("^\\s{0,3}([-*_])(\\s*\\1){2,}\\s*$");
    private static final Pattern BULLET = Pattern.compile("^\\s*[-*+]\\s+(.*)$");
    private static final Pattern ORDERED = Pattern.compile("^\\s*(\\d+[.)])\\s+(.*)$");
    private static final Pattern QUOTE = Pattern.compile("^\\s{0,3}>\\s?(.*)$");

    /**
     * Reads to the end of the reader. A read error ends the text there and keeps the blocks
     * read so far.
     */
    public static List<MarkdownNode> analyze(BufferedReader br) {
        List<MarkdownNode> nodes = new ArrayList<>();
        StringBuilder paragraph = new StringBuilder();
        StringBuilder code = null;
        try {
            String line;
            while ((line = br.readLine()) != null) {
                // Any line starting with three backticks after trimming opens or closes a fence,
                // and text after them, such as a language name, is dropped. Opening flushes the
                // paragraph so the code follows it.
                if (line.trim().startsWith("```")) {
                    if (code == null) {
                        addParagraph(nodes, paragraph);
                        code = new StringBuilder();
                    } else {
                        nodes.add(new MarkdownNode(MarkdownNode.CODE, 0, code.toString()));
                        code = null;
                    }
                    continue;
                }
                if (code != null) {
                    // Code lines keep their spacing, skip inline, and are joined by newlines with
                    // none before the first.
                    code.append(code.length() > 0 ? "\n" : "").append(line);
                    continue;
                }
                Matcher m;
                if (line.trim().length() == 0) {
                    addParagraph(nodes, paragraph);
                } else if ((m = HEADING.matcher(line)).matches()) {
                    addParagraph(nodes, paragraph);
                    nodes.add(new MarkdownNode(MarkdownNode.HEADING, m.group(1).length(), inline(m.group(2))));
                } else if (RULE.matcher(line).matches()) {
                    addParagraph(nodes, paragraph);
                    nodes.add(new MarkdownNode(MarkdownNode.RULE, 0, ""));
                } else if ((m = BULLET.matcher(line)).matches()) {
                    addParagraph(nodes, paragraph);
                    nodes.add(new MarkdownNode(MarkdownNode.LIST_ITEM, 0, "• " + inline(m.group(1))));
                } else if ((m = ORDERED.matcher(line)).matches()) {
                    addParagraph(nodes, paragraph);
                    // The marker is kept: "2) Next" gives "2) Next".
                    nodes.add(new MarkdownNode(MarkdownNode.LIST_ITEM, 0, m.group(1) + " " + inline(m.group(2))));
                } else if ((m = QUOTE.matcher(line)).matches()) {
                    addParagraph(nodes, paragraph);
                    nodes.add(new MarkdownNode(MarkdownNode.QUOTE, 0, inline(m.group(1))));
                } else {
                    // Plain lines are trimmed and joined by one space: "a" then "b" gives the
                    // paragraph "a b".
                    paragraph.append(paragraph.length() > 0 ? " " : "").append(line.trim());
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // An unclosed fence keeps its lines as code.
        if (code != null) {
            nodes.add(new MarkdownNode(MarkdownNode.CODE, 0, code.toString()));
        }
        addParagraph(nodes, paragraph);
        return nodes;
    }

    private static void addParagraph(List<MarkdownNode> nodes, StringBuilder paragraph) {
        if (paragraph.length() > 0) {
            nodes.add(new MarkdownNode(MarkdownNode.PARAGRAPH, 0, inline(paragraph.toString())));
            paragraph.setLength(0);
        }
    }

    /**
     * Drops inline marks: images and links keep their text, and bold, strike and code marks go.
     */
    private static String inline(String text) {
        // Example: "![logo](a.png) is **bold** `x`" gives "logo is bold x"; single * or _ emphasis
        // stays as written.
        return text.replaceAll("!?\\[([^\\]]*)\\]\\([^)]*\\)", "$1")
                .replace("**", "").replace("__", "").replace("~~", "").replace("`", "");
    }
}

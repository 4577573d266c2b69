/*
 * Turns a selection rectangle over a page's lines of words into callbacks to a TextProcessor. The
 * lines nearest the rectangle's top-left and bottom-right corners become the first and last lines,
 * and they are swapped if out of order. Each line from the first to the last gets onStartLine, the
 * words inside its horizontal limits, and onEndLine. Words crossing a limit are trimmed to a
 * proportional share of their characters. Lines above the first line still get start and end
 * callbacks with no words between them.
 */
package com.bravizo.reader.core;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class TextSelector {
    private final TextWord[][] mText;
    private final RectF mSelectBox;

    public TextSelector(TextWord[][] text, RectF selectBox) {
        mText = text;
        mSelectBox = selectBox;
    }

    public void select(TextProcessor tp) {
        // When either input is null, no callbacks are made at all.
        if (mText == null || mSelectBox == null) return;

        TextWord[] firstLine = getCloserLine(mSelectBox.left, mSelectBox.top);
        TextWord[] lastLine = getCloserLine(mSelectBox.right, mSelectBox.bottom);
        List<TextWord[]> text = new ArrayList<TextWord[]>();
        text.addAll(Arrays.asList(mText));

        // indexOf compares arrays by reference, and this orders the two lines when the box was
        // dragged upward.
        if (text.indexOf(firstLine) > text.indexOf(lastLine)) {
            TextWord[] tmp = firstLine;
            firstLine = lastLine;
            lastLine = tmp;
        }

        boolean processing = false;
        for (TextWord[] t : text) {
            boolean checkStartLine = false;
            boolean checkEndLine = false;
            float start = Float.NEGATIVE_INFINITY;
            float end = Float.POSITIVE_INFINITY;
            if (t.equals(firstLine)) {
                processing = true;
                checkStartLine = true;
            }
            if (t.equals(lastLine)) {
                checkEndLine = true;
            }
            // On a single line the limits are the box's left and right in either order. Otherwise
            // the first line is limited only on the left and the last line only on the right, and
            // middle lines keep infinite limits.
            if (checkStartLine && checkEndLine) {
                start = Math.min(mSelectBox.left, mSelectBox.right);
                end = Math.max(mSelectBox.left, mSelectBox.right);
            } else if (checkStartLine) {
                start = mSelectBox.left;
            } else if (checkEndLine) {
                end = mSelectBox.right;
            }
            tp.onStartLine();
            if (processing) {
                for (TextWord w : t) {
                    // Words wholly outside the limits are skipped; a word whose edge exactly
                    // touches a limit is kept.
                    if (w.right < start) continue;
                    if (w.left > end) continue;

                    int subStart = 0;
                    int subEnd = w.w.length();

                    TextWord newWord = new TextWord();
                    newWord.w = w.w;
                    newWord.left = w.left;
                    newWord.right = w.right;
                    newWord.top = w.top;
                    newWord.bottom = w.bottom;

                    // Empty words skip trimming and are passed on with their full box.
                    if (w.w.length() > 0) {
                        if (w.right > end && w.left <= end) {
                            float actualLength = w.width() - (w.right - end);
                            int charLength = w.w.length();
                            // A word 100 wide with 5 chars and the end 30 past its left keeps
                            // ceil(30/100 * 5) = 2 chars, and its right edge moves to left + 2/5 *
                            // 100 = 40.
                            subEnd = (int)Math.ceil((actualLength / w.width()) * w.w.length());
                            actualLength = (float)subEnd / charLength * w.width();
                            newWord.right = w.left + actualLength;
                        }
                        if (w.left < start && w.right >= start) {
                            float actualLength = w.width() - (start - w.left);
                            int charLength = w.w.length();
                            // number of characters kept from the end of the word
                            int keptChars = (int)Math.ceil((actualLength / w.width()) * w.w.length());
                            actualLength = (float)keptChars / charLength * w.width();
                            // With the same 100-wide, 5-char word and the start 30 past its left,
                            // ceil(70/100 * 5) = 4 chars are kept, so subStart is 1 and left
                            // becomes right - 80.
                            subStart = charLength - keptChars;
                            newWord.left = w.right - actualLength;
                        }

                        newWord.w = w.w.substring(subStart, subEnd);
                    }

                    tp.onWord(newWord);
                }
            }
            tp.onEndLine(checkStartLine, checkEndLine);
            // Stops after the last line, so later lines get no callbacks.
            if (t.equals(lastLine)) break;
        }
    }

    /**
     * Returns the first line whose bounding box contains the point; otherwise it returns the line
     * at the smallest straight-line distance from its box, with ties keeping the earlier line.
     */
    public TextWord[] getCloserLine(float x, float y) {
        TextWord[] result = null;
        // Returns null when mText is empty or every line is at least 999999 units away.
        float smallest = 999999;
        for (TextWord[] line : mText) {
            RectF box = new RectF();
            for (int i = 0; i < line.length; ++i) {
                // The box starts empty, so the first union adopts the first word's bounds, and a
                // line with no words keeps a zero box at the origin.
                box.union((RectF)line[i]);
            }
            if (box.contains(x, y)) {
                return line;
            }

            float xDist = 0;
            float yDist = 0;
            if (x < box.left) {
                xDist = box.left - x;
            } else if (x > box.right) {
                xDist = x - box.right;
            }

            if (y < box.top) {
                yDist = box.top - y;
            } else if (y > box.bottom) {
                yDist = y - box.bottom;
            }

            double val = Math.sqrt(xDist * xDist + yDist * yDist);
            if (val < smallest) {
                smallest = (float)val;
                result = line;
            }
        }
        return result;
    }

}

/*
 * Callbacks TextSelector makes for each line: onStartLine, onWord for each selected word, then
 * onEndLine with first-line and last-line flags.
 */
package com.bravizo.reader.core;

interface TextProcessor {
    void onStartLine();
    void onWord(TextWord word);
    void onEndLine(boolean checkStartLine, boolean checkEndLine);
}

/*
 * Holds one scan session's directory and output paths, label, creation timestamp and ordered page
 * results, as plain get/set state with no validation or copying.
 */
package com.bravizo.pdfscan.model;

import java.util.ArrayList;
import java.util.List;

public class ScanSession {
    private String dirPath;
    private String outputPath;
    private String label;
    private long timestamp;

    /**
     * Starts as an empty list, and getPages returns this same list, so callers who add pages to it
     * change the session directly.
     */
    private List<PageResult> pages;

    public ScanSession(){
        pages = new ArrayList<>();
    }

    public String getOutputPath() {
        return outputPath;
    }

    public void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }

    public String getDirPath() {
        return dirPath;
    }

    public void setDirPath(String dirPath) {
        this.dirPath = dirPath;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public List<PageResult> getPages() {
        return pages;
    }

    public void setPages(List<PageResult> pages) {
        this.pages = pages;
    }
}

package com.bravizo.reader.model.db;

/**
 * One chapter of a TXT book's table of contents: its title (content) and where the title and the
 * chapter text start in the file and how long they are, with the page the chapter starts on.
 */
public class TxtIndex {
    private Long id;
    private String md5;
    private int page;
    private String content;
    private int startPosition;
    private int length;
    private int contentStartPosition;
    private int contentLength;

    public Long getIdAlias() {
        return id;
    }

    public void setIdAlias(Long id) {
        this.id = id;
    }

    public String getMd5Alias() {
        return md5;
    }

    public void setMd5Alias(String md5) {
        this.md5 = md5;
    }

    public int getPageAlias() {
        return page;
    }

    public void setPageAlias(int page) {
        this.page = page;
    }

    public String getContentAlias() {
        return content;
    }

    public void setContentAlias(String content) {
        this.content = content;
    }

    public int getStartPositionAlias() {
        return startPosition;
    }

    public void setStartPositionAlias(int startPosition) {
        this.startPosition = startPosition;
    }

    public int getLengthAlias() {
        return length;
    }

    public void setLengthAlias(int length) {
        this.length = length;
    }

    public int getContentStartPositionAlias() {
        return contentStartPosition;
    }

    public void setContentStartPositionAlias(int contentStartPosition) {
        this.contentStartPosition = contentStartPosition;
    }

    public int getContentLengthAlias() {
        return contentLength;
    }

    public void setContentLengthAlias(int contentLength) {
        this.contentLength = contentLength;
    }
}

/*
 * Read-only holder of a document's fields. Nothing in the class sets them, so a new instance has
 * null strings and a page count of 0 until it is filled from outside.
 */
package com.bravizo.reader.model;

/**
 * Document fields a downloaded DocumentRecord is built from.
 */
public class DocInfo {

    private String p_code;
    private String p_id;
    private String username;
    private String image;
    private String title;
    private int pagecount;
    private String docformat;

    public String getP_code() {
        return p_code;
    }

    public String getP_id() {
        return p_id;
    }

    public String getUsername() {
        return username;
    }

    public String getImage() {
        return image;
    }

    public String getTitle() {
        return title;
    }

    public int getPagecount() {
        return pagecount;
    }

    public String getDocformat() {
        return docformat;
    }
}

/*
 * Holds one annotation's content fields, readable only through getters. When Gson fills it, a key
 * missing from the JSON leaves its field at the default: null for the strings and 0 for ct and
 * lmt.
 */
package com.bravizo.reader.model;

/**
 * Content JSON of one online annotation, read with Gson: t type, st subtype, p page, r rects,
 * pl point list, ct and lmt times.
 */
public class AnnotationContent {

    private String t;
    private String st;
    private String p;
    private String r;
    private String pl;
    private long ct;
    private long lmt;

    public String getT() {
        return t;
    }

    public String getSt() {
        return st;
    }

    public String getP() {
        return p;
    }

    public String getR() {
        return r;
    }

    public String getPl() {
        return pl;
    }

    public long getCt() {
        return ct;
    }

    public long getLmt() {
        return lmt;
    }
}

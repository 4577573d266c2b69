/*
 * Public mutable fields carry a result code and, when the three-argument constructor is used, the
 * paper code and version.
 */
package com.bravizo.lib.model;

/**
 * Outcome of reading an xdf header in the background: code 0 opens the reader, 1 and 2 are parse
 * failures, 3 expired, 4 online only, 5 unsupported version, 6 network needed. pCode and version
 * are set for codes 0 and 4.
 */
public class ParseResult {

    public int code;
    public String pCode;
    public int version;

    /**
     * Failure form: pCode stays null and version stays 0.
     */
    public ParseResult(int code) {
        this.code = code;
    }

    public ParseResult(int code, String pCode, int version) {
        this.code = code;
        this.pCode = pCode;
        this.version = version;
    }
}

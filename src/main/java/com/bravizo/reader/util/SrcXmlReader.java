/*
 * Adds nothing to DocSrcDownloader; its constructor only hands the callback on.
 */
package com.bravizo.reader.util;

/**
 * Reads a document's saved docSrc.xml (getSrcXml) without downloading anything.
 */
public class SrcXmlReader extends DocSrcDownloader {

    public SrcXmlReader(SrcCallback callback) {
        super(callback);
    }
}

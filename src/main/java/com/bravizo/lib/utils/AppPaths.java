/*
 * Builds one cache folder under the save path that ReaderApp reports, and creates it with any
 * missing parents when the class is first loaded.
 */
package com.bravizo.lib.utils;

import com.bravizo.reader.ReaderApp;

import java.io.File;

/**
 * Fixed app directories under ReaderApp's save path; read only after ReaderApp.init.
 */
public class AppPaths {

    /**
     * Where mobi/azw books converted to epub and markdown files converted to pdf are kept.
     */
    public static final File CACHE_BOOK_DIR = new File(ReaderApp.getInstance().getSavePath(),
            "doc88" + File.separator + "cache" + File.separator + "book");

    static {
        // Runs once, on first use of the class; mkdirs also returns false when the folder already
        // exists, so its result is not checked.
        CACHE_BOOK_DIR.mkdirs();
    }
}

/*
 * Classifies files by the text after the last dot, lower-cased, so callers may pass either a bare
 * format or a full name; the ebook, pdf and document checks all run through formatOf.
 */
package com.bravizo.doc88lib.util;

/**
 * Format checks that take either a format name ("pdf") or a file name or path ("a/b.pdf").
 */
public class FileFormats {
    /** Ebook formats that are converted to epub before reading. */
    private static final String[] EBOOK_FORMATS = {"mobi", "azw", "azw3", "azw4"};

    /**
     * Null gives "", which matches nothing; "a/b.PDF" gives "pdf", and "Mobi", having no dot,
     * gives "mobi".
     */
    private static String formatOf(String nameOrFormat) {
        if (nameOrFormat == null) {
            return "";
        }
        int dot = nameOrFormat.lastIndexOf('.');
        return (dot >= 0 ? nameOrFormat.substring(dot + 1) : nameOrFormat).toLowerCase();
    }

    public static boolean isEbookFormat(String nameOrFormat) {
        String format = formatOf(nameOrFormat);
        for (String ebook : EBOOK_FORMATS) {
            if (ebook.equals(format)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isPdf(String nameOrFormat) {
        return "pdf".equals(formatOf(nameOrFormat));
    }

    /** Documents the reader shows page by page: pdf, Office documents (doc, ppt, xls and their x forms) and caj. */
    public static boolean isDocumentFormat(String nameOrFormat) {
        // CommonUtils.isDocumentExtension receives the bare lower-cased extension.
        return isPdf(nameOrFormat) || CommonUtils.isDocumentExtension(formatOf(nameOrFormat));
    }
}

/*
 * Pairs a document's summary, held in the nested Doc, with its DocumentRecord row, plus a
 * selection index that callers set to order the merge. Doc values are fixed by its constructor,
 * and only selectIndex changes afterwards.
 */
package com.bravizo.lib.model;

import com.bravizo.lib.model.db.DocumentRecord;

/**
 * A document picked for merging: the document, its local record and its position in the
 * selection.
 */
public class MergeItem {

    private Doc doc;
    private DocumentRecord record;
    private int selectIndex;

    /**
     * Keeps the given references, and selectIndex starts at 0.
     */
    public MergeItem(Doc doc, DocumentRecord record) {
        this.doc = doc;
        this.record = record;
    }

    public Doc getDoc() {
        return doc;
    }

    public DocumentRecord getRecord() {
        return record;
    }

    public int getSelectIndex() {
        return selectIndex;
    }

    public void setSelectIndex(int selectIndex) {
        this.selectIndex = selectIndex;
    }

    /**
     * fileSize is a long and pageCount an int. Neither has a setter, so both keep their
     * constructor values.
     */
    public static class Doc {
        private String docId;
        private String title;
        private String fileName;
        private int pageCount;
        private long fileSize;
        private String overdate;

        public Doc(String docId, String title, String fileName, int pageCount, long fileSize) {
            this.docId = docId;
            this.title = title;
            this.fileName = fileName;
            this.pageCount = pageCount;
            this.fileSize = fileSize;
        }

        public String getDocId() {
            return docId;
        }

        public String getTitle() {
            return title;
        }

        public String getFileName() {
            return fileName;
        }

        public int getPageCount() {
            return pageCount;
        }

        public long getFileSize() {
            return fileSize;
        }

        public String getOverdate() {
            return overdate;
        }
    }
}

/*
 * Entity with only a nullable id, which stays null until EpubChapterDao inserts it.
 */
package com.bravizo.reader.model.db;

/**
 * A chapter of an EPUB book, kept by its row id.
 */
public class EpubChapter {
    private Long id;

    public Long getIdValue() {
        return id;
    }

    public void setIdValue(Long id) {
        this.id = id;
    }
}

/*
 * Entity for one row of t_annotation_page as mapped by DocumentRecord2Dao, plus a list of Postil
 * marks. The DAO writes and reads only the six column fields. sections is neither stored nor
 * loaded by it, so it stays null on a loaded record until setSections is called.
 */
package com.bravizo.reader.model.db;

import java.util.List;

/**
 * The annotations of one page of a document: who made them (title, the token), the document's
 * paper code (author), the page (summary), the server's JSON (path) and a local write counter
 * (language). Its marks are the Postil rows with the same paper code and page, attached as
 * sections when the record is read.
 */
public class DocumentRecord2 {
    /**
     * Null until the row is inserted; the DAO then writes the generated id back.
     */
    private Long rowId;
    private String title;
    /**
     * Stored in column p_code, which the DAO's Properties call pCode.
     */
    private String author;
    /**
     * Stored in column page.
     */
    private String summary;
    private String path;
    /**
     * Kept as a string, and its column is TEXT as well.
     */
    private String language;
    private List<Postil> sections;

    public Long getRowIdValue() {
        return rowId;
    }

    public void setRowIdValue(Long rowId) {
        this.rowId = rowId;
    }

    public String getTitleValue() {
        return title;
    }

    public void setTitleValue(String title) {
        this.title = title;
    }

    public String getAuthorValue() {
        return author;
    }

    public void setAuthorValue(String author) {
        this.author = author;
    }

    public String getSummaryValue() {
        return summary;
    }

    public void setSummaryValue(String summary) {
        this.summary = summary;
    }

    public String getPathValue() {
        return path;
    }

    public void setPathValue(String path) {
        this.path = path;
    }

    public String getLanguageValue() {
        return language;
    }

    public void setLanguageValue(String language) {
        this.language = language;
    }

    public List<Postil> getSections() {
        return sections;
    }

    public void setSections(List<Postil> sections) {
        this.sections = sections;
    }
}

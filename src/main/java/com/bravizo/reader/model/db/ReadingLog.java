/*
 * Holds one row of the t_readinglog table as a plain object with fourteen fields, which
 * ReadingLogDao fills from a cursor and reads back when binding insert or update statements.
 * Several differently named getter and setter pairs read and write the same field, so a value set
 * through any alias is the value the DAO persists. No setter or constructor checks its input: any
 * field may hold any value, including null for the object-typed ones.
 */
package com.bravizo.reader.model.db;

import java.util.Date;

public class ReadingLog {

    /**
     * Kept in the file_path column; may be null, in which case the DAO leaves that statement
     * parameter NULL.
     */
    private String filePath;

    private String pCode;

    private String username;

    /**
     * A primitive, so it defaults to 0 and can never be null; the matching page column is declared
     * NOT NULL and the DAO binds it unconditionally.
     */
    private int page;

    /**
     * The DAO stores this as epoch milliseconds from getTime() and rebuilds it with new
     * Date(long); a null date becomes a NULL column and reads back as null.
     */
    private Date date;

    private String image;

    private String title;

    /**
     * A primitive like page, so it defaults to 0 and maps to a NOT NULL column.
     */
    private int pagecount;

    private String docformat;

    /**
     * Boxed Long so that null can mark an entity that has no row yet; the DAO's hasKey tests this,
     * and after an insert the DAO writes the generated row id back through setId.
     */
    private Long id;

    private String pId;

    private String md5;

    /**
     * Both this and lastModified are primitive longs, bound without a null check, so an unset
     * value is stored as 0.
     */
    private long fileSize;

    private long lastModified;

    /**
     * Parameter order follows the table's column order, with id at position 0 through lastModified
     * at 13, and ReadingLogDao.readEntity passes cursor columns in exactly this order; reordering
     * parameters would silently put values in the wrong fields.
     */
    public ReadingLog(Long id, String filePath, String pCode, String username, int page,
            Date date, String image, String title, int pagecount,
            String docformat, String pId, String md5, long fileSize,
            long lastModified) {
        this.filePath = filePath;
        this.pCode = pCode;
        this.username = username;
        this.page = page;
        this.date = date;
        this.image = image;
        this.title = title;
        this.pagecount = pagecount;
        this.docformat = docformat;
        this.id = id;
        this.pId = pId;
        this.md5 = md5;
        this.fileSize = fileSize;
        this.lastModified = lastModified;
    }

    /**
     * Leaves every reference field null and every numeric field 0, so persisting it as is inserts
     * a new row with a generated id and zero counts.
     */
    public ReadingLog() {
    }

    /**
     * One of three accessor pairs over pCode, together with getPCode and getPCodeValue; all of
     * them read and write the same field.
     */
    public String getP_code() {
        return pCode;
    }

    public void setP_code(String pCode) {
        this.pCode = pCode;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public Date getDate() {
        return date;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getPagecount() {
        return pagecount;
    }

    public void setPagecount(int pagecount) {
        this.pagecount = pagecount;
    }

    public String getDocformat() {
        return docformat;
    }

    public void setDocformat(String docformat) {
        this.docformat = docformat;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getP_id() {
        return pId;
    }

    public void setP_id(String pId) {
        this.pId = pId;
    }

    /**
     * Alias of getFilePath and setFilePath over the same field.
     */
    public String getFilePathValue() {
        return this.filePath;
    }

    public void setFilePathValue(String filePath) {
        this.filePath = filePath;
    }

    public String getMd5Value() {
        return this.md5;
    }

    public void setMd5Value(String md5) {
        this.md5 = md5;
    }

    public long getFileSizeValue() {
        return this.fileSize;
    }

    public void setFileSizeValue(long fileSize) {
        this.fileSize = fileSize;
    }

    public long getLastModifiedValue() {
        return this.lastModified;
    }

    public void setLastModifiedValue(long lastModified) {
        this.lastModified = lastModified;
    }

    public String getPCodeValue() {
        return this.pCode;
    }

    public void setPCodeValue(String pCode) {
        this.pCode = pCode;
    }

    public String getUsernameValue() {
        return this.username;
    }

    public void setUsernameValue(String username) {
        this.username = username;
    }

    public int getPageValue() {
        return this.page;
    }

    public void setPageValue(int page) {
        this.page = page;
    }

    public Date getDateValue() {
        return this.date;
    }

    public void setDateValue(Date date) {
        this.date = date;
    }

    public String getImageValue() {
        return this.image;
    }

    public void setImageValue(String image) {
        this.image = image;
    }

    public String getTitleValue() {
        return this.title;
    }

    public void setTitleValue(String title) {
        this.title = title;
    }

    public int getPagecountValue() {
        return this.pagecount;
    }

    public void setPagecountValue(int pagecount) {
        this.pagecount = pagecount;
    }

    public String getDocformatValue() {
        return this.docformat;
    }

    public void setDocformatValue(String docformat) {
        this.docformat = docformat;
    }

    public String getPIdValue() {
        return this.pId;
    }

    public void setPIdValue(String pId) {
        this.pId = pId;
    }

    /**
     * Alias of getId and setId; the DAO itself only uses getId and setId.
     */
    public Long getIdValue() {
        return this.id;
    }

    public void setIdValue(Long id) {
        this.id = id;
    }

    /**
     * ReadingLogDao uses this for getKey, hasKey and bindValues, and calls setId with the new row
     * id after each insert.
     */
    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getFilePath() {
        return this.filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getPCode() {
        return this.pCode;
    }

    public void setPCode(String pCode) {
        this.pCode = pCode;
    }

    /**
     * The Field-suffixed accessors for username, page, date, image, title, pagecount and docformat
     * are the ones ReadingLogDao calls when binding and reading rows, so they decide what is
     * persisted for those columns.
     */
    public String getUsernameField() {
        return this.username;
    }

    public void setUsernameField(String username) {
        this.username = username;
    }

    public int getPageField() {
        return this.page;
    }

    public void setPageField(int page) {
        this.page = page;
    }

    public Date getDateField() {
        return this.date;
    }

    public void setDateField(Date date) {
        this.date = date;
    }

    public String getImageField() {
        return this.image;
    }

    public void setImageField(String image) {
        this.image = image;
    }

    public String getTitleField() {
        return this.title;
    }

    public void setTitleField(String title) {
        this.title = title;
    }

    public int getPagecountField() {
        return this.pagecount;
    }

    public void setPagecountField(int pagecount) {
        this.pagecount = pagecount;
    }

    public String getDocformatField() {
        return this.docformat;
    }

    public void setDocformatField(String docformat) {
        this.docformat = docformat;
    }

    public String getPId() {
        return this.pId;
    }

    public void setPId(String pId) {
        this.pId = pId;
    }

    /**
     * Used by the DAO for the md5 column; getMd5Value reads the same field.
     */
    public String getMd5() {
        return this.md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public long getFileSize() {
        return this.fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public long getLastModified() {
        return this.lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }
}

/*
 * Carries one upload task as plain fields with two accessor sets over the same fields. The
 * 24-argument constructor and the ...Value pairs follow the DAO's column order, while the shorter
 * getters and setters serve other callers, so a value written through one set reads back through
 * the other. Accessor names often differ from the field they touch, so go by the field each method
 * returns or writes, not by its name. The DocumentRecord constructor starts a new task from a
 * record. getState and setState work on the in-memory percent, kept apart from the state column.
 */
package com.bravizo.lib.model.db;

import java.io.Serializable;

/**
 * One document of the cloud box's upload list: a local file, or a folder, with the box file it
 * becomes. The fields are the columns of t_box_file_upload; DownloadTaskDao reads and writes them
 * through the ...Value accessors, and the same fields are read and written through the accessors
 * without the suffix; the upload status is the retry count. The progress (getState),
 * firstFinished and sourceUrl only live while the upload runs.
 */
public class DownloadTask implements Serializable {
    /**
     * Row key; null until the DAO inserts the task, and separate from the id field, which getId
     * returns.
     */
    private Long dbId;
    /**
     * Read by getId and getNameValue and written by setName and setNameValue; the DocumentRecord
     * constructor fills it with the record's local path.
     */
    private String id;
    private String name;
    /**
     * Read by getItemType, getAuthor and getAuthorValue alike, so writing it through setAuthor
     * also changes what getItemType reports.
     */
    private String type;
    private String format;
    private String createTime;
    private String username;
    private String nickName;
    private String face;
    private String memberId;
    private String parentId;
    private String pCode;
    private String pId;
    /**
     * Copied from the record's source type and reached through the Pages accessors.
     */
    private int fro;
    private long size;
    /**
     * Boxed, unlike lastModified, so it can stay null. setLastModified and setLastModifiedValue
     * write it; the lastModified field is under the DownloadedBytes accessors instead.
     */
    private Long openTime;
    private String imagePath;
    private String filePath;
    private int pageNumber;
    private String md5;
    private long lastModified;
    private String targetFolderId;
    /**
     * The persisted status, reached through the RetryCount accessors; getState and setState never
     * touch it.
     */
    private int state;
    /**
     * Reached through the StartTime accessors; the DocumentRecord constructor leaves it at 0.
     */
    private long uploadStartPosition;

    /** Upload progress in percent. */
    private int percent;
    /**
     * Not a column and set by neither filling constructor, so it is false until setFirstFinished
     * is called; isM_first_finished reads it.
     */
    private boolean firstFinished;
    /** The upload address with its parameters, for an upload that is queued. */
    private String sourceUrl;

    /**
     * Leaves every field at its default: null for objects, and 0 or false for primitives.
     */
    public DownloadTask() {
    }

    /**
     * Argument order matches the column order in DownloadTaskDao.readEntity, index 0 through 23.
     */
    public DownloadTask(Long dbId, String id, String name, String type, String format, String createTime, String username, String nickName, String face, String memberId, String parentId, String pCode, String pId, int fro, long size, Long openTime, String imagePath, String filePath, int pageNumber, String md5, long lastModified, String targetFolderId, int state, long uploadStartPosition) {
        this.dbId = dbId;
        this.id = id;
        this.name = name;
        this.type = type;
        this.format = format;
        this.createTime = createTime;
        this.username = username;
        this.nickName = nickName;
        this.face = face;
        this.memberId = memberId;
        this.parentId = parentId;
        this.pCode = pCode;
        this.pId = pId;
        this.fro = fro;
        this.size = size;
        this.openTime = openTime;
        this.imagePath = imagePath;
        this.filePath = filePath;
        this.pageNumber = pageNumber;
        this.md5 = md5;
        this.lastModified = lastModified;
        this.targetFolderId = targetFolderId;
        this.state = state;
        this.uploadStartPosition = uploadStartPosition;
    }

    /**
     * An upload of a recorded document: the record's columns are the same ones under its own
     * names. The key is left null, so the task gets its own row.
     */
    public DownloadTask(DocumentRecord record) {
        // Fields not copied here (nickName, face, targetFolderId and uploadStartPosition) keep
        // their defaults, as do percent, firstFinished and sourceUrl.
        this.id = record.getLocalPathValue();
        this.name = record.getFileNameValue();
        this.type = record.getFileExtensionValue();
        this.format = record.getRemoteUrlValue();
        this.createTime = record.getCloudIdValue();
        this.username = record.getFileTitleValue();
        this.memberId = record.getMd5HashValue();
        this.parentId = record.getParentIdValue();
        this.pCode = record.getUserIdValue();
        this.pId = record.getItemTypeValue();
        this.fro = record.getSourceTypeValue();
        this.size = record.getFileSizeValue();
        this.openTime = record.getModifiedTimeValue();
        this.imagePath = record.getCoverUrlValue();
        this.filePath = record.getAuthorValue();
        this.pageNumber = record.getGenerateTypeValue();
        this.md5 = record.getSavePathValue();
        this.lastModified = record.getDownloadTimeValue();
        this.state = record.getStatusValue();
    }

    /**
     * Returns the row key dbId, not the id field that getId returns.
     */
    public Long getIdValue() {
        return dbId;
    }

    public void setIdValue(Long dbId) {
        this.dbId = dbId;
    }

    /**
     * Returns the id field, the same value getId gives.
     */
    public String getNameValue() {
        return id;
    }

    public void setNameValue(String id) {
        this.id = id;
    }

    public String getTitleValue() {
        return name;
    }

    public void setTitleValue(String name) {
        this.name = name;
    }

    public String getAuthorValue() {
        return type;
    }

    public void setAuthorValue(String type) {
        this.type = type;
    }

    public String getCategoryValue() {
        return format;
    }

    public void setCategoryValue(String format) {
        this.format = format;
    }

    public String getPublisherValue() {
        return createTime;
    }

    public void setPublisherValue(String createTime) {
        this.createTime = createTime;
    }

    public String getSummaryValue() {
        return username;
    }

    public void setSummaryValue(String username) {
        this.username = username;
    }

    public String getFileNameValue() {
        return nickName;
    }

    public void setFileNameValue(String nickName) {
        this.nickName = nickName;
    }

    public String getSavePathValue() {
        return face;
    }

    public void setSavePathValue(String face) {
        this.face = face;
    }

    public String getCoverUrlValue() {
        return memberId;
    }

    public void setCoverUrlValue(String memberId) {
        this.memberId = memberId;
    }

    public String getThumbnailUrlValue() {
        return parentId;
    }

    public void setThumbnailUrlValue(String parentId) {
        this.parentId = parentId;
    }

    public String getFileUrlValue() {
        return pCode;
    }

    public void setFileUrlValue(String pCode) {
        this.pCode = pCode;
    }

    public String getRemarkValue() {
        return pId;
    }

    public void setRemarkValue(String pId) {
        this.pId = pId;
    }

    public int getPagesValue() {
        return fro;
    }

    public void setPagesValue(int fro) {
        this.fro = fro;
    }

    public long getFileSizeValue() {
        return size;
    }

    public void setFileSizeValue(long size) {
        this.size = size;
    }

    public Long getLastModifiedValue() {
        return openTime;
    }

    public void setLastModifiedValue(Long openTime) {
        this.openTime = openTime;
    }

    public String getLocalPathValue() {
        return imagePath;
    }

    public void setLocalPathValue(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getRemoteUrlValue() {
        return filePath;
    }

    public void setRemoteUrlValue(String filePath) {
        this.filePath = filePath;
    }

    /**
     * Returns pageNumber, which is not the upload percent that getState reports.
     */
    public int getProgressValue() {
        return pageNumber;
    }

    public void setProgressValue(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public String getErrorMessageValue() {
        return md5;
    }

    public void setErrorMessageValue(String md5) {
        this.md5 = md5;
    }

    public long getDownloadedBytesValue() {
        return lastModified;
    }

    public void setDownloadedBytesValue(long lastModified) {
        this.lastModified = lastModified;
    }

    public String getTagValue() {
        return targetFolderId;
    }

    public void setTagValue(String targetFolderId) {
        this.targetFolderId = targetFolderId;
    }

    /**
     * Returns the state field, the stored status.
     */
    public int getRetryCountValue() {
        return state;
    }

    public void setRetryCountValue(int state) {
        this.state = state;
    }

    public long getStartTimeValue() {
        return uploadStartPosition;
    }

    public void setStartTimeValue(long uploadStartPosition) {
        this.uploadStartPosition = uploadStartPosition;
    }

    /**
     * Writes the id field, the one getId and getNameValue read.
     */
    public void setName(String id) {
        this.id = id;
    }

    public String getTitle() {
        return name;
    }

    public void setTitle(String name) {
        this.name = name;
    }

    public String getAuthor() {
        return type;
    }

    public void setAuthor(String type) {
        this.type = type;
    }

    public String getCategory() {
        return format;
    }

    public void setCategory(String format) {
        this.format = format;
    }

    public String getPublisher() {
        return createTime;
    }

    public String getUserId() {
        return username;
    }

    public void setUserId(String username) {
        this.username = username;
    }

    public String getCoverUrl() {
        return memberId;
    }

    public String getThumbnailUrl() {
        return parentId;
    }

    public void setThumbnailUrl(String parentId) {
        this.parentId = parentId;
    }

    public String getFileUrl() {
        return pCode;
    }

    public void setFileUrl(String pCode) {
        this.pCode = pCode;
    }

    public String getRemark() {
        return pId;
    }

    public void setRemark(String pId) {
        this.pId = pId;
    }

    public long getFileSize() {
        return size;
    }

    public void setFileSize(long size) {
        this.size = size;
    }

    /**
     * Writes openTime; the lastModified field is written only by setDownloadedBytesValue and the
     * column constructor.
     */
    public void setLastModified(Long openTime) {
        this.openTime = openTime;
    }

    public String getLocalPath() {
        return imagePath;
    }

    public String getRemoteUrl() {
        return filePath;
    }

    public void setRemoteUrl(String filePath) {
        this.filePath = filePath;
    }

    /**
     * Returns pageNumber, the same as getProgressValue, and not the percent.
     */
    public int getProgress() {
        return pageNumber;
    }

    public String getErrorMessage() {
        return md5;
    }

    public void setErrorMessage(String md5) {
        this.md5 = md5;
    }

    public int getRetryCount() {
        return state;
    }

    public void setRetryCount(int state) {
        this.state = state;
    }

    public long getStartTime() {
        return uploadStartPosition;
    }

    public void setStartTime(long uploadStartPosition) {
        this.uploadStartPosition = uploadStartPosition;
    }

    /** The column names callers also use: format, item type ("1" for a folder) and id. */
    public String getFormat() {
        return format;
    }

    public String getItemType() {
        return type;
    }

    public String getId() {
        return id;
    }

    /**
     * Returns percent, the in-memory progress, not the state column; a task from either filling
     * constructor starts at 0.
     */
    public int getState() {
        return percent;
    }

    /**
     * Writes percent only, so the stored status changes solely through setRetryCount or
     * setRetryCountValue.
     */
    public void setState(int state) {
        this.percent = state;
    }

    /** The progress last reported, which setState records. */
    public int getSummaryLength() {
        return percent;
    }

    public boolean isM_first_finished() {
        return firstFinished;
    }

    /**
     * Paired with isM_first_finished, which reads the same field.
     */
    public void setFirstFinished(boolean firstFinished) {
        this.firstFinished = firstFinished;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    /**
     * Neither filling constructor sets this field, so a task rebuilt from its columns has it null
     * until it is set again.
     */
    public void setSourceUrl(String sourceUrl) {
        this.sourceUrl = sourceUrl;
    }
}

/*
 * Holds one file or folder record as plain mutable state, with no checks or behaviour beyond
 * storing values. Every field has two accessor pairs, one with a Value suffix and one without, and
 * both pairs read and write the same field, so callers may mix them freely. Int and String
 * constants give the codes for generateType, itemType and sourceType. A final group of setters
 * stores column-named values into other fields. A value set through one of those names is read
 * back through another, and the later of two writes to a shared field wins.
 */
package com.bravizo.lib.model.db;

/**
 * 文档记录实体类
 * 记录文件的完整信息
 */
public class DocumentRecord {

    // 记录ID
    private Long recordId;

    // 本地路径
    private String localPath;

    // 文件名
    private String fileName;

    // 显示名称
    private String fileTitle;

    // 文件扩展名
    private String fileExtension;

    // 远程URL
    private String remoteUrl;

    // 云关联ID
    private String cloudId;

    // MD5哈希值
    private String md5Hash;

    // 父文件夹ID
    private String parentId;

    // 所属用户ID
    private String userId;

    // 项类型：1=文件夹，2=文件
    private String itemType;

    // 文件来源
    private int sourceType;

    // 文件大小（字节）
    private long fileSize;

    // 修改时间（时间戳）
    private Long modifiedTime;

    // 封面URL
    private String coverUrl;

    // 作者
    private String author;

    // 生成类型：0=其他，1=提取，2=合并
    private int generateType;

    // 保存路径
    private String savePath;

    // 下载时间（时间戳）
    private long downloadTime;

    // 任务状态
    private int status;

    // 默认构造函数
    public DocumentRecord() {
        // Only these three Strings start empty rather than null. The other references stay null
        // and the numbers start at zero, so a fresh record reads as GENERATE_OTHER.
        this.localPath = "";
        this.userId = "";
        this.itemType = "";
    }

    // 参数构造函数
    public DocumentRecord(Long recordId, String localPath, String fileName, String fileTitle,
                          String fileExtension, String remoteUrl, String cloudId, String md5Hash,
                          String parentId, String userId, String itemType, int sourceType, long fileSize, Long modifiedTime,
                          String coverUrl, String author, int generateType, String savePath, long downloadTime, int status) {
        // Copies each argument straight into its field with no checks, so a null passed here stays
        // null instead of becoming the empty string the default constructor uses. Many
        // neighbouring parameters are Strings, so the compiler cannot catch arguments given in the
        // wrong order.
        this.recordId = recordId;
        this.localPath = localPath;
        this.fileName = fileName;
        this.fileTitle = fileTitle;
        this.fileExtension = fileExtension;
        this.remoteUrl = remoteUrl;
        this.cloudId = cloudId;
        this.md5Hash = md5Hash;
        this.parentId = parentId;
        this.userId = userId;
        this.itemType = itemType;
        this.sourceType = sourceType;
        this.fileSize = fileSize;
        this.modifiedTime = modifiedTime;
        this.coverUrl = coverUrl;
        this.author = author;
        this.generateType = generateType;
        this.savePath = savePath;
        this.downloadTime = downloadTime;
        this.status = status;
    }

    public static final int GENERATE_OTHER = 0;
    public static final int GENERATE_EXTRACT = 1;
    public static final int GENERATE_MERGE = 2;

    /**
     * Item types are Strings, so compare them with equals rather than ==. The empty default
     * itemType matches neither code.
     */
    public static final String TYPE_FOLDER = "1";
    public static final String TYPE_FILE = "2";


    /**
     * Source codes begin at 3, so the zero that a default-built record holds in sourceType is none
     * of them.
     */
    public static final int FROM_LOCAL = 3; //本地加载的
    public static final int FROM_ONLINE = 4;//在线浏览
    public static final int FROM_CLOUD = 5;//从云端加载的

    /**
     * From here down, the Value-suffixed accessors share their fields with the plain accessors
     * that follow. For example, this getter and getRecordId return the same recordId, which is
     * null until set.
     */
    public Long getRecordIdValue() {
        return recordId;
    }

    public void setRecordIdValue(Long recordId) {
        this.recordId = recordId;
    }

    public String getLocalPathValue() {
        return localPath;
    }

    public void setLocalPathValue(String localPath) {
        this.localPath = localPath;
    }

    public String getFileNameValue() {
        return fileName;
    }

    public void setFileNameValue(String fileName) {
        this.fileName = fileName;
    }

    public String getFileTitleValue() {
        return fileTitle;
    }

    public void setFileTitleValue(String fileTitle) {
        this.fileTitle = fileTitle;
    }

    public String getFileExtensionValue() {
        return fileExtension;
    }

    public void setFileExtensionValue(String fileExtension) {
        this.fileExtension = fileExtension;
    }

    public String getRemoteUrlValue() {
        return remoteUrl;
    }

    public void setRemoteUrlValue(String remoteUrl) {
        this.remoteUrl = remoteUrl;
    }

    public String getCloudIdValue() {
        return cloudId;
    }

    public void setCloudIdValue(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getMd5HashValue() {
        return md5Hash;
    }

    public void setMd5HashValue(String md5Hash) {
        this.md5Hash = md5Hash;
    }

    public String getParentIdValue() {
        return parentId;
    }

    public void setParentIdValue(String parentId) {
        this.parentId = parentId;
    }

    public String getUserIdValue() {
        return userId;
    }

    public void setUserIdValue(String userId) {
        this.userId = userId;
    }

    /**
     * No check limits sourceType to the FROM_ codes, so any int set here comes back unchanged.
     */
    public int getSourceTypeValue() {
        return sourceType;
    }

    public void setSourceTypeValue(int sourceType) {
        this.sourceType = sourceType;
    }

    public long getFileSizeValue() {
        return fileSize;
    }

    public void setFileSizeValue(long fileSize) {
        this.fileSize = fileSize;
    }

    /**
     * Boxed, so this returns null when never set. Assigning the result to a long unboxes it and
     * throws NullPointerException in that case, unlike fileSize and downloadTime, which default to
     * 0.
     */
    public Long getModifiedTimeValue() {
        return modifiedTime;
    }

    public void setModifiedTimeValue(Long modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    public String getCoverUrlValue() {
        return coverUrl;
    }

    public void setCoverUrlValue(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public String getAuthorValue() {
        return author;
    }

    public void setAuthorValue(String author) {
        this.author = author;
    }

    public int getGenerateTypeValue() {
        return generateType;
    }

    public void setGenerateTypeValue(int generateType) {
        this.generateType = generateType;
    }

    public String getSavePathValue() {
        return savePath;
    }

    public void setSavePathValue(String savePath) {
        this.savePath = savePath;
    }

    public long getDownloadTimeValue() {
        return downloadTime;
    }

    public void setDownloadTimeValue(long downloadTime) {
        this.downloadTime = downloadTime;
    }

    /**
     * Meant to hold one of the TYPE_ Strings, but any String set earlier, including a paper id
     * stored through setPaperIdValue, is returned as is.
     */
    public String getItemTypeValue() {
        return itemType;
    }

    public void setItemTypeValue(String itemType) {
        this.itemType = itemType;
    }

    public int getStatusValue() {
        return status;
    }

    public void setStatusValue(int status) {
        this.status = status;
    }

    /**
     * Plain-named accessors start here. Each pair touches the same field as its Value-suffixed
     * twin above, so a write through either one is seen by both.
     */
    public String getFileTitle() {
        return fileTitle;
    }

    public void setFileTitle(String fileTitle) {
        this.fileTitle = fileTitle;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public void setRemoteUrl(String remoteUrl) {
        this.remoteUrl = remoteUrl;
    }

    public String getFileExtension() {
        return fileExtension;
    }

    public void setFileExtension(String fileExtension) {
        this.fileExtension = fileExtension;
    }

    public String getMd5Hash() {
        return md5Hash;
    }

    public void setMd5Hash(String md5Hash) {
        this.md5Hash = md5Hash;
    }

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getSavePath() {
        return savePath;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public int getSourceType() {
        return sourceType;
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public Long getModifiedTime() {
        return modifiedTime;
    }

    public void setModifiedTime(Long modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    public int getGenerateType() {
        return generateType;
    }

    public void setGenerateType(int generateType) {
        this.generateType = generateType;
    }

    public long getDownloadTime() {
        return downloadTime;
    }

    public void setDownloadTime(long downloadTime) {
        this.downloadTime = downloadTime;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Long getRecordId() {
        return recordId;
    }

    public void setRecordId(Long recordId) {
        this.recordId = recordId;
    }

    /**
     * The names the table's columns go by: the file path is the author field, the format the
     * remote url, the paper code the user id, the paper id the item type, the cloud file id the
     * local path and the member id the md5 hash field.
     */
    public void setFilePath(String filePath) {
        // Overwrites author, so getAuthor and getAuthorValue then return the file path, and a
        // later setAuthor replaces it.
        this.author = filePath;
    }

    public void setFileType(String fileType) {
        // After this call, getRemoteUrl and getRemoteUrlValue return the file type. There is no
        // getter under the file type name.
        this.remoteUrl = fileType;
    }

    public String getPaperCodeValue() {
        // Reads userId, so it returns the same value as getUserId, including the empty string a
        // default-built record starts with.
        return userId;
    }

    public void setPaperCodeValue(String paperCode) {
        this.userId = paperCode;
    }

    public void setPaperIdValue(String paperId) {
        // Afterwards itemType holds the paper id, which need not equal TYPE_FOLDER or TYPE_FILE.
        this.itemType = paperId;
    }

    public void setFileIdValue(String fileId) {
        // Replaces localPath, including its empty default, so getLocalPath returns the file id.
        // Whichever of this method and setLocalPath runs last decides the stored value.
        this.localPath = fileId;
    }

    public void setMemberIdValue(String memberId) {
        // After this call, getMd5Hash and getMd5HashValue return the member id, and setMd5Hash
        // writes the same field.
        this.md5Hash = memberId;
    }
}

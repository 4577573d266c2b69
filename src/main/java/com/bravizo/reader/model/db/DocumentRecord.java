/*
 * Holds one document's record as plain mutable fields: identifiers, title and image, page position
 * and count, byte offsets, download state, progress and timestamps. A record is filled from a
 * DocInfo, by the 25-argument constructor, or field by field after the no-argument constructor.
 * Many fields have several accessor pairs under different names, such as getPage, getPageIndex and
 * getPageValue, and all of them read and write the same field, so a value set through one name is
 * seen through the others. Setters store the reference they are given, so a Date passed in stays
 * shared with the caller.
 */
package com.bravizo.reader.model.db;

import com.bravizo.reader.model.DocInfo;

import java.io.Serializable;
import java.util.Date;

public class DocumentRecord  implements Serializable{

	/**
	 * Starts as an empty string rather than null, so a record from the no-argument constructor
	 * returns "" from getP_id, getPId and getPIdValue; the DocInfo constructor overwrites it with
	 * whatever DocInfo returns, which may be null.
	 */
	private String pId="";//下载的Id
	private String pCode;//概念类的id
	private String username;
	/**
	 * Starts at -1, and neither the DocInfo constructor nor the no-argument constructor changes
	 * it, so such a record reports page -1 until a page is set.
	 */
	private int page=-1; //当前页
	private Date date; 
	private String image;
	private String title;
	private int pageCount; 
	private String docFormat; // 文件格式
	private int score; 
	private String owner; 
	/**
	 * Like pId, starts as an empty string; only the 25-argument constructor or a docKey setter
	 * replaces it.
	 */
	private String docKey=""; 
	
	/**
	 * A boxed Long, so it stays null until the 25-argument constructor or
	 * setRecordId/setRecordIdValue sets it; unboxing it to a long while null throws
	 * NullPointerException.
	 */
	private Long recordId; ////记录Id
	private String fileName;///文件名
	private String memberId;//memberId
	private String nickName;//用户昵称
	private String subtitle;//用户签名
	private String face;//头像
	private Date readDate;//阅读时间
	private String tag;
	/**
	 * Both offsets default to 0 and their setters accept any long, with no check that the start is
	 * not past the end.
	 */
	private long offsetStart=0;
	private long offsetEnd=0;
	private String category;
	private String source;
	/**
	 * The int default of 0 equals DOC_DOWNLOAD_NOT, so a record that never had this set reads as
	 * not downloaded.
	 */
	private int downloadState;
	private String memo;
	/**
	 * Neither constructor assigns this, progress or updateTime, so they keep false, 0 and 0 until
	 * their own setters are called.
	 */
	private boolean firstFinished=false;
	private float progress=0;
	private long updateTime=0;
	
	
	/**
	 * @return the pageCount
	 */
	public int getPagecount() {
		return pageCount;
	}

	/**
	 * @param pageCount the pageCount to set
	 */
	public void setPagecount(int pageCount) {
		this.pageCount = pageCount;
	}


	/**
	 * @return the docFormat
	 */
	public String getDocformat() {
		return docFormat;
	}

	/**
	 * @param docFormat the docFormat to set
	 */
	public void setDocformat(String docFormat) {
		this.docFormat = docFormat;
	}

	/**
	 * @return the date
	 */
	public Date getDate() {
		return date;
	}

	/**
	 * @param date the date to set
	 */
	public void setDate(Date date) {
		this.date = date;
	}

	/**
	 * @return the score
	 */
	public int getScore() {
		return score;
	}

	/**
	 * @param score the score to set
	 */
	public void setScore(int score) {
		this.score = score;
	}

	/**
	 * @return the owner
	 */
	public String getOwner() {
		return owner;
	}

	/**
	 * @param owner the owner to set
	 */
	public void setOwner(String owner) {
		this.owner = owner;
	}

	/**
	 * @return the pId
	 */
	public String getP_id() {
		return pId;
	}

	/**
	 * @param pId the pId to set
	 */
	public void setP_id(String pId) {
		this.pId = pId;
	}

	/**
	 * @return the page
	 */
	public int getPage() {
		return page;
	}

	/**
	 * @param page the page to set
	 */
	public void setPage(int page) {
		this.page = page;
	}

	/**
	 * @return the username
	 */
	public String getUsername() {
		return username;
	}

	/**
	 * @param username the username to set
	 */
	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * @return the image
	 */
	public String getImage() {
		return image;
	}

	/**
	 * @param image the image to set
	 */
	public void setImage(String image) {
		this.image = image;
	}

	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @param title the title to set
	 */
	public void setTitle(String title) {
		this.title = title;
	}
	/**
	 * Reads eight values from doc and stamps date with the current time; recordId stays null,
	 * docKey stays "", page stays -1 and downloadState stays 0. A null doc throws
	 * NullPointerException at the first getter call, before any field is set.
	 */
	public DocumentRecord(DocInfo doc) {
		pCode = doc.getP_code();
		username=doc.getUsername();
		date=new Date();
		image=doc.getImage();
		title=doc.getTitle();
		pageCount=doc.getPagecount();
		docFormat=doc.getDocformat();
		pId=doc.getP_id();

	}

	/**
	 * Parameter order matters because many neighbours share a type: p_code is the fourth argument
	 * and p_id the nineteenth, both Strings, so swapping them compiles but stores each value in
	 * the other field. The same holds for date and readDate, and for offsetStart and offsetEnd.
	 */
	public DocumentRecord(Long recordId, String docKey, String fileName, String p_code, String username, String memberId, String nickName, String subtitle, String face, int page, Date date, Date readDate, String image, String title, int pageCount, String docFormat, int score, String owner, String p_id, String tag, long offsetStart, long offsetEnd, String category, String source,	int downloadState) {
		this.recordId =recordId;
		this.docKey=docKey;
		this.fileName=fileName;
		
		this.pCode = p_code;
		this.username = username;
		this.memberId = memberId;
		this.nickName = nickName;
		this.subtitle = subtitle;
		this.face = face;
		this.page = page;
		this.date = date;
		this.readDate = readDate;
		this.image = image;
		this.title = title;
		this.pageCount = pageCount;
		this.docFormat = docFormat;
		this.score = score;
		this.owner = owner;
		this.pId= p_id;
		this.tag = tag;
		this.offsetStart =offsetStart;
		this.offsetEnd = offsetEnd;
		this.category = category;
		this.source = source;
		this.downloadState = downloadState;
	}

	/**
	 * Leaves every field at its declared default: pId and docKey empty strings, page -1, numbers
	 * 0, firstFinished false and the other references null.
	 */
	public DocumentRecord() {
	}

	/**
	 * @return the pCode
	 */
	public String getP_code() {
		return pCode;
	}

	/**
	 * @param pCode the pCode to set
	 */
	public void setP_code(String pCode) {
		this.pCode = pCode;
	}

	/**
	 * Fixed so the serialized form stays readable after the class is edited; changing this number
	 * makes previously serialized records fail to deserialize with InvalidClassException.
	 */
	private static final long serialVersionUID = 7288461036371917470L;

	public String getMemberId() {
		return memberId;
	}

	public void setMemberId(String memberId) {
		this.memberId = memberId;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}


	public String getNickName() {
		return nickName;
	}

	public String getFace() {
		return face;
	}

	public void setFace(String face) {
		this.face = face;
	}

	public void setReadDate(Date readDate) {
		this.readDate = readDate;
	}

	/**
	 * Reads the same readDate field that setReadDate, setReadDateAlt and setReadDateValue write,
	 * and that getReadDateValue returns.
	 */
	public Date getReadDateAlt() {
		return readDate;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public long getOffsetStart() {
		return offsetStart;
	}

	public void setOffsetStart(long offsetStart) {
		this.offsetStart = offsetStart;
	}

	public long getOffsetEnd() {
		return offsetEnd;
	}

	public void setOffsetEnd(long offsetEnd) {
		this.offsetEnd = offsetEnd;
	}

	public int getDownloadState() {
		return downloadState;
	}

	public void setDownloadState(int downloadState) {
		this.downloadState = downloadState;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	/**
	 * Returns the flag written by setFirstFinished; it is false unless that setter was called.
	 */
	public boolean isM_first_finished() {
		return firstFinished;
	}

	public void setFirstFinished(boolean firstFinished) {
		this.firstFinished = firstFinished;
	}

	public float getProgress() {
		return progress;
	}

	/**
	 * No range is enforced, so any float, including negative values or NaN, is stored as given.
	 */
	public void setProgress(float progress) {
		this.progress = progress;
	}

	/**
	 * Defaults to 0 and takes any long; no unit or clock is applied here.
	 */
	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}

	public long getUpdateTime() {
		return updateTime;
	}

	// download states stored in downloadState
	public static final int DOC_DOWNLOAD_NOT=0;
	/**
	 * The setters do not check against these values, so downloadState can hold any int; a caller
	 * comparing with these three constants sees a value outside 0 to 2 as matching none of them.
	 */
	public static final int DOC_DOWNLOAD_ING=1;
	public static final int DOC_DOWNLOAD_FINISH=2;

	

	public void setCategory(String category) {
		this.category = category;
	}

	public String getCategory() {
		return category;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getSource() {
		return source;
	}

	/**
	 * Same field as getP_code and getPCodeValue, and the DocInfo constructor fills it from
	 * DocInfo.getP_code.
	 */
	public String getPCode() {
		return this.pCode;
	}

	public void setPCode(String pCode) {
		this.pCode = pCode;
	}

	/**
	 * Same username field as getUsername and getUsernameValue.
	 */
	public String getUsernameAlt() {
		return this.username;
	}

	public void setUsernameAlt(String username) {
		this.username = username;
	}

	public String getMemberIdAlt() {
		return this.memberId;
	}

	public void setMemberIdAlt(String memberId) {
		this.memberId = memberId;
	}

	public String getNickNameAlt() {
		return this.nickName;
	}

	public void setNickNameAlt(String nickName) {
		this.nickName = nickName;
	}

	public String getFaceAlt() {
		return this.face;
	}

	public void setFaceAlt(String face) {
		this.face = face;
	}

	/**
	 * Same page field as getPage and getPageValue, so it also returns -1 on a record whose page
	 * was never set.
	 */
	public int getPageIndex() {
		return this.page;
	}

	public void setPageIndex(int page) {
		this.page = page;
	}

	/**
	 * Same date field as getDate and getDateValue; on a record built from DocInfo it holds the
	 * construction time.
	 */
	public Date getDateAlt() {
		return this.date;
	}

	public void setDateAlt(Date date) {
		this.date = date;
	}

	public void setReadDateAlt(Date readDate) {
		this.readDate = readDate;
	}

	public String getImageAlt() {
		return this.image;
	}

	public void setImageAlt(String image) {
		this.image = image;
	}

	public String getTitleAlt() {
		return this.title;
	}

	public void setTitleAlt(String title) {
		this.title = title;
	}

	/**
	 * Same pageCount field as getPagecount and getPageCountValue.
	 */
	public int getPageCountAlt() {
		return this.pageCount;
	}

	public void setPageCountAlt(int pageCount) {
		this.pageCount = pageCount;
	}

	public String getDocFormatAlt() {
		return this.docFormat;
	}

	public void setDocFormatAlt(String docFormat) {
		this.docFormat = docFormat;
	}

	public int getScoreAlt() {
		return this.score;
	}

	public void setScoreAlt(int score) {
		this.score = score;
	}

	public String getOwnerAlt() {
		return this.owner;
	}

	public void setOwnerAlt(String owner) {
		this.owner = owner;
	}

	public String getPId() {
		return this.pId;
	}

	public void setPId(String pId) {
		this.pId = pId;
	}

	/**
	 * Same field as getRecordIdValue; both return null until a record id is set.
	 */
	public Long getRecordId() {
		return this.recordId;
	}

	public void setRecordId(Long recordId) {
		this.recordId = recordId;
	}

	/**
	 * Same docKey field as getDocKey, returning "" on a record where it was never set.
	 */
	public String getDocKeyAlt() {
		return this.docKey;
	}

	public void setDocKeyAlt(String docKey) {
		this.docKey = docKey;
	}

	/**
	 * Returns the boxed value, so a caller comparing two record ids with == compares Long
	 * references, not numbers.
	 */
	public Long getRecordIdValue() {
		return this.recordId;
	}

	public void setRecordIdValue(Long recordId) {
		this.recordId = recordId;
	}

	public String getDocKey() {
		return this.docKey;
	}

	public void setDocKey(String docKey) {
		this.docKey = docKey;
	}

	/**
	 * Same fileName field as getFileName; only the 25-argument constructor or a fileName setter
	 * sets it, so it is null otherwise.
	 */
	public String getFileNameValue() {
		return this.fileName;
	}

	public void setFileNameValue(String fileName) {
		this.fileName = fileName;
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

	public String getMemberIdValue() {
		return this.memberId;
	}

	public void setMemberIdValue(String memberId) {
		this.memberId = memberId;
	}

	public String getNickNameValue() {
		return this.nickName;
	}

	public void setNickNameValue(String nickName) {
		this.nickName = nickName;
	}

	public String getSubtitleValue() {
		return this.subtitle;
	}

	public void setSubtitleValue(String subtitle) {
		this.subtitle = subtitle;
	}

	public String getFaceValue() {
		return this.face;
	}

	public void setFaceValue(String face) {
		this.face = face;
	}

	/**
	 * Same page field as getPage and getPageIndex.
	 */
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

	public Date getReadDateValue() {
		return this.readDate;
	}

	public void setReadDateValue(Date readDate) {
		this.readDate = readDate;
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

	public int getPageCountValue() {
		return this.pageCount;
	}

	public void setPageCountValue(int pageCount) {
		this.pageCount = pageCount;
	}

	public String getDocFormatValue() {
		return this.docFormat;
	}

	public void setDocFormatValue(String docFormat) {
		this.docFormat = docFormat;
	}

	public int getScoreValue() {
		return this.score;
	}

	public void setScoreValue(int score) {
		this.score = score;
	}

	public String getOwnerValue() {
		return this.owner;
	}

	public void setOwnerValue(String owner) {
		this.owner = owner;
	}

	/**
	 * Same pId field as getP_id and getPId.
	 */
	public String getPIdValue() {
		return this.pId;
	}

	public void setPIdValue(String pId) {
		this.pId = pId;
	}

	public String getTagValue() {
		return this.tag;
	}

	public void setTagValue(String tag) {
		this.tag = tag;
	}

	/**
	 * Same field as getOffsetStart; setting the start through either name leaves offsetEnd
	 * unchanged.
	 */
	public long getOffsetStartValue() {
		return this.offsetStart;
	}

	public void setOffsetStartValue(long offsetStart) {
		this.offsetStart = offsetStart;
	}

	public long getOffsetEndValue() {
		return this.offsetEnd;
	}

	public void setOffsetEndValue(long offsetEnd) {
		this.offsetEnd = offsetEnd;
	}

	public String getCategoryValue() {
		return this.category;
	}

	public void setCategoryValue(String category) {
		this.category = category;
	}

	public String getSourceValue() {
		return this.source;
	}

	public void setSourceValue(String source) {
		this.source = source;
	}

	/**
	 * Same downloadState field as getDownloadState; compare it with DOC_DOWNLOAD_NOT,
	 * DOC_DOWNLOAD_ING and DOC_DOWNLOAD_FINISH.
	 */
	public int getDownloadStateValue() {
		return this.downloadState;
	}

	public void setDownloadStateValue(int downloadState) {
		this.downloadState = downloadState;
	}

}

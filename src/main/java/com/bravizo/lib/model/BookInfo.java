/*
 * Holds one book (文辑) as parsed from a server response. Setters load the fields, and a few getters
 * expose the id, title, access code, owner, document count and view count under names that differ
 * from the fields. The int counters stay 0 until they are set.
 */
package com.bravizo.lib.model;

/**
 * 文辑信息
 * Filled by BookInfoParser from the book list responses.
 */
public class BookInfo {

    private String bookId;
    private String code;
    private String title;
    private String image;
    private String createTime;
    private String description;
    private String nickName;
    private String face;
    private String password;
    private String memberId;
    private int docnum;
    private int collectNum;
    private int viewCount;
    /**
     * This field is public and no method here sets it, so it starts at 0 and callers write it
     * directly.
     */
    public int selected_state;

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    /**
     * Access code sent with the book detail request; null when the book has none.
     */
    public String getCode() {
        return code;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * 创建者
     */
    public String getOwner() {
        // The owner is the nickName field, which is loaded only through setNickName.
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setFace(String face) {
        this.face = face;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public int getDocCount() {
        // Reports docnum, the value given to setDocnum, so a book whose count was never set reads
        // 0.
        return docnum;
    }

    public void setDocnum(int docnum) {
        this.docnum = docnum;
    }

    public void setCollectNum(int collectNum) {
        this.collectNum = collectNum;
    }

    public int getViewCount() {
        return viewCount;
    }
}

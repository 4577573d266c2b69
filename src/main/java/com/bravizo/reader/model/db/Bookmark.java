/*
 * Holds one bookmark: an id, a pCode string, an md5 string, a local path, the owning username, a
 * timestamp, page and position ints, and text content. Most fields have two or three getter/setter
 * pairs over the same field, so a value set through one pair is seen through all the others.
 * BookmarkDao in this package reads and writes only the pairs ending in 2. The plain getDate
 * differs from its siblings because it fills in the current time when no date is set, and a string
 * setter parses a fixed date pattern.
 */
package com.bravizo.reader.model.db;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Bookmark {
    private Long bookmarkId;
    private String pCode;
    private String md5;
    private String localPath;
    private String username;
    private Date date;
    private int page;
    private int position;
    private String content;

    /**
     * Parameter order matches the table's column order, which BookmarkDao.readEntity relies on
     * when it passes cursor values by position; page and position are primitives, so they can
     * never be null here.
     */
    public Bookmark(Long bookmarkId, String pCode, String md5, String localPath,
            String username, Date date, int page, int position, String content) {
        this.bookmarkId = bookmarkId;
        this.pCode = pCode;
        this.md5 = md5;
        this.localPath = localPath;
        this.username = username;
        this.date = date;
        this.page = page;
        this.position = position;
        this.content = content;
    }

    /**
     * Leaves every reference field null and page and position at 0; BookmarkDao's second
     * readEntity can fill such an instance through its setters.
     */
    public Bookmark() {
    }


    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Reads and writes the same pCode field as getPCode and getPCode2.
     */
    public String getP_code() {
        return pCode;
    }

    public void setP_code(String p_code) {
        this.pCode = p_code;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * On a null date this stores the current time in the field and returns it, so the first call
     * fixes the timestamp for later reads and a later save stores it; getDate2 and getDate3 return
     * null instead.
     */
    public Date getDate() {
        if (date == null){
            date = new Date();
        }
        return date;
    }

    /**
     * Parses with a new formatter on each call, in the default time zone. A string such as "12:00"
     * doesn't match the pattern, so the ParseException is printed and the previous date stays
     * unchanged.
     */
    public void setDate(String date) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            this.date = simpleDateFormat.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getPCode() {
        return this.pCode;
    }

    public void setPCode(String pCode) {
        this.pCode = pCode;
    }

    /**
     * Another pair over the username field; the pairs ending in 2 and 3 do nothing beyond plain
     * field access.
     */
    public String getUsername3() {
        return this.username;
    }

    public void setUsername3(String username) {
        this.username = username;
    }

    public Date getDate3() {
        return this.date;
    }

    public void setDate3(Date date) {
        this.date = date;
    }

    public int getPage3() {
        return this.page;
    }

    public void setPage3(int page) {
        this.page = page;
    }

    public Long getBookmarkId() {
        return this.bookmarkId;
    }

    public void setBookmarkId(Long bookmarkId) {
        this.bookmarkId = bookmarkId;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    /**
     * The pairs ending in 2 are the ones BookmarkDao binds and fills, so changing their behaviour
     * changes what is persisted.
     */
    public Long getBookmarkId2() {
        return this.bookmarkId;
    }

    public void setBookmarkId2(Long bookmarkId) {
        this.bookmarkId = bookmarkId;
    }

    public String getPCode2() {
        return this.pCode;
    }

    public void setPCode2(String pCode) {
        this.pCode = pCode;
    }

    public String getMd52() {
        return this.md5;
    }

    public void setMd52(String md5) {
        this.md5 = md5;
    }

    public String getLocalPath2() {
        return this.localPath;
    }

    public void setLocalPath2(String localPath) {
        this.localPath = localPath;
    }

    public String getUsername2() {
        return this.username;
    }

    public void setUsername2(String username) {
        this.username = username;
    }

    public Date getDate2() {
        return this.date;
    }

    public void setDate2(Date date) {
        this.date = date;
    }

    public int getPage2() {
        return this.page;
    }

    public void setPage2(int page) {
        this.page = page;
    }

    public int getPosition2() {
        return this.position;
    }

    public void setPosition2(int position) {
        this.position = position;
    }

    public String getContent2() {
        return this.content;
    }

    public void setContent2(String content) {
        this.content = content;
    }
}

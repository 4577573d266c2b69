/*
 * Holds one cloud or online document entry, filled field by field through setters whose names
 * match the JSON keys. Every value is kept as the raw String, including counts, page counts, sizes
 * and dates, so callers must parse numbers themselves. An entry may carry a BookListLite, which
 * names its book and lists sibling entries that are DocItem objects too. getContentUrl builds the
 * introduction address from a fixed base and p_code.
 */
package com.bravizo.lib.model;

import com.bravizo.reader.ReaderApp;

import java.util.List;

/**
 * 云文档/在线文档条目
 * Filled by DocumentParser from the search, document list and folder responses; field names
 * follow the JSON keys. type "1" is a folder, "2" a file.
 */
public class DocItem {

    private String id;
    private String name;
    private String title;
    /**
     * The type is a String, not a number, so callers must compare it as text such as "1" or "2".
     */
    private String type;
    private String format;
    private String create_time;
    private String member_id;
    private String parent_id;
    private String file_count;
    private String p_code;
    private String p_id;
    /**
     * Page count and file size are strings from the response, and any field never set stays null
     * rather than 0.
     */
    private String p_pagecount;
    private String p_file_size;
    private String image;
    private String uploaddate;
    private String viewnum;
    private String hltitle;
    private String nickname;
    /**
     * This is a primitive, so it reads false until setVipDoc is called.
     */
    private boolean vipDoc;
    /**
     * This stays null until setBooklist is called, so callers of getBooklist must check it before
     * use.
     */
    private BookListLite booklist;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getCreate_time() {
        return create_time;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }

    public String getMember_id() {
        return member_id;
    }

    public void setMember_id(String member_id) {
        this.member_id = member_id;
    }

    public String getParent_id() {
        return parent_id;
    }

    public void setParent_id(String parent_id) {
        this.parent_id = parent_id;
    }

    public void setFile_count(String file_count) {
        this.file_count = file_count;
    }

    public String getP_code() {
        return p_code;
    }

    public void setP_code(String p_code) {
        this.p_code = p_code;
    }

    public String getP_id() {
        return p_id;
    }

    public void setP_id(String p_id) {
        this.p_id = p_id;
    }

    public String getP_pagecount() {
        return p_pagecount;
    }

    public void setP_pagecount(String p_pagecount) {
        this.p_pagecount = p_pagecount;
    }

    public String getP_file_size() {
        return p_file_size;
    }

    public void setP_file_size(String p_file_size) {
        this.p_file_size = p_file_size;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getUploaddate() {
        return uploaddate;
    }

    public void setUploaddate(String uploaddate) {
        this.uploaddate = uploaddate;
    }

    public String getViewnum() {
        return viewnum;
    }

    public void setViewnum(String viewnum) {
        this.viewnum = viewnum;
    }

    public String getHltitle() {
        return hltitle;
    }

    public void setHltitle(String hltitle) {
        this.hltitle = hltitle;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setVipDoc(boolean vipDoc) {
        this.vipDoc = vipDoc;
    }

    public BookListLite getBooklist() {
        return booklist;
    }

    public void setBooklist(BookListLite booklist) {
        this.booklist = booklist;
    }

    /**
     * 文档简介地址，搜索结果里显示的摘要文字从这里取
     */
    public String getContentUrl() {
        // Plain string joining: with p_code "abc" the result is ReaderApp.introUrl followed by
        // abc. A null p_code is appended as the text null.
        return ReaderApp.introUrl + p_code;
    }

    /**
     * 文档所属文辑：文辑id和其中的几篇文档
     */
    public static class BookListLite {
        /**
         * Nested entries are DocItem objects themselves. getDocList returns the stored list as it
         * is, and it is null until setList is called.
         */
        private String bookid;
        private List<DocItem> list;

        public void setBookid(String bookid) {
            this.bookid = bookid;
        }

        public List<DocItem> getDocList() {
            return list;
        }

        public void setList(List<DocItem> list) {
            this.list = list;
        }
    }
}

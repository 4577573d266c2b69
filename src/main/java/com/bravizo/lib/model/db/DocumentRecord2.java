/*
 * Keeps each user attribute in a field named for something else: the token in publisher, the user
 * name in title, the nickname in coverUrl, the member id in remark and the VIP expiry in revision.
 * The read and write pairs move the raw fields, and the getters at the bottom map them onto user
 * terms. Several getter pairs return the same field, and isVipUser derives VIP status from
 * revision.
 */
package com.bravizo.lib.model.db;

import java.util.Date;

/**
 * The signed-in user (or the guest), one row of t_user: name, token, profile, VIP expiry, cloud
 * space and the reader permissions the server grants. UserDao reads and writes it through the
 * read and write accessors; the getters below are the names the rest of the app reads them by.
 */
public class DocumentRecord2 {
    /**
     * This is a Long wrapper, so the id can be null before any value is written.
     */
    private Long docId;
    private String title;
    private String publisher;
    private Date publishDate;
    private String coverUrl;
    private String source;
    /** Empty, not null, for the guest: the upload list is queried by it. */
    private String userId = "";
    private String remark;
    /**
     * Holds the VIP expiry in seconds since the epoch, which isVipUser compares with the current
     * time.
     */
    private long revision;
    private String vipDays;
    /**
     * Used space and total space are kept in rating and price, both of them doubles.
     */
    private double rating;
    private double price;
    private boolean downloadable;
    private boolean pinned;
    private boolean deleted;
    private String companyName;

    public DocumentRecord2() {
    }

    public Long readDocId() {
        return docId;
    }

    public void writeDocId(Long docId) {
        this.docId = docId;
    }

    public String readTitle() {
        return title;
    }

    public void writeTitle(String title) {
        this.title = title;
    }

    public String readPublisher() {
        return publisher;
    }

    public void writePublisher(String publisher) {
        this.publisher = publisher;
    }

    public Date readPublishDate() {
        return publishDate;
    }

    public void writePublishDate(Date publishDate) {
        this.publishDate = publishDate;
    }

    public String readCoverUrl() {
        return coverUrl;
    }

    public void writeCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public String readSource() {
        return source;
    }

    public void writeSource(String source) {
        this.source = source;
    }

    public String readUserId() {
        return userId;
    }

    public void writeUserId(String userId) {
        this.userId = userId;
    }

    public String readRemark() {
        return remark;
    }

    public void writeRemark(String remark) {
        this.remark = remark;
    }

    public long readRevision() {
        return revision;
    }

    public void writeRevision(long revision) {
        this.revision = revision;
    }

    public String readVipDays() {
        return vipDays;
    }

    public void writeVipDays(String vipDays) {
        this.vipDays = vipDays;
    }

    public double readRating() {
        return rating;
    }

    public void writeRating(double rating) {
        this.rating = rating;
    }

    public double readPrice() {
        return price;
    }

    public void writePrice(double price) {
        this.price = price;
    }

    public boolean readDownloadable() {
        return downloadable;
    }

    public void writeDownloadable(boolean downloadable) {
        this.downloadable = downloadable;
    }

    public boolean readPinned() {
        return pinned;
    }

    public void writePinned(boolean pinned) {
        this.pinned = pinned;
    }

    public boolean readDeleted() {
        return deleted;
    }

    public void writeDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    /** The avatar address is kept as the source field. */
    public void writeHeadImgUrl(String headImgUrl) {
        this.source = headImgUrl;
    }

    public String getUserId() {
        return userId;
    }

    public String getMemberId() {
        return remark;
    }

    public String getToken() {
        // getToken and getTokenId both return publisher, so the two always agree.
        return publisher;
    }

    public String getTokenId() {
        return publisher;
    }

    public String getUserName() {
        // The user name and the login name are the same title field.
        return title;
    }

    public String getLoginName() {
        return title;
    }

    public String getNickName() {
        return coverUrl;
    }

    public String getCompanyName() {
        return companyName;
    }

    public double getUsedSpace() {
        // getUsedSpace reads rating, while getTotalSpace and getSpaceLimit both read price.
        return rating;
    }

    public double getTotalSpace() {
        return price;
    }

    public double getSpaceLimit() {
        return price;
    }

    /**
     * VIP while at least a full hour of the expiry (seconds) remains, the rule setVipExpiry uses.
     */
    public boolean isVipUser() {
        // Integer division truncates toward zero. With revision 3599 seconds ahead the hours come
        // to 0 and the user is not VIP, and at 3600 seconds ahead they come to 1. Any past expiry
        // gives 0 or less.
        return (revision - System.currentTimeMillis() / 1000L) / 60 / 60 > 0;
    }
}

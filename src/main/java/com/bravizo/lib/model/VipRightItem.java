/*
 * An immutable record of one VIP benefit, set once by the constructor, where getImageUrl and
 * getIcon return the same image address.
 */
package com.bravizo.lib.model;

/**
 * VIP权益：图标地址、标题、副标题和说明
 */
public class VipRightItem {

    private String imageUrl;
    private String title;
    private String subTitle;
    private String detail;

    public VipRightItem(String imageUrl, String title, String subTitle, String detail) {
        this.imageUrl = imageUrl;
        this.title = title;
        this.subTitle = subTitle;
        this.detail = detail;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * This is another name for getImageUrl and returns the identical string.
     */
    public String getIcon() {
        return imageUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getDetail() {
        return detail;
    }
}

/*
 * An immutable record of three strings set once by the constructor, where getTitle and getTime
 * read the same duration text.
 */
package com.bravizo.lib.model;

/**
 * VIP套餐：时长标题（如"12VIP"）、价格和每日均价文字
 */
public class VipPackage {

    private String time;
    private String price;
    private String priceDay;

    public VipPackage(String time, String price, String priceDay) {
        this.time = time;
        this.price = price;
        this.priceDay = priceDay;
    }

    public String getTitle() {
        // This reads the same field as getTime, so the title and the duration text never differ.
        return time;
    }

    public String getTime() {
        return time;
    }

    public String getPrice() {
        return price;
    }

    public String getPriceDay() {
        return priceDay;
    }
}

package com.bravizo.pdfscan.model;

import java.io.Serializable;

import org.opencv.core.Point;

/**
 * Represents a processed page's info and the crop/rescale info.
 */
public class PageResult implements Serializable {
    /**
     * Kept separately from imagePath: a page has its source image path and its own stored result
     * path.
     */
    private String pageResultPath ;
    private String imagePath;
    /**
     * Four page corners used for cropping. OpenCV Point is not Serializable, so the corners are
     * transient and a page handed to another screen in an intent arrives without them.
     */
    private transient Point [] corners;
    private int width;
    private int height;
    /**
     * Brightness, contrast and saturation are the adjustments recorded for this page; all start at
     * zero when unset.
     */
    private int brightness;
    private float contrast;
    private float saturation;

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public Point[] getCorners() {
        return corners;
    }

    public void setCorners(Point[] corners) {
        this.corners = corners;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getBrightness() {
        return brightness;
    }

    public void setBrightness(int brightness) {
        this.brightness = brightness;
    }

    public float getSaturation() {
        return saturation;
    }

    public void setSaturation(float saturation) {
        this.saturation = saturation;
    }

    public float getContrast() {
        return contrast;
    }

    public void setContrast(float contrast) {
        this.contrast = contrast;
    }

    public void setPageResultPath(String pageResultPath) {
        this.pageResultPath = pageResultPath;
    }

    public String getPageResultPath() {
        return pageResultPath;
    }
}

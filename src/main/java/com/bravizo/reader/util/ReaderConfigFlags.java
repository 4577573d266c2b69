package com.bravizo.reader.util;

import com.bravizo.reader.ReaderApp;

public class ReaderConfigFlags {
    /**
     * Master switch: every feature check except split screen, vertical layout, fullscreen and high
     * quality returns false unless this is 1.
     */
    public static boolean isReaderFeatureEnabled() {
        // Any value other than 1, including 0 or 2, counts as off.
        return ReaderApp.getReadSettings().readerFeature == 1;
    }

    public static boolean isPageTurnAnimationEnabled() {
        return isReaderFeatureEnabled() && ReaderApp.getReadSettings().pageTurnAnimation == 1;
    }

    public static boolean isNightModeEnabled() {
        return isReaderFeatureEnabled() && ReaderApp.getReadSettings().nightMode == 1;
    }

    public static boolean isAutoScrollEnabled() {
        return isReaderFeatureEnabled() && ReaderApp.getReadSettings().autoScroll == 1;
    }

    public static boolean isTextSelectEnabled() {
        return isReaderFeatureEnabled() && ReaderApp.getReadSettings().textSelect == 1;
    }

    public static boolean isTtsEnabled() {
        return isReaderFeatureEnabled() && ReaderApp.getReadSettings().tts == 1;
    }

    /**
     * pageMode is read only when the master switch is on and enabledMode is 0; any enabledMode
     * other than 0 or 1 disables every page mode.
     */
    public static boolean isEnabledForMode(int pageMode) {
        if (!isReaderFeatureEnabled()) return false;
        int mode = ReaderApp.getReadSettings().enabledMode;
        if (mode == 0) {
            // mode 0 enables only page mode 1
            return pageMode == 1;
        } else if (mode == 1) {
            // mode 1 enables every page mode
            return true;
        }
        return false;
    }

    public static boolean isDownloadEnabled() {
        return isReaderFeatureEnabled() && ReaderApp.getReadSettings().download == 1;
    }

    /**
     * These four flags ignore the master switch and depend on their own setting alone.
     */
    public static boolean isSplitScreenEnabled() {
        return ReaderApp.getReadSettings().splitScreen == 1;
    }

    public static boolean isVerticalLayoutEnabled() {
        return ReaderApp.getReadSettings().verticalLayout == 1;
    }

    public static boolean isFullscreenEnabled() {
        return ReaderApp.getReadSettings().fullscreen == 1;
    }

    public static boolean isHighQualityEnabled() {
        return ReaderApp.getReadSettings().highQuality == 1;
    }

    /**
     * Getters below return raw settings values with no range check or default.
     */
    public static int getLineSpacing() {
        return ReaderApp.getReadSettings().lineSpacing;
    }

    public static int getParagraphSpacing() {
        return ReaderApp.getReadSettings().paragraphSpacing;
    }

    public static int getFontSize() {
        return ReaderApp.getReadSettings().fontSize;
    }

    /**
     * Top and bottom margins share one setting, so changing either one changes both.
     */
    public static int getMarginTop() {
        return ReaderApp.getReadSettings().marginVertical;
    }

    public static int getMarginBottom() {
        return ReaderApp.getReadSettings().marginVertical;
    }

    public static int getMarginLeft() {
        return ReaderApp.getReadSettings().marginLeft;
    }

    public static int getMarginRight() {
        return ReaderApp.getReadSettings().marginRight;
    }

    public static int getPageWidth() {
        return ReaderApp.getReadSettings().pageWidth;
    }

    public static int getPageHeight() {
        return ReaderApp.getReadSettings().pageHeight;
    }

    public static int getTextColor() {
        return ReaderApp.getReadSettings().textColor;
    }

    public static int getBackgroundColor() {
        return ReaderApp.getReadSettings().backgroundColor;
    }

    public static int getMaxCacheSize() {
        return ReaderApp.getReadSettings().maxCacheSize;
    }

    public static double getBrightnessLevel() {
        return ReaderApp.getReadSettings().brightnessLevel;
    }

    public static double getScrollSpeed() {
        return ReaderApp.getReadSettings().scrollSpeed;
    }

    public static double getZoomLevel() {
        return ReaderApp.getReadSettings().zoomLevel;
    }

    public static int getMinFontSize() {
        return ReaderApp.getReadSettings().minFontSize;
    }

    public static int getMaxFontSize() {
        return ReaderApp.getReadSettings().maxFontSize;
    }

    public static int getPageCount() {
        return ReaderApp.getReadSettings().pageCount;
    }

    public static int getTitleFontSize() {
        return ReaderApp.getReadSettings().titleFontSize;
    }

    public static int getTrailingSpace() {
        return ReaderApp.getReadSettings().trailingSpace;
    }

    public static int getSubtitleFontSize() {
        return ReaderApp.getReadSettings().subtitleFontSize;
    }

    public static int getLeadingSpace() {
        return ReaderApp.getReadSettings().leadingSpace;
    }

    public static int getHighlightAlpha() {
        return ReaderApp.getReadSettings().highlightAlpha;
    }

    public static int getSelectionAlpha() {
        return ReaderApp.getReadSettings().selectionAlpha;
    }

    public static int getAnimationDuration() {
        return ReaderApp.getReadSettings().animationDuration;
    }

    public static int getPageCountPerRow() {
        return ReaderApp.getReadSettings().pageCountPerRow;
    }

    public static int getColumnCount() {
        return ReaderApp.getReadSettings().columnCount;
    }

    public static int getRowCount() {
        return ReaderApp.getReadSettings().rowCount;
    }


    public static int getTapZoneWidth() {
        return ReaderApp.getReadSettings().tapZoneWidth;
    }

    public static int getTapZoneHeight() {
        return ReaderApp.getReadSettings().tapZoneHeight;
    }
}

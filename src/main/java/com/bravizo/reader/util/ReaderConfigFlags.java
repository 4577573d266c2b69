/*
 * Reads values from the application's settings object on every call and exposes them as named
 * flags and numbers; nothing is cached here. Boolean flags count a setting as on only when it
 * equals 1. Most flags also require the master setting checked by isReaderFeatureEnabled, while
 * the split screen, vertical layout, fullscreen and high quality flags read their own setting
 * alone. The numeric getters return their setting unchanged, with no range checks.
 */
package com.bravizo.reader.util;

import com.bravizo.reader.ReaderApp;

public class ReaderConfigFlags {
    /**
     * Master switch: when enablePerm is anything but 1, every gated flag below returns false
     * regardless of its own setting.
     */
    public static boolean isReaderFeatureEnabled() {
        return ReaderApp.getReadSettings().enablePerm == 1;
    }

    public static boolean isPageTurnAnimationEnabled() {
        return isReaderFeatureEnabled() && ReaderApp.getReadSettings().showPer == 1;
    }

    public static boolean isNightModeEnabled() {
        return isReaderFeatureEnabled() && ReaderApp.getReadSettings().updateXmlAsync == 1;
    }

    public static boolean isAutoScrollEnabled() {
        return isReaderFeatureEnabled() && ReaderApp.getReadSettings().checkPer1 == 1;
    }

    public static boolean isTextSelectEnabled() {
        return isReaderFeatureEnabled() && ReaderApp.getReadSettings().checkPer2 == 1;
    }

    public static boolean isTtsEnabled() {
        return isReaderFeatureEnabled() && ReaderApp.getReadSettings().checkPer3 == 1;
    }

    /**
     * Example: with enablePerm 1 and net 0, pageMode 1 gives true and pageMode 2 gives false; with
     * net 1 any pageMode gives true; with enablePerm 0 every pageMode gives false.
     */
    public static boolean isEnabledForMode(int pageMode) {
        if (!isReaderFeatureEnabled()) return false;
        int mode = ReaderApp.getReadSettings().net;
        if (mode == 0) {
            // mode 0 enables only page mode 1
            return pageMode == 1;
        } else if (mode == 1) {
            // mode 1 enables every page mode
            return true;
        }
        // Any other net value, such as 2 or -1, disables every page mode.
        return false;
    }

    public static boolean isDownloadEnabled() {
        return isReaderFeatureEnabled() && ReaderApp.getReadSettings().saveAsXdf4 == 1;
    }

    /**
     * Not gated by the master switch, so this can be true while isReaderFeatureEnabled is false;
     * the same holds for the three flags after it.
     */
    public static boolean isSplitScreenEnabled() {
        return ReaderApp.getReadSettings().saveXdfUseOldId == 1;
    }

    public static boolean isVerticalLayoutEnabled() {
        return ReaderApp.getReadSettings().saveXdfUseOldUid == 1;
    }

    public static boolean isFullscreenEnabled() {
        return ReaderApp.getReadSettings().saveXdfUseOldT == 1;
    }

    public static boolean isHighQualityEnabled() {
        return ReaderApp.getReadSettings().saveXdfSendLog == 1;
    }

    public static int getLineSpacing() {
        return ReaderApp.getReadSettings().savePT;
    }

    public static int getParagraphSpacing() {
        return ReaderApp.getReadSettings().savePU;
    }

    public static int getFontSize() {
        return ReaderApp.getReadSettings().saveXdfMp;
    }

    public static int getMarginTop() {
        return ReaderApp.getReadSettings().saveXdfMpState;
    }

    /**
     * Reads the same setting as getMarginTop, so the two always return equal values.
     */
    public static int getMarginBottom() {
        return ReaderApp.getReadSettings().saveXdfMpState;
    }

    public static int getMarginLeft() {
        return ReaderApp.getReadSettings().allowSaveXdf;
    }

    public static int getMarginRight() {
        return ReaderApp.getReadSettings().saveXdfBtnEnable;
    }

    public static int getPageWidth() {
        return ReaderApp.getReadSettings().saveXdfShowVipPage;
    }

    public static int getPageHeight() {
        return ReaderApp.getReadSettings().allowPrintYbs;
    }

    public static int getTextColor() {
        return ReaderApp.getReadSettings().allowPrintXdf;
    }

    public static int getBackgroundColor() {
        return ReaderApp.getReadSettings().printBtnEnable;
    }

    public static int getMaxCacheSize() {
        return ReaderApp.getReadSettings().printShowVipPage;
    }

    /**
     * Returned as a double with no scaling or clamping applied here.
     */
    public static double getBrightnessLevel() {
        return ReaderApp.getReadSettings().allowVirtualPrinter;
    }

    public static double getScrollSpeed() {
        return ReaderApp.getReadSettings().virtualPrintYbsRatio;
    }

    public static double getZoomLevel() {
        return ReaderApp.getReadSettings().virtualPrintXdfRatio;
    }

    /**
     * Minimum and maximum font size come from separate settings and are not checked against each
     * other, so the minimum can exceed the maximum.
     */
    public static int getMinFontSize() {
        return ReaderApp.getReadSettings().virtualPrintYbsState;
    }

    public static int getMaxFontSize() {
        return ReaderApp.getReadSettings().virtualPrintXdfState;
    }

    public static int getPageCount() {
        return ReaderApp.getReadSettings().printPage;
    }

    public static int getTitleFontSize() {
        return ReaderApp.getReadSettings().printPageState;
    }

    public static int getTrailingSpace() {
        return ReaderApp.getReadSettings().allowCopyText;
    }

    public static int getSubtitleFontSize() {
        return ReaderApp.getReadSettings().copyTextBtnEnable;
    }

    public static int getLeadingSpace() {
        return ReaderApp.getReadSettings().copyTextShowVipPage;
    }

    public static int getHighlightAlpha() {
        return ReaderApp.getReadSettings().copyTextMaxChar;
    }

    public static int getSelectionAlpha() {
        return ReaderApp.getReadSettings().copyTextTooLongShowVipPage;
    }

    public static int getAnimationDuration() {
        return ReaderApp.getReadSettings().copyTextMaxCharState;
    }

    public static int getPageCountPerRow() {
        return ReaderApp.getReadSettings().allowCopyImage;
    }

    public static int getColumnCount() {
        return ReaderApp.getReadSettings().copyImageBtnEnable;
    }

    public static int getRowCount() {
        return ReaderApp.getReadSettings().copyImageShowVipPage;
    }


    public static int getTapZoneWidth() {
        return ReaderApp.getReadSettings().allowSaveImage;
    }

    /**
     * Like every numeric getter here, the value passes through as stored, so zero or negative
     * settings reach callers as they are.
     */
    public static int getTapZoneHeight() {
        return ReaderApp.getReadSettings().saveImageBtnEnable;
    }
}

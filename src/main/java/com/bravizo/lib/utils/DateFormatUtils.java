/*
 * Turns a millisecond timestamp into day text by handing it to DateFormatter.
 */
package com.bravizo.lib.utils;

import com.bravizo.doc88lib.util.DateFormatter;

/**
 * Date text for the document info views.
 */
public class DateFormatUtils {

    /**
     * The class keeps no state, so this one shared instance serves every caller.
     */
    public static final DateFormatUtils INSTANCE = new DateFormatUtils();

    /**
     * Milliseconds since the epoch as "yyyy-MM-dd" in the device time zone.
     */
    public String convertDateFormatOfString(long time) {
        return DateFormatter.getyyyyMMdd(time);
    }
}

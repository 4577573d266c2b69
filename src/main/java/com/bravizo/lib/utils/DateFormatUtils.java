package com.bravizo.lib.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date text for the document info views.
 */
public class DateFormatUtils {

    public static final DateFormatUtils INSTANCE = new DateFormatUtils();

    /**
     * Milliseconds since the epoch as "yyyy-MM-dd" in the device time zone.
     */
    public String convertDateFormatOfString(long time) {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(time));
    }
}

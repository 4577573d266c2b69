/*
 * Formats epoch milliseconds as local date strings; each call builds its own SimpleDateFormat, so
 * no formatter instance is shared between threads.
 */
package com.bravizo.doc88lib.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormatter {
    /**
     * Readable date and time to the second, e.g. "2024年05月06日13时45分09秒"; safe in file names.
     */
    public static String getFriendlyDate(long millis) {
        // Locale.CHINA keeps the digits and labels fixed whatever the device language.
        return new SimpleDateFormat("yyyy年MM月dd日HH时mm分ss秒", Locale.CHINA).format(new Date(millis));
    }

    /**
     * Day of the time, e.g. "2024-05-06".
     */
    public static String getyyyyMMdd(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(millis));
    }
}

/*
 * Null-tolerant string helpers and name validation. Many public methods only forward to another,
 * for example valueOrDefault to orDefault and cleanInput to processName, so a behaviour change
 * belongs in the target method. checkName reports through its callback rather than returning a
 * value.
 */
package com.bravizo.doc88lib.util;

import com.bravizo.doc88lib.AppConfig;

/**
 * Null-tolerant string checks, and the rules for names that users type (rename, new folder).
 */
public class StringUtils {
    /** Characters a file or folder name may not hold. */
    private static final String INVALID_NAME_CHARS = "\\/:*?\"<>|";
    /**
     * Shown by the two-argument checkName; it lists the forbidden characters themselves.
     */
    private static final String DEFAULT_INVALID_NAME_MESSAGE = "名称不能包含以下字符：" + INVALID_NAME_CHARS;

    public interface OnCheckNameCallback {
        void onSuccess(String name);

        void onFailure(String message);
    }

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    /**
     * trim removes every character up to the space code, so tabs and line breaks also count as
     * blank.
     */
    public static boolean isBlank(String str) {
        return str == null || str.trim().length() == 0;
    }

    public static boolean hasText(String str) {
        return !isBlank(str);
    }

    /**
     * Guards a path before it is opened as a file: true when the value is set.
     */
    public static boolean isValidPath(String path) {
        return isNotEmpty(path);
    }

    /**
     * Upload tasks keep the local file's path in their remote url, so this is the same guard as
     * isValidPath: true when the value is set.
     */
    public static boolean isNetworkUrl(String url) {
        return isNotEmpty(url);
    }

    public static boolean isNumeric(String str) {
        // Here \d matches ASCII digits only, so "-5" and "1.5" are false; no length limit applies,
        // so a digit string too long for an int or long still passes.
        return isNotEmpty(str) && str.matches("\\d+");
    }

    /**
     * True when the text is unset or at most maxLength characters long.
     */
    public static boolean isWithinLength(String str, int maxLength) {
        // A negative maxLength lets only null through.
        return str == null || str.length() <= maxLength;
    }

    /**
     * The xdf info (json text) read from a file is unusable when it is empty.
     */
    public static boolean isXdfInvalid(String xdfInfo) {
        return isBlank(xdfInfo);
    }

    public static String orDefault(String str, String defaultValue) {
        return str == null ? defaultValue : str;
    }

    public static String valueOrDefault(String str, String defaultValue) {
        return orDefault(str, defaultValue);
    }

    public static String trimOrDefault(String str, String defaultValue) {
        return str == null ? defaultValue : str.trim();
    }

    public static String trimText(String str, String defaultValue) {
        return trimOrDefault(str, defaultValue);
    }

    /**
     * Splits a comma-joined id or path list.
     */
    public static String[] split(String str) {
        if (isEmpty(str)) {
            return new String[0];
        }
        // Empty pieces between commas stay, but trailing ones are dropped: "a,,b" gives three
        // items and "a,b," gives two.
        return str.split(",");
    }

    /**
     * Shortens a title that is too long for a file name, keeping ".format" at its end.
     */
    public static String trimTitle(String title, String format) {
        String suffix = isEmpty(format) ? "" : "." + format;
        String base = title;
        // The suffix is matched ignoring case and re-added in the case of format, so "Report.PDF"
        // with "pdf" keeps base "Report" and becomes "Report.pdf"; title must not be null.
        if (isNotEmpty(format) && title.toLowerCase().endsWith(suffix.toLowerCase())) {
            base = title.substring(0, title.length() - suffix.length());
        }
        // Keeps at most AppConfig.MAX_FILE_NAME_LENGTH minus the suffix length; when the suffix
        // alone is longer, keep is 0 and only the suffix is returned.
        int keep = Math.max(0, Math.min(base.length(), AppConfig.MAX_FILE_NAME_LENGTH - suffix.length()));
        return base.substring(0, keep) + suffix;
    }

    /**
     * Name as shown for renaming: without its extension.
     */
    public static String getDisplayName(String name) {
        if (name == null) {
            return "";
        }
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps names that start with a dot whole, so ".nomedia" stays as it is, while
        // "a.b.pdf" gives "a.b".
        return dot > 0 ? name.substring(0, dot) : name;
    }

    public static String toDisplayName(String fileName) {
        return getDisplayName(fileName);
    }

    /**
     * Typed name with line breaks removed (an Enter key in the input).
     */
    public static String processName(String input) {
        // Only CR and LF are removed; spaces are left for checkName to trim.
        return input == null ? "" : input.replace("\r", "").replace("\n", "");
    }

    public static String cleanInput(String input) {
        return processName(input);
    }

    public static String normalizeName(String input) {
        return processName(input);
    }

    public static void checkName(String name, OnCheckNameCallback callback) {
        checkName(name, DEFAULT_INVALID_NAME_MESSAGE, callback);
    }

    /**
     * Hands the trimmed name to onSuccess; an empty name or one holding a
     * character of INVALID_NAME_CHARS goes to onFailure with the message to show.
     */
    public static void checkName(String name, String invalidCharMessage, OnCheckNameCallback callback) {
        String trimmed = name == null ? "" : name.trim();
        if (trimmed.length() == 0) {
            callback.onFailure("名称不能为空");
            return;
        }
        for (int i = 0; i < trimmed.length(); i++) {
            // The check runs after trimming, so surrounding spaces never cause a failure; callback
            // must not be null.
            if (INVALID_NAME_CHARS.indexOf(trimmed.charAt(i)) >= 0) {
                callback.onFailure(invalidCharMessage);
                return;
            }
        }
        callback.onSuccess(trimmed);
    }
}

/*
 * Every getter first asks absent, then reads with an opt method whose fallback equals the absent
 * default, so a value of the wrong type also gives that default rather than throwing.
 */
package com.bravizo.doc88lib.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads fields of server replies (callers handle JSONException, as with org.json): a missing key, a JSON null or a null object
 * gives the default named in the method.
 */
public class JsonHelper {
    /**
     * Testing isNull as well as has keeps a JSON null from reaching the opt calls, so a JSON null
     * also gives the default.
     */
    private static boolean absent(JSONObject json, String key) {
        return json == null || !json.has(key) || json.isNull(key);
    }

    public static String getStringOrEmpty(JSONObject json, String key) throws JSONException {
        return absent(json, key) ? "" : json.optString(key, "");
    }

    /**
     * Numbers sent as strings are read too; anything else gives -1.
     */
    public static int getIntOrNegative(JSONObject json, String key) throws JSONException {
        // For example, "12" gives 12 and "abc" gives -1, so a real -1 in the reply looks the same
        // as a bad value.
        return absent(json, key) ? -1 : json.optInt(key, -1);
    }

    public static long getLongOrZero(JSONObject json, String key) throws JSONException {
        return absent(json, key) ? 0L : json.optLong(key, 0L);
    }

    public static double getDoubleOrZero(JSONObject json, String key) throws JSONException {
        return absent(json, key) ? 0d : json.optDouble(key, 0d);
    }

    /**
     * Null when the key is missing or its value is not an array.
     */
    public static JSONArray getJSONArray(JSONObject json, String key) throws JSONException {
        // A string or number under the key gives null here, the same as a missing key.
        return absent(json, key) ? null : json.optJSONArray(key);
    }

    /**
     * Null when the key is missing or its value is not an object.
     */
    public static JSONObject getJSONObject(JSONObject json, String key) throws JSONException {
        return absent(json, key) ? null : json.optJSONObject(key);
    }
}

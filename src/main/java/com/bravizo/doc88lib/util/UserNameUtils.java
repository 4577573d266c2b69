/*
 * Picks a display name from a JSON user object, falling back from remark to nick_name, replaced by
 * true_name when member_type is 3 or 4, and then to login_name. A null object yields "".
 */
package com.bravizo.doc88lib.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户名相关
 */
public class UserNameUtils {
    public static String getDisplayName(JSONObject jso) throws JSONException {
        if (jso != null) {
            String s = null;

            if (jso.has("remark")) {
                s = jso.getString("remark");
            }
            if ((s == null) || (s.length() == 0)) {
                // getString and getInt throw JSONException for a missing key, so nick_name and
                // member_type must be present whenever remark is absent or empty, even for types 3
                // and 4.
                s = jso.getString("nick_name");
                int user_type = jso
                        .getInt("member_type");
                if (user_type == 3) {
                    s = jso.getString("true_name");
                } else if (user_type == 4) {
                    s = jso.getString("true_name");
                }
            }
            if ((s == null) || (s.length() == 0)) {
                s = jso.getString("login_name");
            }

            return s;
        }
        return "";
    }

    public static String getLoginName(JSONObject jso) throws JSONException {
        if (jso != null) {
            return jso.getString("login_name");
        }
        return "";
    }
}

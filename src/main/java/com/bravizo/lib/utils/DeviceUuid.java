/*
 * Returns a per-install id from the private READER_SETTINGS preferences, creating it with
 * GuidUtils when absent and storing it so later calls and restarts return the same value.
 */
package com.bravizo.lib.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.bravizo.doc88lib.AppConfig;
import com.bravizo.lib.application.Doc88Application;
import com.bravizo.reader.util.GuidUtils;

/**
 * Device id used when the phone's own id is not available: a random UUID made once and kept in
 * READER_SETTINGS under READER_UUID, where the application reads it at start.
 */
public class DeviceUuid {

    public static String getUUID() {
        SharedPreferences sp = Doc88Application.getAppctx().getSharedPreferences("READER_SETTINGS",
                Context.MODE_PRIVATE);
        String uuid = sp.getString(AppConfig.READER_UUID, "");
        // The empty default marks a missing key; apply writes to disk later but updates the
        // in-memory preferences at once, so the next call already sees the id.
        if (uuid.length() == 0) {
            uuid = GuidUtils.GenerateGUID();
            sp.edit().putString(AppConfig.READER_UUID, uuid).apply();
        }
        return uuid;
    }
}

package com.bravizo.pdfscan.utils;

import android.app.Activity;

import com.bravizo.pdfscan.model.SessionManager;

/**
 * Marks on the session manager whether a scanner screen is scanning.
 */
public class ScanManager {
    private static ScanManager instance;
    private SessionManager sessionManager;

    public static ScanManager getInstance() {
        if (instance == null) {
            instance = new ScanManager();
        }
        return instance;
    }

    public void start(Activity activity) {
        sessionManager = SessionManager.getInstance(activity.getApplication());
        sessionManager.scanning = true;
    }

    public void stop() {
        if (sessionManager != null) {
            sessionManager.scanning = false;
        }
    }
}

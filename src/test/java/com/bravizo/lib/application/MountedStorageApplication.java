package com.bravizo.lib.application;

import android.os.Environment;

import org.robolectric.shadows.ShadowEnvironment;

/**
 * The app on a device whose shared storage is mounted before the app starts, as on a phone; the
 * app reads its storage paths once, at start.
 */
public class MountedStorageApplication extends Doc88Application {
    @Override
    public void onCreate() {
        ShadowEnvironment.addExternalDir("storage");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        super.onCreate();
    }
}

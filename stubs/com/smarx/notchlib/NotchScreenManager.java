// Stand-in for notchlib (com.smarx.notchlib), which no registry serves and which reads vendor-specific
// device properties: it reports a screen without a notch.
package com.smarx.notchlib;

import android.app.Activity;

public class NotchScreenManager {
    private static final NotchScreenManager instance = new NotchScreenManager();

    public static NotchScreenManager getInstance() {
        return instance;
    }

    public void getNotchInfo(Activity activity, INotchScreen.NotchScreenCallback callback) {
        callback.onResult(new INotchScreen.NotchScreenInfo());
    }
}

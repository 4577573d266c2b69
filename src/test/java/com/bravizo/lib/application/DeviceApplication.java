package com.bravizo.lib.application;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;

import com.bravizo.lib.service.UploadService;
import com.bravizo.reader.service.DownloadDocService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The app as a phone runs it: shared storage is mounted before the app starts (it reads its
 * storage paths once, at start), and the system creates the upload and download services that
 * the app binds.
 */
public class DeviceApplication extends Doc88Application {
    @Override
    public void onCreate() {
        ShadowEnvironment.addExternalDir("storage");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        super.onCreate();
        bindable(UploadService.class);
        bindable(DownloadDocService.class);
    }

    private void bindable(Class<? extends Service> type) {
        Service service = Robolectric.setupService(type);
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(new Intent(this, type),
                new ComponentName(this, type), service.onBind(null));
    }
}

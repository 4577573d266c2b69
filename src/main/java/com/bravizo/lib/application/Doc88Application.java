/*
 * Starts the app: reads the package version, pushes it and the client type into ReaderApp and
 * AppConfig, initialises both with default read settings, reads the device id and computes
 * bookshelf grid sizes from the screen. It then makes the current user active, and a lifecycle
 * callback keeps curActivity pointing at the last resumed activity. The rest is static access for
 * other code: paths under the save folder, the login flag, the cached user, and lazily bound
 * upload and download services that are cached once connected.
 */
package com.bravizo.lib.application;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.util.DisplayMetrics;

import com.bravizo.doc88lib.AppConfig;
import com.bravizo.doc88lib.util.ScreenUtils;
import com.bravizo.lib.model.db.DocumentRecord2;
import com.bravizo.lib.model.db.PermissionConfig;
import com.bravizo.lib.model.db.UserDao;
import com.bravizo.lib.service.UploadService;
import com.bravizo.reader.util.db.DbSessionHelper;
import com.bravizo.reader.ReaderApp;
import com.bravizo.reader.service.DownloadDocService;
import com.bravizo.reader.util.http.OkHttpManager;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The application: sets up the reader and library singletons, paths, version constants and the
 * current user, tracks the shown activity and binds the upload and download services.
 */
public class Doc88Application extends Application {

    /**
     * Filled from the package info in onCreate; 0 until then or if that lookup fails.
     */
    public static int VERSIONCODE = 0;
    public static String VERSIONNAME = "";
    /**
     * Copied from ReaderApp when the class loads and written back to it in onCreate.
     */
    public static String CLIENTTYPE = ReaderApp.CLIENTTYPE;
    public static String ERRORLOG_CLIENTYPE = CLIENTTYPE;
    public static String DEFAULT_USERNAME = ReaderApp.DEFAULT_USERNAME;
    /**
     * Empty until onCreate reads it, and stays empty if the preference is absent.
     */
    public static String DEVICEID = "";
    // WeChat open platform id and secret: not part of this code, left unset.
    public static String appId;
    public static String appSecret;

    public static boolean isHdBuild = false;
    public static boolean isEinkBuild = false;
    public static boolean isEinkMode = false;
    public static boolean isSmallScreen = false;
    /**
     * Cells per row in portrait; the item sizes below are derived from it in onCreate.
     */
    public static int portraitColumns = 3;
    public static int portraitItemWidth;
    public static int portraitItemHeight;
    public static int landscapeItemWidth;
    public static int landscapeItemHeight;

    // upload start time by title, read when a finished upload is inserted into the box
    public static Map<String, Long> pendingTimes = new HashMap<>();
    public static String pendingUrl;
    public static boolean isCheckedUpdate;
    private static String updateUrl;
    private static String updateMD5;

    /**
     * Set first in onCreate so the static helpers have a context from then on.
     */
    private static Doc88Application appctx;
    /**
     * The last resumed activity, or null once that activity is destroyed.
     */
    private static Activity curActivity;
    /**
     * Cache for getCurrentUser, replaced by applyUser.
     */
    private static DocumentRecord2 currentUser;
    private static UploadService uploadService;
    private static DownloadDocService downloadService;

    public interface UploadServiceCallback {
        void onReady(UploadService service);
    }

    public interface DownloadServiceCallback {
        void onReady(DownloadDocService service);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before anything else so the code below can use the static helpers.
        appctx = this;
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            VERSIONCODE = info.versionCode;
            VERSIONNAME = info.versionName == null ? "" : info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Versions are copied before ReaderApp.init and AppConfig.init, so both start with the
        // real values.
        ReaderApp.VERSIONCODE = VERSIONCODE;
        ReaderApp.VERSIONNAME = VERSIONNAME;
        ReaderApp.CLIENTTYPE = CLIENTTYPE;
        AppConfig.VERSIONCODE = VERSIONCODE;
        AppConfig.VERSIONNAME = VERSIONNAME;
        ReaderApp.init(this);
        // A new PermissionConfig supplies its own default values for every reader setting.
        PermissionConfig p = new PermissionConfig();
        ReaderApp.setReadSettings(p.getSecondaryIdValue(), p.getDocIdValue(), p.getEnablePermValue(), p.getShowPermValue(), p.getUpdateXmlAsyncValue(),
                p.getCheckPermOneValue(), p.getCheckPermTwoValue(), p.getCheckPermThreeValue(), p.getNetValue(), p.getSaveAsXdf4Value(),
                p.getSaveXdfUseOldIdValue(), p.getSaveXdfUseOldUidValue(), p.getSaveXdfUseOldTValue(), p.getSaveXdfSendLogValue(),
                p.getSavePTValue(), p.getSavePUValue(), p.getSaveXdfMpValue(), p.getSaveXdfMpStateValue(), p.getAllowSaveXdfValue(),
                p.getSaveXdfBtnEnableValue(), p.getSaveXdfShowVipPageValue(), p.getAllowPrintYbsValue(), p.getAllowPrintXdfValue(),
                p.getPrintBtnEnableValue(), p.getPrintShowVipPageValue(), p.getAllowVirtualPrinterValue(),
                p.getVirtualPrintYbsPixelsRatioValue(), p.getVirtualPrintXdfPixelsRatioValue(), p.getVirtualPrintYbsPixelsRatioStateValue(),
                p.getVirtualPrintXdfPixelsRatioStateValue(), p.getPrintPageValue(), p.getPrintPageStateValue(), p.getAllowCopyTextValue(),
                p.getCopyTextBtnEnableValue(), p.getCopyTextShowVipPageValue(), p.getCopyTextMaxCharValue(),
                p.getCopyTextTooLongShowVipPageValue(), p.getCopyTextMaxCharStateValue(), p.getAllowCopyImageValue(),
                p.getCopyImageBtnEnableValue(), p.getCopyImageShowVipPageValue(), p.getAllowSaveImageValue(),
                p.getSaveImageBtnEnableValue(), p.getSaveImageShowVipPageValue());
        AppConfig.init(this);
        // Read after AppConfig.init; the preference file is the same one isLogin reads.
        DEVICEID = getSharedPreferences("READER_SETTINGS", MODE_PRIVATE).getString(AppConfig.READER_UUID, "");

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Only the size bits of screenLayout are kept before comparing.
        int screenLayout = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        isSmallScreen = screenLayout == Configuration.SCREENLAYOUT_SIZE_SMALL;
        // grid cells: portraitColumns per row of the shorter side, covers 3:4;
        // landscape (cover mode) cells two to a row, 4:3
        int shortSide = Math.min(dm.widthPixels, dm.heightPixels);
        // Margin is 16 dp in pixels. For example, a short side of 1080 at density 3 gives a margin
        // of 48, portrait cells of (1080 - 48 * 4) / 3 = 296 by 394, and landscape cells of (1080
        // - 48 * 3) / 2 = 468 by 351.
        int margin = (int) (16 * dm.density);
        portraitItemWidth = (shortSide - margin * (portraitColumns + 1)) / portraitColumns;
        portraitItemHeight = portraitItemWidth * 4 / 3;
        landscapeItemWidth = (shortSide - margin * 3) / 2;
        landscapeItemHeight = landscapeItemWidth * 3 / 4;

        // Runs after the reader and config setup above, so the user is pushed into an initialised
        // ReaderApp.
        applyUser(getCurrentUser());

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
            public void onActivityStarted(Activity activity) {}
            public void onActivityResumed(Activity activity) {
                curActivity = activity;
            }
            public void onActivityPaused(Activity activity) {}
            public void onActivityStopped(Activity activity) {}
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
            // Cleared only when the activity being destroyed is still the current one, so a newer
            // resumed activity is kept.
            public void onActivityDestroyed(Activity activity) {
                if (curActivity == activity) {
                    curActivity = null;
                }
            }
        });
    }

    public static Context getAppctx() {
        return appctx;
    }

    public static Activity getCurActivity() {
        return curActivity;
    }

    /**
     * Lets callers set the current activity directly, outside the lifecycle callback.
     */
    public static void setCurActivity(Activity activity) {
        curActivity = activity;
    }

    public static File getSDDir() {
        return AppConfig.getInstance().getSDDir();
    }

    public static File getSavePath() {
        return AppConfig.getInstance().getSavePath();
    }

    public static File getExFileDir() {
        return AppConfig.getInstance().getExFileDir();
    }

    /**
     * Folder that documents imported or opened from other apps are copied into.
     */
    public static String getDocPath() {
        // mkdirs runs on every call, so the folder exists whenever the path is returned; the path
        // has no trailing separator.
        File dir = new File(getSavePath(), "docs");
        dir.mkdirs();
        return dir.getPath();
    }

    public static String getLocalImagePath() {
        // Unlike getDocPath, this path ends with a separator.
        File dir = new File(getSavePath(), "local_image");
        dir.mkdirs();
        return dir.getPath() + File.separator;
    }

    public static int getStatusBarHeight() {
        return ScreenUtils.getStatusBarSize(appctx);
    }

    public static boolean isLogin() {
        // False when the flag was never written.
        return appctx.getSharedPreferences("READER_SETTINGS", MODE_PRIVATE).getBoolean("READER_LOGIN_STATE", false);
    }

    /**
     * The user last logged in (or the guest record), read from the user table on first use; a
     * guest record is created when the table is empty.
     */
    public static DocumentRecord2 getCurrentUser() {
        // Reads the table only while nothing is cached; after that the cached record is returned
        // until applyUser replaces it.
        if (currentUser == null) {
            UserDao userDao = DbSessionHelper.getSessionInstance().getUserDao();
            // Ordered by loginDate descending, so the first row is the most recent login.
            List<DocumentRecord2> users = userDao.queryBuilder().orderDesc(UserDao.Properties.loginDate).build().forCurrentThread().list();
            if (users.size() > 0) {
                currentUser = users.get(0);
            } else {
                // Guest record: DEFAULT_USERNAME as its title and an empty publisher, saved so
                // that later reads find it.
                currentUser = new DocumentRecord2();
                currentUser.writeTitle(DEFAULT_USERNAME);
                currentUser.writePublisher("");
                userDao.save(currentUser);
            }
        }
        return currentUser;
    }

    /**
     * Makes the user current on both sides: the library reads its token from the user record, the
     * reader from ReaderApp's session.
     */
    public static void applyUser(DocumentRecord2 user) {
        currentUser = user;
        // Sends the login flag and the user's fields; the trailing fixed arguments are always the
        // same.
        ReaderApp.setUserInfo(isLogin(), user.readTitle(), "", user.readPublisher(), user.readCoverUrl(),
                user.readSource(), user.readRemark(), 0, false, false, true);
    }

    public static OkHttpManager getOkHttpUtils() {
        return OkHttpManager.getInstance();
    }

    public static void bindUploadService(Application app, final UploadServiceCallback callback) {
        // Once connected, the cached service is returned at once, on the caller's thread;
        // otherwise the callback runs later, when the bind connects.
        if (uploadService != null) {
            callback.onReady(uploadService);
            return;
        }
        app.bindService(new Intent(app, UploadService.class), new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder service) {
                uploadService = ((UploadService.UploadBinder) service).getService();
                callback.onReady(uploadService);
            }

            public void onServiceDisconnected(ComponentName name) {
                // Clearing the cache makes the next call bind again.
                uploadService = null;
            }
        }, Context.BIND_AUTO_CREATE);
    }

    public static void bindDownloadService(Application app, final DownloadServiceCallback callback) {
        // Same caching and rebinding as bindUploadService.
        if (downloadService != null) {
            callback.onReady(downloadService);
            return;
        }
        app.bindService(new Intent(app, DownloadDocService.class), new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder service) {
                downloadService = ((DownloadDocService.DownloadBinder) service).getService();
                callback.onReady(downloadService);
            }

            public void onServiceDisconnected(ComponentName name) {
                downloadService = null;
            }
        }, Context.BIND_AUTO_CREATE);
    }

    /**
     * After a move, queued uploads of the moved documents go to the new folder.
     */
    public void uploadFile(String folderId, String ids) {
        // The application itself is the context used for binding.
        bindUploadService(this, service -> service.renameBoxFile(folderId, ids));
    }

    public static String getUpdateUrl() {
        return updateUrl;
    }

    /**
     * Plain holder; nothing here checks or uses the value.
     */
    public static void setUpdateUrl(String url) {
        updateUrl = url;
    }

    public static String getUpdateMD5() {
        return updateMD5;
    }

    public static void setUpdateMD5(String md5) {
        updateMD5 = md5;
    }
}

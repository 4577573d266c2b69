/*
 * Holds app-wide settings in one shared instance. init binds it to the Application and chooses
 * storage directories; later calls read those directories, preference keys and limits from it.
 * getInstance creates the object lazily, but application and the directory fields stay null until
 * init runs, so the preference and path getters need init to have been called first. The static
 * constants name SharedPreferences keys and their defaults, and the VIP checks read two of those
 * keys from the READER_SETTINGS file.
 */
package com.bravizo.doc88lib;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.File;
import java.util.HashMap;

public class AppConfig {
    public String sessionId;
    public String userId;
    public boolean isFirstRun;
    public boolean isOffline;
    public boolean isClicking;
    /**
     * Not final, so it is not a compile-time constant. SHARE_URL reads it during static
     * initialization, which runs top to bottom, so this field has to stay declared above SHARE_URL
     * or the URL would begin with "null".
     */
    private static String webRoot = "https://www.docshare.example/";
    private File fileDir;
    private File exFileDir;
    private File sdDir;
    private Application application;
    /**
     * Holds a relative name until init replaces it with an absolute path.
     */
    private String doc88DownloadDir = "DocsDownload";
    private String localImageDir = "local_image/";
    private String cacheDir = "docs/cache/";
    public static final int LIMIT_MULTI_FILES = 600;
    public static final int LIMIT_UPLOAD_MAX_SIZE_DEFAULT_NORMAL = 50;
    public static final int LIMIT_UPLOAD_MAX_SIZE_DEFAULT_VIP = 100;
    public static final String DEV_CODE = "20180817";
    public static final String VIP_STATE_PAID = "VIP_STATE_PAID";
    public static final String VIP_STATE = "VIP_STATE";
    public static final boolean VIP_STATE_DEF = false;
    public static final String READER_HAS_TASK = "READER_HAS_TASK";
    public static final String EYE_HOVER_MODE = "EYE_HOVER_MODE";
    public static final String EYE_HOVER_MODE_VALUE = "EYE_HOVER_MODE_VALUE";
    public static final int EYE_HOVER_MODE_VALUE_DEF = 50;
    public static final boolean EYE_HOVER_MODE_DEF = false;
    public static final String NO_BREAK_RATING_CODE = "NO_BREAK_RATING_CODE";
    public static final String NO_BREAK_LIFE_START_TIME = "NO_BREAK_LIFE_START_TIME";
    public static final String CURRENT_START_TIME = "CURRENT_START_TIME";
    public static final String RESTART_TIMESTAMP = "RESTART_TIMESTAMP";
    public static HashMap<String, String> cacheMap;
    public static final String USER_WX = "USER_WX";
    public static final String USER_FIRST_IN_LIB = "USER_FIRST_IN_LIB";
    public static final String READER_AUTOLOGIN = "READER_AUTOLOGIN";
    public static final String READER_FIRST_IN_LIB = "READER_FIRST_IN_LIB";
    public static final String READER_FIRST_IN_COVER = "READER_FIRST_IN_COVER";
    public static final String KEEP_SCREEN_ON = "KEEP_SCREEN_ON";
    public static final boolean KEEP_SCREEN_ON_DEFAULT = true;
    public static final String READER_SETTINGS = "READER_SETTINGS";
    public static final String READER_UUID = "READER_UUID";
    public static final String READER_LOCAL_STATE = "READER_LOCAL_STATE";
    public static final String READER_MAIN_STATE = "READER_MAIN_STATE";
    public static final String READER_MAIN_TAG = "READER_MAIN_TAG";
    public static final String READER_CHECK_MY_LIB_IMPORT_DEFAULT_DATA = "READER_CHECK_MY_LIB_IMPORT_DEFAULT_DATA";
    public static final String READER_TXT_FONT_SIZE = "READER_TXT_FONT_SIZE";
    public static final String READER_TXT_COLOR_MODE = "READER_TXT_COLOR_MODE";
    public static final String READER_READ_MODE = "READER_READ_MODE";
    public static final String READER_TXT_PARAGRAPH_MODE = "READER_TXT_PARAGRAPH_MODE";
    public static final String READER_CATEGORY_DATE = "READER_CATEGORY_DATE";
    public static final String READER_NEW_CATEGORY_DATE = "READER_NEW_CATEGORY_DATE";
    public static final int MAX_FILE_NAME_LENGTH = 160;
    public static final String TXT_TTS_SETTINGS = "TXT_TTS_SETTINGS";
    public static final String NOTFOUNDDOC = "4731260077745";
    public static final int ANIMATION_DURATION = 300;
    public static final boolean FLAG_ENABLED = true;

    private static  AppConfig instance;

    /**
     * Creates the instance on first use. An instance made here has null application and directory
     * fields until init fills them in.
     */
    public static  AppConfig getInstance() {
        if(instance == null) {
            instance = new AppConfig();
        }
        return instance;
    }
    /**
     * Reuses any instance that getInstance already made, so references taken before init see the
     * values set here.
     */
    public static void init(Application application) {
        if(instance == null) {
            instance = new AppConfig();
        }
        instance.application = application;
        instance.fileDir = application.getFilesDir();
        // When storage is mounted, exFileDir is the app-specific external directory and sdDir is
        // the storage root. Otherwise exFileDir falls back to internal storage and sdDir is not
        // assigned.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            instance.exFileDir = instance.application.getExternalFilesDir(null);
            instance.sdDir = Environment.getExternalStorageDirectory();
        } else {
            instance.exFileDir = instance.fileDir;
        }
        // This must come after sdDir is assigned, because the download path is built from
        // getSDDir(), or from the internal files directory when sdDir is unset.
        File downloadBase = instance.getSDDir() != null ? instance.getSDDir() : instance.getFileDir();
        // Example: with sdDir at /sdcard the path becomes /sdcard/DocsDownload, because File's
        // toString supplies the directory path.
        instance.doc88DownloadDir = downloadBase + File.separator + "DocsDownload";
    }
    public Application getApplication() {
        return application;
    }
    public static final String SHARE_URL = webRoot + "api/renwumobile.php?state=share3";
    public static String VERSIONNAME = "";
    public static int VERSIONCODE = 0;
    public static String DEFAULT_USERNAME = "doc";
    /**
     * Delegates to the bound Application, so init must have run first.
     */
    public SharedPreferences getSharedPreferences(String name, int mode) {
        return application.getSharedPreferences(name, mode);
    }
    public File getFileDir() {
        return fileDir;
    }
    public File getExFileDir() {
        return exFileDir;
    }
    public File getSDDir() {
        return sdDir;
    }

    /**
     * Checks the storage state on each call rather than once at init, so it returns the internal
     * directory whenever storage is not mounted at that moment.
     */
    public File getSavePath() {
        File saveDir;
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            saveDir =  this.getExFileDir();
        } else {
            saveDir =  this.getFileDir();
        }
        return saveDir;
    }
    public String getWebRoot() {
        return webRoot;
    }
    public String getDoc88DownloadPath() {
        return this.doc88DownloadDir;
    }
    public static boolean isWifiConnected(Context mContext) {
        // The string is the value of Context.CONNECTIVITY_SERVICE, and network type 1 is
        // ConnectivityManager.TYPE_WIFI, so this reports whether Wi-Fi is connected or connecting.
        ConnectivityManager cm = (ConnectivityManager)mContext.getSystemService("connectivity");
        NetworkInfo wifi = cm.getNetworkInfo(1);
        return wifi.isConnectedOrConnecting();
    }
    /**
     * Zero means unset; getCacheSize returns any other value unchanged.
     */
    public static int cacheSize = 0;
    // Falls back to 50 MB when no cache size has been configured
    public static long getCacheSize(boolean isHighMemory) {
        if(cacheSize == 0) {
            // 50 * 1024 * 1024 = 52,428,800 bytes, computed in int, which it fits, and widened to
            // long on return.
            return 50 * 1024 * 1024;
        }
        return cacheSize;
    }
    /**
     * Returns VIP_STATE_DEF (false) when the key was never written. It takes the Application
     * directly, so it works without init.
     */
    public static boolean isVipState(Application application) {
        SharedPreferences osp = application.getSharedPreferences(AppConfig.READER_SETTINGS, Context.MODE_PRIVATE);
        return osp.getBoolean(AppConfig.VIP_STATE, AppConfig.VIP_STATE_DEF);
    }

    /**
     * Reads the same file as isVipState but a separate key, so the two flags can differ.
     */
    public static boolean isVipPaid(Application application) {
        SharedPreferences osp = application.getSharedPreferences(AppConfig.READER_SETTINGS, Context.MODE_PRIVATE);
        return osp.getBoolean(AppConfig.VIP_STATE_PAID, false);
    }
}

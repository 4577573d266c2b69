/*
 * Holds process-wide reader state in one lazily created ReaderApp, alongside a large set of static
 * constants. init(Application) must run first. It stores the Application, works out the density
 * unit and the internal, external and public storage directories, builds the download path,
 * fetches the shared HttpManager and then sets initialized. The logged-in UserSession and the
 * PermissionConfig read settings are each replaced whole by their static setters, and their
 * getters fill in defaults on first read. The remaining members expose fixed API paths, URLs, font
 * paths, annotation styles, mode numbers and name strings.
 */
package com.bravizo.reader;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.bravizo.doc88lib.BaseActivity;
import com.bravizo.doc88lib.util.DensityUtil;
import com.bravizo.reader.broadcast.DownloadActions;
import com.bravizo.reader.model.PermissionConfig;
import com.bravizo.reader.model.UserSession;
import com.bravizo.reader.service.TxtIndexService;
import com.bravizo.reader.util.http.HttpManager;

import java.io.File;
import java.util.HashMap;

public class ReaderApp {
    /**
     * Shared by getInstance and init, and whichever runs first creates it. If getInstance runs
     * before init, the object's directories, download path and HTTP helper are still null and its
     * initialized flag is false.
     */
    private static ReaderApp instance;
    /**
     * Assigned only in init; getApplication and getSharedPreferences both depend on it.
     */
    private static Application application;
    private File externalFilesDir;
    private File filesDir;
    private File sdDir;
    /**
     * Relative font directory that ends in a separator; getTTFSavePath appends it to the current
     * save directory.
     */
    private String ttfDirName = "ReaderData" + File.separator + "ttf" + File.separator;
    /**
     * Pixel size of one dp as returned by DensityUtil.dip2px for the Application; it stays 0 until
     * init runs.
     */
    public static int dpUnit = 0;
    private static String siteUrl = "https://www.reader-site.example/";
    private static String baseUrl = "https://api.reader-service.example/";
    public static final String introUrl = "https://www.reader-site.example/doc.php?act=get_intro&p_code=";
    private static String boxApiPath = "api/boxapi.php";
    private static String boxApi2Path = "api/boxapi2.php";
    private static String clientApiPath = "api/client_api2.php";
    private static String indexApiPath = "api/index2.0.php";
    private static String docPath = "doc.php";
    private static String annotatePath = "annotate.php";
    /**
     * Evaluated once, when the class is initialised, from the baseUrl value at that moment, so a
     * later setBaseUrl call does not change this string.
     */
    public static final String taskUrl = baseUrl + "api/renwumobile.php?state=share3";
    public String currentDocId;
    public static String VERSIONNAME = "";
    public static int VERSIONCODE = 0;
    public static String CLIENTTYPE = "3";
    public static String DEFAULT_USERNAME = "doc";
    /**
     * Size limit in bytes: 50 * 1024 * 1024 = 52,428,800.
     */
    public static long MAX_FILE_SIZE = 50 * 1024 * 1024;
    public static boolean debugMode = false;
    public static boolean testMode = false;
    public static boolean IS_NEW_EPUB = false;
    private HttpManager okHelper;
    private String downloadPath;
    /**
     * Set to true as the last step of init, after every directory and the HTTP helper have been
     * assigned.
     */
    public boolean initialized;
    public static HashMap<String, String> extraParams;
    public static String APPLICATION_ID = "";
    public static boolean syncEnabled = true;

    /**
     * Null until setUserInfo or getUserInfo assigns it; isNotLoggedIn treats null as logged out.
     */
    private UserSession userInfo = null;
    /**
     * Null until setReadSettings or getReadSettings assigns it.
     */
    private PermissionConfig readSettings = null;

    public String sourceName = "";
    public String sourceUrl = "";
    public String sourceCode = "";

    public boolean loginChecked;
    public boolean isClicking;

    /**
     * Replaces the static base URL that getBaseUrl returns to every caller.
     */
    public static void setBaseUrl(String baseUrl) {
        ReaderApp.baseUrl = baseUrl;
    }

    public BaseActivity callback;

    public TxtIndexService txtIndexService = null;

    /**
     * Drops the reference to the index service only when one exists and its task collection is
     * empty; with pending tasks, or with no service, nothing changes.
     */
    public void releaseDownloadManager() {
        if (txtIndexService != null && txtIndexService.getIndexTasks().size() == 0) {
            txtIndexService = null;
        }
    }

    /**
     * Lazily creates the single instance on the first call without initialising it; the storage
     * and HTTP fields are filled only by init.
     */
    public static ReaderApp getInstance() {
        if (instance == null) {
            instance = new ReaderApp();
        }
        return instance;
    }

    /**
     * May be called when the instance already exists, in which case that same object is filled in
     * rather than replaced.
     */
    public static void init(Application app) {
        //设置下载广播所属应用包名
        DownloadActions.setPackageName(app.getPackageName());
        // Runs after the package name is handed to DownloadActions, so that call happens on every
        // init whether or not the instance already existed.
        if (instance == null) {
            instance = new ReaderApp();
        }
        application = app;
        dpUnit = DensityUtil.dip2px(app, 1);
        instance.filesDir = application.getFilesDir();
        // When external storage is mounted, both the app-specific external directory and the
        // public storage root are captured. Otherwise the internal files directory doubles as the
        // external one and sdDir is not assigned here.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            instance.externalFilesDir = application.getExternalFilesDir(null);
            instance.sdDir = Environment.getExternalStorageDirectory();
        } else {
            instance.externalFilesDir = instance.filesDir;
        }
        // Built from the public-storage root captured just above when it is available, so the path
        // lies outside the app-specific area; otherwise the internal files directory is used.
        instance.downloadPath = (instance.getSDDir() != null ? instance.getSDDir() : instance.externalFilesDir)
                + File.separator + "ReaderData" + File.separator + "Download";
        // getOkHelper returns this reference, so before init it returns null.
        instance.okHelper = HttpManager.getInstance();
        instance.initialized = true;
    }

    /**
     * Setting方法
     *
     * @param m_isLogin
     * @param username
     * @param password
     * @param tokenid
     * @param nickname
     * @param head_icon
     * @param memberId
     */
    public static void setUserInfo(boolean m_isLogin, String username, String password, String tokenid, String nickname, String head_icon, String memberId, double points, boolean m_auto_login, boolean m_isneedkeep, boolean m_active) {
        // Builds a fresh session from every argument and swaps it in whole, so no field of the
        // previous session survives. m_isneedkeep goes to setPasswordSaved and m_active goes to
        // setActive.
        UserSession model = new UserSession();
        model.setLoggedIn(m_isLogin);
        model.setUsername(username);
        model.setPassword(password);
        model.setTokenid(tokenid);
        model.setNickname(nickname);
        model.setHead_icon(head_icon);
        model.setMemberId(memberId);
        model.setPoints(points);
        model.setAutoLogin(m_auto_login);
        model.setPasswordSaved(m_isneedkeep);
        model.setActive(m_active);
        getInstance().userInfo = model;
    }

    /**
     * Lazily creates a default PermissionConfig on first read, so callers get a non-null object
     * even if setReadSettings never ran.
     */
    public static PermissionConfig getReadSettings() {
        if (getInstance().readSettings == null) {
            getInstance().readSettings = new PermissionConfig();
        }
        return getInstance().readSettings;
    }

    /**
     * Parameter names differ from the fields they fill. The enable flags for the mp, virtual
     * printer, print page and copy-text limit options go into *State fields, and
     * save_as_xdf4_enable goes into saveAsXdf4. The save, print, copy and save-image enable flags
     * go into *BtnEnable fields, and copy_text_page_vip_page goes into copyTextTooLongShowVipPage.
     */
    public static void setReadSettings(Long modify_time, Long id, int enable_per, int show_per, int update_xml_async, int check_per1, int check_per2, int check_per3, int net, int save_as_xdf4_enable,
                                       int save_xdf_use_old_id, int save_xdf_use_old_uid, int save_xdf_use_old_t, int save_xdf_send_log,
                                       int save_pt, int save_pu, int save_xdf_mp, int save_xdf_mp_enable, int allow_save_xdf,
                                       int save_xdf_enable,
                                       int save_xdf_show_vip_page,
                                       int allow_print_ybs,
                                       int allow_print_xdf,
                                       int print_enable,
                                       int print_show_vip_page,
                                       int allow_virtual_printer,
                                       double virtual_printer_ybs_ratio,
                                       double virtual_printer_xdf_ratio,
                                       int virtual_printer_ybs_enable,
                                       int virtual_printer_xdf_enable,
                                       int print_page,
                                       int print_page_enable,
                                       int allow_copy_text,
                                       int copy_text_enable,
                                       int copy_text_show_vip_page,
                                       int copy_text_max_char,
                                       int copy_text_page_vip_page,
                                       int copy_text_max_char_enable,
                                       int allow_copy_image,
                                       int copy_image_enable,
                                       int copy_image_show_vip_page,
                                       int allow_save_image,
                                       int save_image_enable,
                                       int save_image_show_vip_page
    ) {
        // A new object replaces the old one whole. modify_time and id are boxed Longs, so a null
        // passes straight through into modifyTime and configId.
        PermissionConfig model = new PermissionConfig();
        model.modifyTime = modify_time;
        model.configId = id;
        model.enablePerm = enable_per;
        model.showPer = show_per;
        model.updateXmlAsync = update_xml_async;
        model.checkPer1 = check_per1;
        model.checkPer2 = check_per2;
        model.checkPer3 = check_per3;
        model.net = net;
        model.saveXdfUseOldId = save_xdf_use_old_id;
        model.saveXdfUseOldUid = save_xdf_use_old_uid;
        model.saveXdfUseOldT = save_xdf_use_old_t;
        model.saveXdfSendLog = save_xdf_send_log;
        model.savePT = save_pt;
        model.savePU = save_pu;
        model.saveXdfMp = save_xdf_mp;
        model.saveXdfMpState = save_xdf_mp_enable;
        model.allowSaveXdf = allow_save_xdf;
        model.saveXdfBtnEnable = save_xdf_enable;
        model.saveXdfShowVipPage = save_xdf_show_vip_page;
        model.allowPrintYbs = allow_print_ybs;
        model.allowPrintXdf = allow_print_xdf;
        model.printBtnEnable = print_enable;
        model.printShowVipPage = print_show_vip_page;
        model.allowVirtualPrinter = allow_virtual_printer;
        model.virtualPrintYbsRatio = virtual_printer_ybs_ratio;
        model.virtualPrintXdfRatio = virtual_printer_xdf_ratio;
        model.virtualPrintYbsState = virtual_printer_ybs_enable;
        model.virtualPrintXdfState = virtual_printer_xdf_enable;
        model.printPage = print_page;
        model.printPageState = print_page_enable;
        // Assigned out of parameter order; each field is written once, so the order of these
        // assignments has no effect.
        model.saveAsXdf4 = save_as_xdf4_enable;
        model.allowCopyText = allow_copy_text;
        model.copyTextBtnEnable = copy_text_enable;
        model.copyTextShowVipPage = copy_text_show_vip_page;
        model.copyTextMaxChar = copy_text_max_char;
        model.copyTextTooLongShowVipPage = copy_text_page_vip_page;
        model.copyTextMaxCharState = copy_text_max_char_enable;
        model.allowCopyImage = allow_copy_image;
        model.copyImageBtnEnable = copy_image_enable;
        model.copyImageShowVipPage = copy_image_show_vip_page;
        model.allowSaveImage = allow_save_image;
        model.saveImageBtnEnable = save_image_enable;
        model.saveImageShowVipPage = save_image_show_vip_page;
        getInstance().readSettings = model;
    }

    /**
     * Overwrites all three source fields together; nulls are stored as given, replacing the
     * empty-string defaults.
     */
    public void setSource(String name, String url, String code) {
        sourceName = name;
        sourceUrl = url;
        sourceCode = code;
    }

    public static Application getApplication() {
        return application;
    }

    /**
     * Delegates to the stored Application, so init must have run first.
     */
    public SharedPreferences getSharedPreferences(String name, int mode) {
        return application.getSharedPreferences(name, mode);
    }

    public File getFileDir() {
        return filesDir;
    }

    public File getExFileDir() {
        return externalFilesDir;
    }

    public File getSDDir() {
        return sdDir;
    }

    /**
     * Checks the mount state on every call instead of reusing the result from init. If storage was
     * mounted at init but is not now, the internal files directory is returned.
     */
    public File getSavePath() {
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            return getExFileDir();
        } else {
            return getFileDir();
        }
    }

    /**
     * Example: with a save directory of /data/files the result is /data/files/ReaderData/ttf/,
     * trailing separator included because ttfDirName ends with one.
     */
    public String getTTFSavePath() {
        return getSavePath() + File.separator + ttfDirName;
    }

    /**
     * @return the userInfo
     */
    public UserSession getUserInfo() {
        // Returns the session set by setUserInfo if there is one. Otherwise it caches and returns
        // a logged-out default, so later calls see the same object until setUserInfo replaces it.
        if (userInfo != null) {
            return userInfo;
        }
        userInfo = createDefaultUserInfo();
        return userInfo;
    }

    /**
     * Sets DEFAULT_USERNAME and an explicit logged-out flag; every other field keeps the value a
     * new UserSession starts with.
     */
    public static UserSession createDefaultUserInfo() {
        UserSession userInfo = new UserSession();
        userInfo.setUsername(DEFAULT_USERNAME);
        userInfo.setLoggedIn(false);
        return userInfo;
    }

    /**
     * @return the okHelper
     */
    public HttpManager getOkHelper() {
        return okHelper;
    }

    /**
     * @return the baseUrl
     */
    public String getBaseUrl() {
        // Reads the static value, which setBaseUrl may have replaced.
        return baseUrl;
    }

    public String getSiteUrl() {
        return siteUrl;
    }

    /**
     * @return the indexApiPath
     */
    public static String getIndexApiPath() {
        return indexApiPath;
    }

    /**
     * @return the docPath
     */
    public static String getDocPath() {
        return docPath;
    }

    /**
     * @return the boxApi2Path
     */
    public static String getBoxApi2Path() {
        return boxApi2Path;
    }

    /**
     * @return the boxApiPath
     */
    public static String getBoxApiPath() {
        return boxApiPath;
    }

    /**
     * @return the clientApiPath
     */
    public static String getClientApiPath() {
        return clientApiPath;
    }

    /**
     * @return the annotatePath
     */
    public static String getAnnotatePath() {
        return annotatePath;
    }

    /**
     * @return the downloadPath
     */
    public String getDownloadPath() {
        // Null until init builds it from the public storage root or, failing that, from the
        // external files directory.
        return downloadPath;
    }

    /**
     * Reads the field directly, unlike getUserInfo, so it never creates the default session; a
     * null session counts as not logged in.
     */
    public boolean isNotLoggedIn() {
        return userInfo == null || !userInfo.isM_isLogin();
    }

    /**
     * Whether the Wi-Fi network is connected or connecting.
     */
    public boolean isWifiConnected(Context context) {
        // Uses only the passed Context, not the stored Application, so it does not depend on init
        // having run.
        return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();
    }

    /**
     * Replaces the single stored activity reference; only the latest one is kept.
     */
    public void setCallback(BaseActivity callback) {
        this.callback = callback;
    }

    /**
     * Id of the not-found document.
     */
    public static final String NOTFOUNDDOC = "4731260077745";
    /**
     * Is DroidSansChinese.ttf or DroidSansFallback.ttf existed in /system/fonts.
     */
    public static final String DroidSansChinese = "/system/fonts/DroidSansChinese.ttf";
    public static final String DroidSansFallback = "/system/fonts/DroidSansFallback.ttf";
    /**
     * Unlike the two paths above, these two name .ttc font collections rather than single .ttf
     * files.
     */
    public static final String NotoSansCJK = "/system/fonts/NotoSansCJK-Regular.ttc";
    public static final String NotoSerifCJK = "/system/fonts/NotoSerifCJK-Regular.ttc";
    public static final int ANIMATION_DURATION = 300;
    public static final String DEV_CODE = "20180817";
    public static final int READER_READ_MODE_H = 0;
    public static final int READER_READ_MODE_V = 1;

    /**
     * Online user default.
     */
    public static final int USER_STATE = 0x309;
    /**
     * Consecutive codes after USER_STATE, each one greater than the one before it.
     */
    public static final int USER_DEFAULT = 0x30a;
    public static final int USER_CHANGE = 0x30b;
    public static final int USER_NOT_CHANGE = 0x30c;
    public static final int USER_SHOW_MESSAGE = 0x30d;

    public static final String POSTIL_HIGHLIGHT = "highlight";
    public static final String POSTIL_UNDERLINE = "underline";
    public static final String POSTIL_STRIKEOUT = "strikeout";
    public static final String POSTIL_SQUIGGLY = "squiggly";
    public static final String POSTIL_SHAPE_PENCI = "shapePencil";

    /**
     * Default color.
     */
    public static final String POSTIL_COLOR_HIGHLIGHT = "#ffff60";
    /**
     * Colors are six-digit #rrggbb strings with no alpha part. Underline, strikeout and squiggly
     * share one value, while highlight and pencil each have their own.
     */
    public static final String POSTIL_COLOR_UNDERLINE = "#ff6565";
    public static final String POSTIL_COLOR_STRIKEOUT = "#ff6565";
    public static final String POSTIL_COLOR_SQUIGGLY = "#ff6565";
    public static final String POSTIL_COLOR_SHAPE_PENCI = "#ff3029";

    /**
     * Setting enter page.
     */
    public static final String READER_SETTINGS = "READER_SETTINGS";
    public static final String READER_TXT_MODE = "READER_TXT_MODE";
    public static final String READER_MAIN_TAG = "READER_MAIN_TAG";
    public static final String READER_MAIN_STATE = "READER_MAIN_STATE";
    public static final String READER_READ_MODE = "READER_READ_MODE";
    public static final String READER_LOCAL_STATE = "READER_LOCAL_STATE";
    /**
     * Check if already saved default data for "My Library".
     */
    public static final String READER_CHECK_MY_LIB_IMPORT_DEFAULT_DATA = "READER_CHECK_MY_LIB_IMPORT_DEFAULT_DATA";
    /**
     * First time to enter "My Library"
     */
    public static final String READER_FIRST_IN_LIB = "READER_FIRST_IN_LIB";
    /**
     * First time to enter "E-Paper"
     */
    public static final String READER_FIRST_IN_COVER = "READER_FIRST_IN_COVER";
    /**
     * The mode for DocList show in "My Library".
     */
    public static final String READER_MY_LIB_LIST_MODE = "READER_MY_LIB_LIST_MODE";
    /**
     * Background text color mode, including
     * text color default(black), (similar to eye protection mode)
     * eye protection mode(green), (similar to eye protection mode)
     * mode of night(text_color_bg_mode_night)
     */
    public static final String READER_TXT_COLOR_MODE = "READER_TXT_COLOR_MODE";
    public static final String READER_TXT_FONT_SIZE = "READER_TXT_FONT_SIZE";
    public static final String READER_TXT_PARAGRAPH_MODE = "READER_TXT_PARAGRAPH_MODE";

    /**
     * Is sub table outdated.
     */
    public static final String READER_CATEGORY_DATE = "READER_CATEGORY_DATE";

    //---------------新分类标签------------------
    public static final String READER_NEW_CATEGORY_DATE = "READER_NEW_CATEGORY_DATE";
    public static final String READER_CAN_RECHARGE = "READER_CAN_RECHARGE";
    /**
     * Going by its name, this is the default for READER_CAN_RECHARGE. Each *_DEF or *_DEFAULT
     * constant below likewise follows the name it shares a prefix with.
     */
    public static final boolean READER_CAN_RECHARGE_DEF = false;
    public static final String READER_HAS_TASK = "READER_HAS_TASK";
    public static final String KEEP_SCREEN_ON = "KEEP_SCREEN_ON";
    public static final boolean KEEP_SCREEN_ON_DEFAULT = true;
    public static final String SHOW_VIP_ENTRANCE = "SHOW_VIP_ENTRANCE";
    public static final boolean SHOW_VIP_ENTRANCE_DEF = false;
    public static final String NEWS_NOTIFY = "NEWS_NOTIFY";
    public static final String NEWS_PRIVATE_NOTIFY = "NEWS_PRIVATE_NOTIFY";
    public static final String EYE_HOVER_MODE = "EYE_HOVER_MODE";
    public static final boolean EYE_HOVER_MODE_DEF = false;
    public static final String EYE_HOVER_MODE_VALUE = "EYE_HOVER_MODE_VALUE";
    /**
     * Integer default of 50 for EYE_HOVER_MODE_VALUE, unlike the boolean defaults above it.
     */
    public static final int EYE_HOVER_MODE_VALUE_DEF = 50;

    public static final String USER_FIRST_IN_LIB = "USER_FIRST_IN_LIB";
    public static final String COVER_MODE = "COVER_MODE";
    public static final String RESTART_TIMESTAMP = "RESTART_TIMESTAMP";

    public static final String USER_WX = "USER_WX";

    public static final String NO_BREAK_LIFE_START_TIME = "NO_BREAK_LIFE_START_TIME";
    public static final String NO_BREAK_RATING_CODE = "NO_BREAK_RATING_CODE";


    public static final String READER_AUTOLOGIN = "READER_AUTOLOGIN";
    public static final String READER_PASSWORD_RECODE = "READER_PASSWORD_RECODE";

    public static final String READER_UUID = "READER_UUID";
    /**
     * Display names for the two system typefaces, kept as Chinese strings.
     */
    public static final String TYPE_FACE_SYSTEM_SONG = "系统宋体";
    public static final String TYPE_FACE_SYSTEM_BOLDFACE = "系统黑体";
    /**
     * TXT阅读模式
     * 竖屏水平滑动
     */
    public static final int TXT_PORTRAIT_HORIZONTAL = 0;
    /**
     * TXT阅读模式
     * 竖屏垂直方向滚动
     */
    public static final int TXT_PORTRAIT_VERTICAL = 1;
    /**
     * TXT阅读模式
     * 水平方向滚动(强制横屏)
     */
    public static final int TXT_LANDSCAPE_HORIZONTAL = 2;
    /**
     * TXT阅读模式
     * 垂直方向滚动(强制横屏)
     */
    public static final int TXT_LANDSCAPE_VERTICAL = 3;


    public static final String IS_HD = "IS_HD";
    public static final String IS_INK = "IS_INK";

    public static final String ISFIRSTINTHEVERSION = "ISFIRSTINTHEVERSION";
    public static final String ISFIRSTINTHEVERSIONINTRODUCE = "ISFIRSTINTHEVERSIONINTRODUCE";
    public static final String NOTIFY_NUM = "NOTIFY_NUM";
    public static final String CURRENT_START_TIME = "CURRENT_START_TIME";

    public static final String AD_VERSION = "AD_VERSION";

    public static final String TXT_TTS_SETTINGS = "TXT_TTS_SETTINGS";
    public static final String TASK_TOP_PRICE = "TASK_TOP_PRICE";

}

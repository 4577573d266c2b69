package com.bravizo.reader.broadcast;

/**
 * 文档下载、购买、分享和字体下载的广播 action。
 * Each action is the owning app's package name plus a fixed suffix; ReaderApp.init sets the
 * package before any of them is sent or registered, so senders and receivers read the same text.
 */
public class DownloadActions {

    public static String SHOW_DIALOG_REQUEST_DOWNLOAD_DOC;
    public static String HD_PAY_FINISH_DOWNLOAD_DOC;
    public static String INIT_DOWNLOAD_DOC_DATA;
    public static String SET_DOWNLOAD_DOC_START;
    public static String SET_DOWNLOAD_DOC_PROGRESS;
    public static String SET_DOWNLOAD_DOC_PAUSE;
    public static String SET_DOWNLOAD_DOC_FINISH;
    public static String BUY_DOC_FINISH;
    public static String DOC_READER_SHARE;
    public static String DOC_READER_SHARE_TXT_STRING;
    public static String DOC_READER_TURN_TO_PAGE;
    public static String SET_DOWNLOAD_FONT_PROGRESS;
    public static String DOWNLOAD_FONT_FINISH;
    public static String DOWNLOAD_FONT_ERROR;

    static {
        setPackageName("com.bravizo.reader");
    }

    /**
     * 设置广播所属应用包名
     */
    public static void setPackageName(String packageName) {
        SHOW_DIALOG_REQUEST_DOWNLOAD_DOC = packageName + ".SHOW_DIALOG_REQUEST_DOWNLOAD_DOC";
        HD_PAY_FINISH_DOWNLOAD_DOC = packageName + ".HD_PAY_FINISH_DOWNLOAD_DOC";
        INIT_DOWNLOAD_DOC_DATA = packageName + ".INIT_DOWNLOAD_DOC_DATA";
        SET_DOWNLOAD_DOC_START = packageName + ".SET_DOWNLOAD_DOC_START";
        SET_DOWNLOAD_DOC_PROGRESS = packageName + ".SET_DOWNLOAD_DOC_PROGRESS";
        SET_DOWNLOAD_DOC_PAUSE = packageName + ".SET_DOWNLOAD_DOC_PAUSE";
        SET_DOWNLOAD_DOC_FINISH = packageName + ".SET_DOWNLOAD_DOC_FINISH";
        BUY_DOC_FINISH = packageName + ".BUY_DOC_FINISH";
        DOC_READER_SHARE = packageName + ".DOC_READER_SHARE";
        DOC_READER_SHARE_TXT_STRING = packageName + ".DOC_READER_SHARE_TXT_STRING";
        DOC_READER_TURN_TO_PAGE = packageName + ".DOC_READER_TURN_TO_PAGE";
        SET_DOWNLOAD_FONT_PROGRESS = packageName + ".SET_DOWNLOAD_FONT_PROGRESS";
        DOWNLOAD_FONT_FINISH = packageName + ".DOWNLOAD_FONT_FINISH";
        DOWNLOAD_FONT_ERROR = packageName + ".DOWNLOAD_FONT_ERROR";
    }
}

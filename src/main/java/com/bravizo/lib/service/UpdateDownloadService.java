/*
 * Downloads an update APK in a started service and reports the result by broadcast. onStartCommand
 * loads the URL and expected MD5 from Doc88Application into static fields, creates the target
 * file, shows a notification and calls startDownload unless the static isDownloading flag shows a
 * download already running. The worker thread in startDownload skips the network when
 * FileUtils.updateFile already matches the MD5; otherwise it calls downloadFile and checks the MD5
 * afterwards. The result goes as a Message to a main-looper Handler, which clears isDownloading,
 * cancels the notification, stops the service and broadcasts ready or error.
 */
package com.bravizo.lib.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.bravizo.doc88lib.util.FileMd5Utils;
import com.bravizo.doc88lib.util.FileUtils;
import com.bravizo.doc88lib.util.StringUtils;
import com.bravizo.lib.application.Doc88Application;
import com.bravizo.lib.utils.NotificationHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateDownloadService extends Service {
    private final String TAG = "UpdateService";
    private final String STATUS_BAR_COVER_CLICK_ACTION = "doc88_download";
    private Intent intent;
    private PendingIntent pendingIntent;
    private static String downloadUrl;
    private static String expectedMd5;
    private boolean canceled = false;
    private final int errorCode = DOWN_ERROR;
    private String apkName;
    /* 超时时间 */
    private static final int TIMEOUT = 10 * 1000;
    /* 下载错误 */
    private static final int DOWN_ERROR = 0;
    /* 下载完成 */
    private static final int DOWN_OK = 1;
    /**
     * Static, so it outlives one service instance. The worker sets it before copying, and the
     * handler clears it. The copy loop reads it on every chunk, so clearing it ends the copy
     * early.
     */
    private static boolean isDownloading;
    /**
     * Stays null if NotificationHelper cannot be loaded, which is why the handler checks it before
     * cancelling.
     */
    private NotificationHelper notificationHelper;

    public UpdateDownloadService() {
        notificationHelper = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // HD builds use their own file name, and e-ink and default builds share one.
        if (Doc88Application.isHdBuild) {
            apkName = "doc88_daokehd_install";
        } else if (Doc88Application.isEinkBuild) {
            apkName = "doc88_daoke_install";
        } else {
            apkName = "doc88_daoke_install";
        }
        downloadUrl = Doc88Application.getUpdateUrl();
        expectedMd5 = Doc88Application.getUpdateMD5();
        // URL and MD5 are refreshed on every start, but a start that arrives during a download
        // does not begin a second one.
        if (!isDownloading) {
            FileUtils.createFile(Doc88Application.getExFileDir() + File.separator + apkName + ".apk");
            showStartNotification();
            startDownload();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    public void showStartNotification() {
        try {
            // A NoClassDefFoundError is swallowed so the download still runs without a
            // notification. Id 0 is shared with the progress updates and the cancel calls.
            notificationHelper = new NotificationHelper(this);
            notificationHelper.sendNotification(0, "正在下载示例应用", "0%");
        } catch (NoClassDefFoundError classE) {
        }
    }

    public void startDownload() {
        // Bound to the main looper, so stopSelf and the broadcasts always run on the main thread,
        // whichever thread sent the result.
        final Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case DOWN_OK:
                        isDownloading = false;
                        if (notificationHelper != null) {
                            notificationHelper.cancelNotification(0);
                        }
                        stopSelf();
                        Intent intent = new Intent();
                        intent.setAction("com.bravizo.lib.INSTALL_PACKAGE_READY");
                        sendBroadcast(intent);
                        break;
                    case DOWN_ERROR:
                        isDownloading = false;
                        if (notificationHelper != null) {
                            notificationHelper.cancelNotification(0);
                        }
                        stopSelf();
                        Intent intent1 = new Intent();
                        intent1.setAction("com.bravizo.lib.INSTALL_PACKAGE_ERROR");
                        sendBroadcast(intent1);
                        // Removes the failed or mismatched file so no partial APK remains.
                        if (FileUtils.updateFile != null && FileUtils.updateFile.exists()) {
                            FileUtils.updateFile.delete();
                        }
                        break;
                    default:
                        stopSelf();
                }
            }
        };

        // A single Message is shared, and each path through run sends it at most once.
        final Message msg = new Message();

        new Thread(new Runnable() {
            public void run() {
                // Fast path for a file that is already complete. A matching hash reports success
                // without touching the network, and an IOException while hashing falls through to
                // a fresh download.
                if (FileUtils.updateFile != null) {
                    if (StringUtils.isNotEmpty(expectedMd5)) {
                        try {
                            String md5 = FileMd5Utils.getFileMD5String(FileUtils.updateFile).toUpperCase();
                            if (expectedMd5.toUpperCase().equals(md5)) {
                                msg.what = DOWN_OK;
                                handler.sendMessage(msg);
                                return;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                try {
                    // Must be set before downloadFile, because the copy loop stops at once if it
                    // reads false.
                    isDownloading = true;
                    downloadFile(downloadUrl, FileUtils.updateFile.toString());
                    //计算文件的MD5

                    String md5 = FileMd5Utils.getFileMD5String(FileUtils.updateFile).toUpperCase();

                    // Both hashes are upper-cased, so the match ignores case. A truncated or
                    // stopped download fails here.
                    if (expectedMd5.toUpperCase().equals(md5)) {
                        msg.what = DOWN_OK;
                        //下载完成，发送Successful消息给Handler
                        handler.sendMessage(msg);
                    } else {
                        //下载过程中出现异常或者没有下载完毕，发送下载错误消息给handler
                        if (!canceled) {
                            msg.what = DOWN_ERROR;
                            handler.sendMessage(msg);
                        }
                    }
                } catch (Exception e) {
                    // Any failure ends as DOWN_ERROR: an empty URL, a 404, or a network or file
                    // error.
                    e.printStackTrace();
                    msg.what = DOWN_ERROR;
                    //下载过程中出现异常，发送下载错误消息给handler
                    handler.sendMessage(msg);
                }
            }
        }).start();
    }

    /**
     * Reads the URL from the static downloadUrl field and returns the number of bytes written.
     */
    public long downloadFile(String remoteFilePath, String localFilePath) throws Exception {
        if (StringUtils.isEmpty(downloadUrl)) {
            throw new Exception("download url error!");
        }
        InputStream in = null;
        OutputStream out = null;
        HttpURLConnection httpUrl = null;
        long length = 0;
        long count = 0;
        try {
            httpUrl = (HttpURLConnection) new URL(this.downloadUrl).openConnection();
            httpUrl.setConnectTimeout(TIMEOUT);
            httpUrl.setReadTimeout(TIMEOUT);


            // Used only to work out the progress percentage.
            length = httpUrl.getContentLength();

            int responseCode = httpUrl.getResponseCode();
            // Only 404 is rejected here. Other error statuses surface when getInputStream throws.
            if (responseCode == 404) {
                throw new Exception("fail!");
            }
            in = httpUrl.getInputStream();
            // Opening with append false truncates any older file at the path.
            out = new FileOutputStream(localFilePath, false);

            byte[] buf = new byte[1024];
            int readLength;
            int percent = 0;
            while ((readLength = in.read(buf)) != -1) {
                if (!isDownloading) {
                    break;
                }
                out.write(buf, 0, readLength);
                count += readLength;

                // The first chunk always posts 1%, and later chunks move the shown value up by at
                // most one step. With length 200000, count 2048 gives 1-1=0, which is below 1, so
                // nothing is posted. Count 4096 gives 2-1=1, so the display becomes 2%.
                if (percent == 0 || (100 * count / length) - 1 >= percent) {
                    percent = percent + 1;
                    notificationHelper.sendNotification(0, "正在下载示例应用", percent + "%");
                }
            }
        } finally {
            // Runs on both success and exception, so the connection and both streams are released
            // either way.
            if (httpUrl != null) {
                httpUrl.disconnect();
            }
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        }

        return count;
    }
}

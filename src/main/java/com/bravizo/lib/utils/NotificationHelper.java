/*
 * Posts ongoing notifications on one low-importance channel and removes them by id. The caller
 * chooses the id and reuses it for every update of the same download, then cancels it when done.
 */
package com.bravizo.lib.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * Shows and removes the progress notification of a running download.
 */
public class NotificationHelper {

    private static final String CHANNEL_ID = "download";

    private Context context;
    private NotificationManager manager;

    public NotificationHelper(Context context) {
        this.context = context;
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O; creating a channel whose id already exists does not
        // add a second one, so every new helper may call it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "下载",
                    NotificationManager.IMPORTANCE_LOW));
        }
    }

    /**
     * Posting again with the same id replaces the shown text, e.g. the percentage.
     */
    public void sendNotification(int id, String title, String content) {
        // The builder that takes a channel id exists only from O; older versions use the
        // context-only builder.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, CHANNEL_ID) : new Notification.Builder(context);
        // Ongoing keeps the user from swiping it away, so cancelNotification must be called for
        // the same id or the notification stays shown.
        builder.setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(title)
                .setContentText(content)
                .setOnlyAlertOnce(true)
                .setOngoing(true);
        manager.notify(id, builder.build());
    }

    public void cancelNotification(int id) {
        manager.cancel(id);
    }
}

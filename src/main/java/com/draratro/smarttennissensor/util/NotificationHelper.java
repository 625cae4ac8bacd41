/*
 * Creates and posts status bar notifications through one shared instance that holds the
 * NotificationManager and the context given to the first getInstance call. On Android 8.0 and
 * later the constructor registers two channels: a default-importance one for user notifications
 * and a low-importance one for background work. buildRunningNotification targets the low channel
 * and showNotification the default one. Because the channels are created in the constructor,
 * notifications built through the instance can name them.
 */
package com.draratro.smarttennissensor.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.draratro.smarttennissensor.R;

/**
 * ステータスバーに通知を生成するためのヘルパークラス
 */
public class NotificationHelper {

    public static enum NotificationType {
        Sensor,
        Information,
    }

    /**
     * Created on the first getInstance call and then reused, so later calls ignore their context
     * argument.
     */
    private static NotificationHelper instance;
    private NotificationManager notificationManager;
    private Context context;
    private NotificationHelper(Context context) {
        this.context = context;
        notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        /** Android 8.0以上のみ通知チャンネル作成 */
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // These channel ids must match the strings passed to setChannelId below, since on
            // Android 8.0 and later a notification naming an unregistered channel is not shown.
            String channelId = "channel_id";
            NotificationChannel notificationChannel = new NotificationChannel(
                    channelId,
                    "Notification",
                    NotificationManager.IMPORTANCE_DEFAULT);
            this.notificationManager.createNotificationChannel(notificationChannel);

            String serviceChannelId = "service_channel_id";
            NotificationChannel serviceNotificationChannel = new NotificationChannel(
                    serviceChannelId,
                    "Background",
                    NotificationManager.IMPORTANCE_LOW);
            this.notificationManager.createNotificationChannel(serviceNotificationChannel);
        }
    }

    public static NotificationHelper getInstance(Context context) {
        if (null == instance) {
            instance = new NotificationHelper(context);
        }
        return instance;
    }

    /**
     * APP表示のための通知を生成
     * @return 実行中を示す通知
     * @param type
     */
    public Notification buildRunningNotification(NotificationType type) {
        String notificationText = context.getResources().getString(R.string.common_notification_app_running);

        // Builds the running-state notification without posting it; its text comes from a string
        // resource and is repeated in the expanded big-text style.
        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(R.drawable.ic_app_icon)
                .setContentText(notificationText)
                .setWhen(System.currentTimeMillis())
                .setPriority(Notification.PRIORITY_LOW);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // The accent color is applied only from Lollipop on, where setColor exists.
            builder.setColor(context.getResources().getColor(R.color.notification_accent_color));
        }

        /** Android 8.0以上のみ通知チャンネルへ */
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String channelId = "service_channel_id";
            builder.setChannelId(channelId);
        }

        Notification notification = new Notification.BigTextStyle(builder)
                .bigText(notificationText)
                .build();
        return notification;
    }


    public void cancelAllNotifications() {
        AppLogger.logDebug("NotificationUtil", "called cancelAllNotification().");
        this.notificationManager.cancelAll();
    }

    public void cancelNotification(int notificationId) {
        // Cancels the notification posted under this id through showNotification.
        this.notificationManager.cancel(notificationId);
    }

    public void showNotification(int id, int icon, String tickerText, String title, String text,
                                 int flags, Intent intent, int getIntentID) {
        // The two branches build the same notification, except that only this one attaches a
        // PendingIntent that opens the given activity intent when tapped. getIntentID is its
        // request code, and 0 means no PendingIntent flags.
        if (intent != null) {
            PendingIntent pendingIntent = PendingIntent.getActivity(context,
                    getIntentID, intent, 0);
            Notification.Builder builder = new Notification.Builder(context)
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(icon)
                    .setTicker(tickerText)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setWhen(System.currentTimeMillis())
                    .setPriority(Notification.PRIORITY_HIGH);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                builder.setColor(context.getResources().getColor(R.color.notification_accent_color));
            }

            /** Android 8.0以上のみ通知チャンネルへ */
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                String channelId = "channel_id";
                builder.setChannelId(channelId);
            }

            Notification notification = new Notification.BigTextStyle(builder)
                    .bigText(text)
                    .build();

            // Assigning flags replaces every flag the builder set, so callers must pass the full
            // set they want, for example Notification.FLAG_AUTO_CANCEL to dismiss the notification
            // on tap.
            notification.flags = flags;
            // Posting with an id that is already showing updates that notification in place.
            this.notificationManager.notify(id, notification);
        } else {
            Notification.Builder builder = new Notification.Builder(context)
                    .setSmallIcon(icon)
                    .setTicker(tickerText)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setWhen(System.currentTimeMillis())
                    .setPriority(Notification.PRIORITY_HIGH);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                builder.setColor(context.getResources().getColor(R.color.notification_accent_color));
            }

            /** Android 8.0以上のみ通知チャンネルへ */
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                String channelId = "channel_id";
                builder.setChannelId(channelId);
            }

            Notification notification = new Notification.BigTextStyle(builder)
                    .bigText(text)
                    .build();
            // The same flag replacement and posting rules as the intent branch apply here.
            notification.flags = flags;
            this.notificationManager.notify(id, notification);
        }
    }

}

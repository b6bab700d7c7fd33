/*
 * Builds notification channels, registers them with NotificationManager and returns their ids for
 * callers to put on notifications; clearNotifications removes everything the app has posted.
 */
package org.torneza.bhaavsamadhi.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import org.torneza.bhaavsamadhi.R;

/**
 * Notification channels for push messages and downloads. Creating a channel that already exists
 * changes nothing, so the callers may ask for one before every notification.
 */
public class NotificationUtils {

    public static final String DOWNLOAD_CHANNEL_ID = "bhaav_samadhi_downloads";

    public static String createNotificationChannel(Context context) {
        // The id and name come from string resources, and the id is returned so the caller builds
        // its notification on this same channel.
        String channelId = context.getString(R.string.default_notification_channel_id);
        NotificationChannel channel = new NotificationChannel(channelId,
                context.getString(R.string.default_notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        return channelId;
    }

    /**
     * Low importance, so progress updates make no sound.
     */
    public static String createNotificationChannelForDownload(Context context) {
        // The id is fixed, so every call refers to one channel; the literal Downloads is the name
        // users see in system settings.
        NotificationChannel channel = new NotificationChannel(DOWNLOAD_CHANNEL_ID, "Downloads",
                NotificationManager.IMPORTANCE_LOW);
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        return DOWNLOAD_CHANNEL_ID;
    }

    public static void clearNotifications(Context context) {
        // Cancels every notification this app has posted, download progress included.
        context.getSystemService(NotificationManager.class).cancelAll();
    }
}

/*
 * Handles Firebase Cloud Messaging for the app. It stores each new registration token in shared
 * preferences and turns each received message into a system notification that opens the splash
 * screen. Title, body, image and channel come first from the message's notification part. Gaps are
 * filled from the data payload keys, and the channel finally falls back to a default resource id.
 * With an image URL the notification uses a big picture style, with the image fetched
 * synchronously through Glide; otherwise it uses a big text style.
 */
package org.torneza.bhaavsamadhi.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

import org.torneza.bhaavsamadhi.R;
import org.torneza.bhaavsamadhi.SplashScreenActivity;
import org.torneza.bhaavsamadhi.utils.ConstantsNUtils;
import org.torneza.bhaavsamadhi.utils.NotificationUtils;

public class BhaavSamadhiMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(@NonNull String token) {
        // Readers of the token must use the same file name "firebase_token" and key "regId".
        // apply() writes asynchronously.
        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("firebase_token", MODE_PRIVATE).edit();
        editor.putString("regId", token);
        editor.apply();
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        handleNotification(remoteMessage);
    }


    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }

    private void handleNotification(RemoteMessage remoteMessage) {

        Intent intent = new Intent(this, SplashScreenActivity.class);
        String title = null;
        String body = null;
        String imageUrl = null;
        String channelId = null;
        // Every message is posted under this one id, so a new notification replaces the one
        // already shown instead of stacking.
        int notificationId = ConstantsNUtils.NOTIFICATION_ID_APP;


        // Get message from remote message notification data. A data-only message has none.
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        if (notification != null) {
            title = notification.getTitle();
            body = notification.getBody();
            channelId = notification.getChannelId();

            // Get imageUrl from notification object
            if (notification.getImageUrl() != null){
                imageUrl = notification.getImageUrl().toString();
            }
        }

        // Fill in missing values from the data payload
        if (remoteMessage.getData().size() > 0) {
            // Get title from data payload
            if (title == null || title.isEmpty()) {
                title = remoteMessage.getData().get("notification_title");
            }

            // Get body from data payload
            if (body == null || body.isEmpty()) {
                body = remoteMessage.getData().get("notification_body");
            }

            // Get image from data payload
            if (imageUrl == null) {
                // Unlike title and body, an empty image URL taken from the notification part is
                // kept and not replaced.
                imageUrl = remoteMessage.getData().get("notification_image");
            }

            // Create notification channel
            if (channelId == null || channelId.isEmpty()) {
                channelId = NotificationUtils.createNotificationChannel(getApplicationContext());
            }

            // Pass click action from data payload to the activity
            if (notification != null && notification.getClickAction() != null && remoteMessage.getData().get("notification_click_action") != null){
                String clickAction = remoteMessage.getData().get("notification_click_action");

                intent.putExtra("notification_click_action", clickAction);
            }
        }

        // Fall back to the default channel
        if (channelId == null || channelId.isEmpty()){
            channelId = getApplicationContext().getString(R.string.default_notification_channel_id);
        }

        // Create Notification Channel
        NotificationUtils.createNotificationChannel(getApplicationContext());


        PendingIntent pendingIntent;

        // From API 31 the mutability flag is required
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Request code 0 with FLAG_UPDATE_CURRENT makes all these notifications share one
            // PendingIntent, so the extras of the latest message replace those of earlier ones.
            pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                    intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.ic_stat_notifications)
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .setAutoCancel(true)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setContentIntent(pendingIntent);


        if (imageUrl != null) {
            // Setup picture style
            NotificationCompat.BigPictureStyle bigPicture = new NotificationCompat.BigPictureStyle();

            // Set the notification image
            Bitmap bitmap = null;
            try {
                // submit().get() blocks until the image is loaded; Glide rejects this call on the
                // main thread, and FirebaseMessagingService delivers messages off it. If loading
                // fails, the picture style is still set below, with no picture.
                bitmap = Glide.with(this).asBitmap().load(imageUrl).submit().get();
                bigPicture.bigPicture(bitmap);
            } catch (ExecutionException | InterruptedException e) {
                e.printStackTrace();
            }

            notificationBuilder.setStyle(bigPicture);
        }
        else {
            NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
            bigText.bigText(body);
            notificationBuilder.setStyle(bigText);
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Throws NullPointerException if the system returns no NotificationManager.
        Objects.requireNonNull(notificationManager).notify(notificationId, notificationBuilder.build());
    }

    // Get Bitmap from topic image
    public Bitmap getBitmapFromUrl(String strUrl) {
        try {
            URL url = new URL(strUrl);

            //noinspection deprecation
            HttpURLConnection connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            connection.setDoInput(true);
            connection.connect();

            // The stream is closed by try-with-resources, then the connection is disconnected in
            // finally, on success or failure.
            try (InputStream input = connection.getInputStream()) {
                return BitmapFactory.decodeStream(input);
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            Log.e(
                "BhaavSamadhiMessagingService",
                "Error in getting notification image: " + e.getLocalizedMessage()
            );

            return null;
        }
    }
}

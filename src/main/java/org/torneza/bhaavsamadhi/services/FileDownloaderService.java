/*
 * Downloads one file per queued job with PRDownloader, mirrors its progress in a notification and
 * reports each event to the caller's ResultReceiver. enqueueWork packs the URL as intent data and
 * the receiver as an extra. The handler takes a fresh notification id, names the file after the
 * URL's last path segment and starts the download. It then sends DOWNLOAD_STARTED with the
 * downloader's id. The download callbacks later reuse the same builder and style to update that
 * notification and send the progress, completion, failure or cancellation code.
 */
package org.torneza.bhaavsamadhi.services;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import com.downloader.OnDownloadListener;
import com.downloader.PRDownloader;
import com.google.firebase.crashlytics.CustomKeysAndValues;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Objects;

import org.torneza.bhaavsamadhi.utils.ConstantsNUtils;
import org.torneza.bhaavsamadhi.utils.NotificationUtils;

public class FileDownloaderService extends JobIntentService {

    // Constants
    public static final int DOWNLOAD_COMPLETE = 123;
    /**
     * Result codes for the receiver. Every bundle carries FILE_NAME; STARTED adds DOWNLOAD_ID and
     * PROGRESS 0, and PROGRESS carries the percentage.
     */
    public static final int DOWNLOAD_FAILED = 124;
    public static final int DOWNLOAD_STARTED = 125;
    public static final int DOWNLOAD_CANCELLED = 126;
    public static final int DOWNLOAD_PROGRESS = 127;

    public static final String RECEIVER = "receiver";

    /**
     * Replaced by each handled job; the download callbacks read this field at the time they fire.
     */
    private ResultReceiver mResultReceiver;

    // Unique job ID for this service.
    static final int DOWNLOAD_JOB_ID = 1000;


    @Override
    public void onCreate() {
        super.onCreate();

        // PRDownloader must be initialised before download() is called, and onCreate runs before
        // any work is handled.
        PRDownloader.initialize(getApplicationContext());

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * Both the URI and the receiver are needed: the handler requires the intent data and sends
     * every result to the receiver.
     */
    public static void enqueueWork(Context context, ServiceResultReceiver resultReceiver, Uri uri) {
        Intent intent = new Intent(context, FileDownloaderService.class);
        intent.setData(uri);
        intent.putExtra(RECEIVER, resultReceiver);

        enqueueWork(context, FileDownloaderService.class, DOWNLOAD_JOB_ID, intent);

    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        onHandleIntent(intent);
    }

    private void onHandleIntent(Intent intent) {
        // Reads the stored counter, adds one and saves it back, so each download gets its own
        // notification. For example, a stored 7 makes this download use 8 and stores 8.
        int finalNotificationID = ConstantsNUtils.loadNotificationID(getApplicationContext()) + 1;
        ConstantsNUtils.storeNotificationID(getApplicationContext(), finalNotificationID);



        String channelId = NotificationUtils.createNotificationChannelForDownload(
                getApplicationContext()
        );

        NotificationManager mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, channelId);
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();

        mResultReceiver = intent.getParcelableExtra(RECEIVER);
        String downloadUrl = Objects.requireNonNull(intent.getData()).toString();
        String downloadFileName = downloadUrl.substring(downloadUrl.lastIndexOf('/') + 1);

        bigTextStyle.setSummaryText("File Download");
        bigTextStyle.setBigContentTitle(downloadFileName);
        bigTextStyle.bigText("Downloading... 0%");

        mBuilder.setStyle(bigTextStyle)
                .setOngoing(true)
                .setSmallIcon(android.R.drawable.stat_sys_download);



        // Saves under the app's download path with that name and returns the downloader's id at
        // once; the listeners below run later as the download proceeds.
        int downloadID = PRDownloader.download(downloadUrl, ConstantsNUtils.getFileDownloadPath(getApplicationContext()), downloadFileName)
                .build()
                .setOnStartOrResumeListener(() -> {

                })
                .setOnPauseListener(() -> {
                    // On Pause
                })
                .setOnCancelListener(() -> {
                    // Removes the ongoing notification, then posts a final one under the same id
                    // that can be swiped away and has no progress bar, since setProgress(0, 0,
                    // false) clears it.
                    mNotifyManager.cancel(finalNotificationID);
                    bigTextStyle.bigText("Download cancelled");

                    // Update the notification
                    mBuilder.setStyle(bigTextStyle)
                            .setSmallIcon(android.R.drawable.stat_notify_error)
                            .setOngoing(false)
                            .setProgress(0, 0, false);

                    mNotifyManager.notify(finalNotificationID, mBuilder.build());

                    Bundle bundle = new Bundle();
                    bundle.putString("FILE_NAME", downloadFileName);

                    mResultReceiver.send(DOWNLOAD_CANCELLED, bundle);
                })
                .setOnProgressListener(progress -> {
                    // For example, 2,500,000 of 10,000,000 bytes gives 25. An unknown total (0 or
                    // less) gives 0.
                    long progressPercent = progress.totalBytes > 0 ? progress.currentBytes * 100 / progress.totalBytes : 0;
                    bigTextStyle.bigText("Downloading... " + progressPercent + "%");

                    mBuilder.setStyle(bigTextStyle)
                            .setProgress(Long.valueOf(progress.totalBytes).intValue(), Long.valueOf(progress.currentBytes).intValue(), false);

                    mNotifyManager.notify(finalNotificationID, mBuilder.build());

                    Bundle activityBundle = new Bundle();
                    activityBundle.putString("FILE_NAME", downloadFileName);
                    activityBundle.putInt("PROGRESS", Math.toIntExact(progressPercent));

                    mResultReceiver.send(DOWNLOAD_PROGRESS, activityBundle);

                })
                .start(new OnDownloadListener() {
                    @Override
                    public void onDownloadComplete() {
                        mNotifyManager.cancel(finalNotificationID);
                        bigTextStyle.bigText("Download completed");

                        // Update the notification
                        mBuilder.setStyle(bigTextStyle)
                                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                                .setOngoing(false)
                                .setProgress(0, 0, false);

                        mNotifyManager.notify(finalNotificationID, mBuilder.build());

                        Bundle bundle = new Bundle();
                        bundle.putString("FILE_NAME", downloadFileName);
                        mResultReceiver.send(DOWNLOAD_COMPLETE, bundle);
                    }

                    @Override
                    public void onError(com.downloader.Error error) {
                        // A server message is logged only when present. It is cut to its first 99
                        // characters when longer than 100, so a 150-character message keeps 99 and
                        // a 100-character one stays whole.
                        if(error != null && error.getServerErrorMessage() != null){
                            String errorMessage = error.getServerErrorMessage();
                            if (error.getServerErrorMessage().length() > 100) {
                                errorMessage = error.getServerErrorMessage().substring(0, 99);
                            }
                            CustomKeysAndValues cust = new CustomKeysAndValues.Builder()
                                    .putString("class", "FileDownloaderService")
                                    .putString("method", "onHandleIntent")
                                    .putString("logs", errorMessage)
                                    .build();
                            // Custom keys are attached to later Crashlytics reports; this call
                            // sends no report by itself.
                            FirebaseCrashlytics.getInstance().setCustomKeys(cust);
                        }
                        mNotifyManager.cancel(finalNotificationID);
                        bigTextStyle.bigText("Download failed");

                        // Update the notification
                        mBuilder.setStyle(bigTextStyle)
                                .setSmallIcon(android.R.drawable.stat_notify_error)
                                .setOngoing(false)
                                .setProgress(0, 0, false);

                        mNotifyManager.notify(finalNotificationID, mBuilder.build());

                        Bundle bundle = new Bundle();
                        bundle.putString("FILE_NAME", downloadFileName);
                        mResultReceiver.send(DOWNLOAD_FAILED, bundle);
                    }
                });

        // Sent right after start() returns, carrying the id the caller can use to refer to this
        // download.
        Bundle bundle = new Bundle();
        bundle.putString("FILE_NAME", downloadFileName);
        bundle.putInt("DOWNLOAD_ID", downloadID);
        bundle.putInt("PROGRESS", 0);
        mResultReceiver.send(DOWNLOAD_STARTED, bundle);
    }
}

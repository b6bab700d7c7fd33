/*
 * Refreshes the signed-in user's playlists from the server in a queued background job. It reads
 * the cached user and posts a query for playlists of type "user" owned by that user's _id. In the
 * response callback it rebuilds each playlist view by matching the playlist's track id string
 * against the track list cached in shared preferences. It then stores the views with the local
 * playlists in cache and sends DATA_DOWNLOADED with USER_ID and the DELETED flag. Both enqueue
 * methods run the same fetch; the delete variant only sets a flag that is echoed back.
 */
package org.torneza.bhaavsamadhi.services;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.ResultReceiver;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.google.firebase.crashlytics.CustomKeysAndValues;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.torneza.bhaavsamadhi.models.BhaavSamadhiAudioTrack;
import org.torneza.bhaavsamadhi.models.BhaavSamadhiPlaylist;
import org.torneza.bhaavsamadhi.models.BhaavSamadhiPlaylistView;
import org.torneza.bhaavsamadhi.models.BhaavSamadhiUser;
import org.torneza.bhaavsamadhi.utils.ConstantsNUtils;

public class UserPlaylistsDownloaderService extends JobIntentService {

    /**
     * The only result code. It is sent whenever tracks are cached, even when the user has no
     * playlists yet; errors send nothing.
     */
    public static final int DATA_DOWNLOADED = 130;

    /**
     * Intent extra key under which the ResultReceiver travels.
     */
    public static final String RECEIVER = "receiver";

    private ResultReceiver mResultReceiver;

    /**
     * Set from each job's intent and copied into a local before the asynchronous request, so the
     * reply reports the flag of its own job.
     */
    private boolean isPlaylistDeleted = false;

    // Unique job ID for this service.
    static final int DOWNLOAD_JOB_ID = 1001;


    @Override
    public void onCreate() {
        super.onCreate();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * Queues a plain refresh; the result bundle will carry DELETED as false.
     */
    public static void enqueueWork(Context context, ServiceResultReceiver resultReceiver) {
        Intent intent = new Intent(context, UserPlaylistsDownloaderService.class);
        intent.putExtra(RECEIVER, resultReceiver);

        enqueueWork(context, UserPlaylistsDownloaderService.class, DOWNLOAD_JOB_ID, intent);

    }

    /**
     * Same job as enqueueWork, plus a "DELETE" extra. It does not change the request and only
     * comes back as DELETED true in the result bundle.
     */
    public static void enqueueWorkDelete(Context context, ServiceResultReceiver resultReceiver) {
        Intent intent = new Intent(context, UserPlaylistsDownloaderService.class);
        intent.putExtra(RECEIVER, resultReceiver);
        intent.putExtra("DELETE", true);

        enqueueWork(context, UserPlaylistsDownloaderService.class, DOWNLOAD_JOB_ID, intent);

    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        onHandleIntent(intent);
    }

    private void onHandleIntent(Intent intent) {
        mResultReceiver = intent.getParcelableExtra(RECEIVER);
        // Defaults to false when the extra is absent, as with enqueueWork.
        isPlaylistDeleted = intent.getBooleanExtra("DELETE", false);

        fetchUserPlaylists();
    }

    private void fetchUserPlaylists() {

        BhaavSamadhiUser bhaavSamadhiUser = (BhaavSamadhiUser) ConstantsNUtils.getObjectFromCache(
                getApplicationContext(),
                "BhaavSamadhiUser"
        );
        // With no cached user nothing is requested, and the receiver is never called.
        if (bhaavSamadhiUser != null){
            String currentUserId = bhaavSamadhiUser.get_id();
            // This work item's receiver and flag, kept for the callback, since the next item
            // overwrites the fields before it comes.
            ResultReceiver resultReceiver = mResultReceiver;
            boolean deleted = isPlaylistDeleted;

            // Two equality conditions, playlist_type == "user" and playlist_user_id == the user's
            // _id, are joined below under "$and".
            HashMap<String, String> queryPlaylistType = new HashMap<String, String>();
            queryPlaylistType.put("operator", "$eq");
            queryPlaylistType.put("fieldName", "playlist_type");
            queryPlaylistType.put("value", "user");

            HashMap<String, String> queryPlaylistUser = new HashMap<String, String>();
            queryPlaylistUser.put("operator", "$eq");
            queryPlaylistUser.put("fieldName", "playlist_user_id");
            queryPlaylistUser.put("value", currentUserId);

            JsonArray value = new JsonArray();
            value.add(ConstantsNUtils.getFilterObject(queryPlaylistType));
            value.add(ConstantsNUtils.getFilterObject(queryPlaylistUser));


            JsonObject filter = new JsonObject();
            filter.addProperty("operator", "$and");
            filter.add("value", value);


            JsonObject params = new JsonObject();
            params.addProperty("collectionName", "bhaav_samadhi_playlists");
            params.addProperty("skip", 0);
            // Only one page is requested, so playlists beyond the first 500 are not fetched.
            params.addProperty("limit", 500);
            params.add("filter", filter);
            params.add("requestContext", ConstantsNUtils.getRequestContext());


            Ion.with(getApplicationContext())
                    .load("POST", ConstantsNUtils.SERVER_ADDRESS)
                    .setJsonObjectBody(params)
                    .asJsonObject()
                    .setCallback((e, result) -> {
                        if (e == null) {
                            List<BhaavSamadhiPlaylist> playlists = BhaavSamadhiPlaylist.
                                    getPlaylists(result);

                            SharedPreferences appData = getSharedPreferences("BhaavSamadhiAppData", MODE_PRIVATE);
                            String jsonTrackData = appData.getString("BhaavSamadhiAudioTracks", null);
                            Gson gson = new Gson();
                            // Gson returns null for a null string, so when no tracks were ever
                            // cached the whole result is skipped and nothing is sent.
                            BhaavSamadhiAudioTrack[] bhaavSamadhiAudioTracks = gson.fromJson(jsonTrackData, BhaavSamadhiAudioTrack[].class);

                            if (bhaavSamadhiAudioTracks != null){
                                List<BhaavSamadhiAudioTrack> bhaavSamadhiAudioTrackList = Arrays.asList(bhaavSamadhiAudioTracks);
                                List<BhaavSamadhiAudioTrack> allTracks = new ArrayList<>(bhaavSamadhiAudioTrackList);
                                // An empty cached track list also skips storing and reporting,
                                // even if the server returned playlists.
                                if (!allTracks.isEmpty()){
                                    List<BhaavSamadhiPlaylistView> bhaavSamadhiPlaylistViews = new ArrayList<>();
                                    for (BhaavSamadhiPlaylist eachPlaylist : playlists){
                                        BhaavSamadhiPlaylistView bhaavSamadhiPlaylistView = new BhaavSamadhiPlaylistView();
                                        bhaavSamadhiPlaylistView.set_id(eachPlaylist.get_id());
                                        bhaavSamadhiPlaylistView.setPlaylist_id(eachPlaylist.getPlaylist_id());
                                        bhaavSamadhiPlaylistView.setPlaylist_name(eachPlaylist.getPlaylist_name());
                                        bhaavSamadhiPlaylistView.setPlaylist_order(eachPlaylist.getPlaylist_order());
                                        bhaavSamadhiPlaylistView.setPlaylist_type(eachPlaylist.getPlaylist_type());
                                        bhaavSamadhiPlaylistView.setPlaylist_user_id(eachPlaylist.getPlaylist_user_id());
                                        bhaavSamadhiPlaylistView.setPlayListsTracks(new ArrayList<>());


                                        // Longer strings are split on ';', and each cached track
                                        // whose id, as a string, is in the list is added. For
                                        // example, "10234;10567" gives "10234" and "10567". Tracks
                                        // follow the cached list's order, not the order of the
                                        // ids.
                                        if (eachPlaylist.getPlaylist_track_ids().length() > 5){
                                            List<String> trackIds = Arrays.asList(eachPlaylist.getPlaylist_track_ids().split(";"));
                                            for (BhaavSamadhiAudioTrack bhaavSamadhiAudioTrack : allTracks){
                                                if (trackIds.contains(String.valueOf(bhaavSamadhiAudioTrack.getTrack_id()))){
                                                    bhaavSamadhiPlaylistView.getPlayListsTracks().add(bhaavSamadhiAudioTrack);
                                                }
                                            }
                                        }
                                        else if (eachPlaylist.getPlaylist_track_ids().length() == 5){
                                            for (BhaavSamadhiAudioTrack bhaavSamadhiAudioTrack : allTracks){
                                                if (eachPlaylist.getPlaylist_track_ids().equalsIgnoreCase(String.valueOf(bhaavSamadhiAudioTrack.getTrack_id()))){
                                                    bhaavSamadhiPlaylistView.getPlayListsTracks().add(bhaavSamadhiAudioTrack);
                                                }
                                            }
                                        }


                                        // Every fetched playlist is kept, even when no cached
                                        // track matched.
                                        bhaavSamadhiPlaylistViews.add(bhaavSamadhiPlaylistView);
                                    }

                                    // The local playlists (those without a server id) are
                                    // appended after the fetched ones, and the combined list is
                                    // what gets stored.
                                    ConstantsNUtils.removeOnlinePlaylists(getApplicationContext());
                                    bhaavSamadhiPlaylistViews.addAll(
                                            ConstantsNUtils.getUserPlaylists(getApplicationContext())
                                    );
                                    ConstantsNUtils.storeObjectToCache(
                                            getApplicationContext(),
                                            "UserPlaylists",
                                            bhaavSamadhiPlaylistViews
                                    );

                                    Bundle bundle = new Bundle();
                                    bundle.putString("USER_ID", currentUserId);
                                    bundle.putBoolean("DELETED", deleted);

                                    // Uses the receiver captured for this job, not the field.
                                    resultReceiver.send(DATA_DOWNLOADED, bundle);
                                }
                            }

                        } else {
                            e.printStackTrace();
                            String errorMessage = e.getMessage();
                            // Messages longer than 100 characters are cut to their first 99; a
                            // null message is passed as is.
                            if (e.getMessage() != null && e.getMessage().length() > 100) {
                                errorMessage = e.getMessage().substring(0, 99);
                            }
                            CustomKeysAndValues cust = new CustomKeysAndValues.Builder()
                                    .putString("class", "UserPlaylistsDownloaderService")
                                    .putString("method", "fetchUserPlaylists")
                                    .putString("logs", errorMessage)
                                    .build();
                            // A failed request is only recorded as Crashlytics keys; the receiver
                            // gets no result.
                            FirebaseCrashlytics.getInstance().setCustomKeys(cust);
                        }

                    });
        }
    }
}

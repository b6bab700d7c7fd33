/*
 * Shows the start-up screen and loads the app's catalogue before handing over to MainActivity.
 * onCreate hides the system bars, creates the default notification channel, requests the FCM token
 * in the background and empties Ion's response cache. When a connection is available it calls
 * fetchAudioTracks; that method's callback calls fetchPlaylists, and the playlists callback calls
 * proceedToMain. Each step runs whether the step before it succeeded or failed, and the progress
 * bar moves 10, 50, 100 along the way. Offline, it skips both requests and goes straight to
 * MainActivity with whatever is already cached.
 */
package org.torneza.bhaavsamadhi;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.crashlytics.CustomKeysAndValues;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.http.cache.ResponseCacheMiddleware;
import com.koushikdutta.ion.Ion;

import java.util.HashMap;
import java.util.List;

import org.torneza.bhaavsamadhi.models.BhaavSamadhiAudioTrack;
import org.torneza.bhaavsamadhi.models.BhaavSamadhiPlaylist;
import org.torneza.bhaavsamadhi.utils.ConstantsNUtils;
import org.torneza.bhaavsamadhi.utils.NotificationUtils;

public class SplashScreenActivity extends AppCompatActivity {

    private BroadcastReceiver mRegistrationBroadcastReceiver;
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.hide();
        super.onCreate(savedInstanceState);

        // On API 30 and above the insets controller hides both status and navigation bars, and a
        // swipe brings them back only for a moment; older versions use the fullscreen window flag
        // and the hide-navigation UI flag instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final WindowInsetsController insetsController = getWindow().getInsetsController();
            getWindow().setDecorFitsSystemWindows(false);
            if (insetsController != null) {
                insetsController.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                insetsController.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
        setContentView(R.layout.activity_splash);
        progressBar = findViewById(R.id.servicesCalledProgress);
        // Creating a channel whose id already exists does not add a second channel, so running
        // this on every launch is harmless.
        String channelId = getString(R.string.default_notification_channel_id);
        String channelName = getString(R.string.default_notification_channel_name);
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(new NotificationChannel(channelId,
        channelName, NotificationManager.IMPORTANCE_DEFAULT));
        // The token arrives asynchronously, so it may be saved after this activity has already
        // finished. On failure nothing is stored and an earlier "regId" value is kept.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                Log.w("SplashScreenActivity", "Fetching FCM registration token failed", task.getException());
                return;
            }
            // Get new FCM registration token
            String token = task.getResult();
            Log.d("SplashScreenActivity", "firebase_token: " + token);
            // The token is kept in its own private preferences file "firebase_token" under the key
            // "regId"; apply() writes it to disk in the background.
            SharedPreferences mPrefs = getApplicationContext().getSharedPreferences("firebase_token", MODE_PRIVATE);
            final SharedPreferences.Editor editor = mPrefs.edit();
            editor.putString("regId", token);
            editor.apply();
        });
        // Emptying the response cache means the POST requests below are not answered from a cached
        // earlier response. The Conscrypt middleware is also turned off for this shared default
        // Ion instance.
        Ion ionObj = Ion.getDefault(getApplicationContext());
        ResponseCacheMiddleware responseCacheMiddleware = ionObj.configure().getResponseCache();
        responseCacheMiddleware.clear();
        ionObj.getConscryptMiddleware().enable(false);
        // Offline, the bar jumps to 100 and MainActivity opens at once, relying on data cached by
        // an earlier run.
        if (ConstantsNUtils.isConnectionAvailable(getApplicationContext())) {
            progressBar.setProgress(10);
            fetchAudioTracks();
        } else {
            progressBar.setProgress(100);
            this.proceedToMain();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration here is paired with the unregister in onPause, so the receiver listens for
        // the "pushNotification" action only while this screen is in the foreground. Shown
        // notifications are cleared each time the screen resumes.
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver, new IntentFilter("pushNotification"));
        NotificationUtils.clearNotifications(getApplicationContext());
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onPause();
    }

    /**
     * Sends one POST asking the "bhaav_samadhi_tracks" collection for up to 5000 records from
     * offset 0, with no filter, then parses the reply and caches it under
     * "BhaavSamadhiAudioTracks".
     */
    private void fetchAudioTracks(){
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("collectionName", "bhaav_samadhi_tracks");
        jsonObject.addProperty("skip",  0);
        jsonObject.addProperty("limit", 5000);
        jsonObject.add("requestContext", ConstantsNUtils.getRequestContext());
        Ion.with(getApplicationContext())
                .load("POST", ConstantsNUtils.SERVER_ADDRESS)
                .setJsonObjectBody(jsonObject)
                .asJsonObject()
                .setCallback((e, result) -> {
                    // A null exception means the request succeeded and result holds the reply; its
                    // "items" array becomes the track list.
                    if(e == null){
                        List<BhaavSamadhiAudioTrack> bhaavSamadhiAudioTracks = BhaavSamadhiAudioTrack.getAudioTracks(result);
                        ConstantsNUtils.storeObjectToCache(getApplicationContext(),
                        "BhaavSamadhiAudioTracks", bhaavSamadhiAudioTracks);
                    }else{
                        e.printStackTrace();
                        String logs = e.getMessage();
                        // Keeps at most 99 characters for the Crashlytics key: a 150-character
                        // message becomes its first 99, a message of exactly 100 is kept whole,
                        // and a null message is passed through as null.
                        if( e.getMessage() != null && e.getMessage().length() > 100){
                            logs = e.getMessage().substring(0, 99);
                        }
                        CustomKeysAndValues keysAndValues = new CustomKeysAndValues.Builder()
                                .putString("class", "SplashScreenActivity")
                                .putString("method","fetchAudioTracks")
                                .putString("logs",logs)
                                .build();
                        FirebaseCrashlytics.getInstance().setCustomKeys(keysAndValues);

                    }
                    // Runs after both branches, so a failed track request still moves on to the
                    // playlists request rather than leaving the splash screen stuck.
                    progressBar.setProgress(50);
                    fetchPlaylists();

                });
    }

    /**
     * Asks the "bhaav_samadhi_playlists" collection for up to 500 records whose playlist_type
     * equals "default", "featured" or "new_release". The three equality filters are combined under
     * a single "$or" operator.
     */
    private void fetchPlaylists(){
        HashMap<String, String> playlistTypeDefault = new HashMap<>();
        playlistTypeDefault.put("operator", "$eq");
        playlistTypeDefault.put("fieldName", "playlist_type");
        playlistTypeDefault.put("value", "default");

        HashMap<String, String> playlistTypeFeatured = new HashMap<>();
        playlistTypeFeatured.put("operator", "$eq");
        playlistTypeFeatured.put("fieldName", "playlist_type");
        playlistTypeFeatured.put("value", "featured");

        HashMap<String, String> playlistTypeNewRelease = new HashMap<>();
        playlistTypeNewRelease.put("operator", "$eq");
        playlistTypeNewRelease.put("fieldName", "playlist_type");
        playlistTypeNewRelease.put("value", "new_release");

        JsonArray jsonArray = new JsonArray();
        jsonArray.add(ConstantsNUtils.getFilterObject(playlistTypeDefault));
        jsonArray.add(ConstantsNUtils.getFilterObject(playlistTypeFeatured));
        jsonArray.add(ConstantsNUtils.getFilterObject(playlistTypeNewRelease));

        JsonObject filterObj = new JsonObject();
        filterObj.addProperty("operator", "$or");
        filterObj.add("value", jsonArray);

        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("collectionName", "bhaav_samadhi_playlists");
        jsonObject.addProperty("skip",  0);
        jsonObject.addProperty("limit", 500);
        jsonObject.add("filter", filterObj);
        jsonObject.add("requestContext", ConstantsNUtils.getRequestContext());
        Ion.with(getApplicationContext())
                .load("POST", ConstantsNUtils.SERVER_ADDRESS)
                .setJsonObjectBody(jsonObject)
                .asJsonObject()
                .setCallback((e, result) -> {
                    // On success the reply's "items" array is parsed into playlists and cached
                    // under "BhaavSamadhiPlaylists"; on failure the cache is left as it was and
                    // only Crashlytics keys are set.
                    if(e == null){
                        List<BhaavSamadhiPlaylist> bhaavSamadhiPlaylists = BhaavSamadhiPlaylist.getPlaylists(result);
                        ConstantsNUtils.storeObjectToCache(getApplicationContext(),
                                "BhaavSamadhiPlaylists", bhaavSamadhiPlaylists);
                    }else{
                        e.printStackTrace();
                        String logs = e.getMessage();
                        if( e.getMessage() != null && e.getMessage().length() > 100){
                            logs = e.getMessage().substring(0, 99);
                        }
                        CustomKeysAndValues keysAndValues = new CustomKeysAndValues.Builder()
                                .putString("class", "SplashScreenActivity")
                                .putString("method","fetchPlaylists")
                                .putString("logs",logs)
                                .build();
                        FirebaseCrashlytics.getInstance().setCustomKeys(keysAndValues);
                    }
                    // Reached after either branch, so MainActivity opens even when the playlists
                    // request fails.
                    progressBar.setProgress(100);
                    proceedToMain();
                });
    }
    /**
     * Reads the JSON string stored under "BhaavSamadhiAudioTracks" in the "BhaavSamadhiAppData"
     * preferences. When the key is absent the string is null, Gson returns null for it, and the
     * method returns false; a stored empty array "[]" also gives false.
     */
    private boolean isDataInCache(){
        SharedPreferences appPreferences = getSharedPreferences("BhaavSamadhiAppData", MODE_PRIVATE);
        String listName = appPreferences.getString("BhaavSamadhiAudioTracks", null);
        Gson gson = new Gson();
        BhaavSamadhiAudioTrack[] audioTracks = gson.fromJson(listName, BhaavSamadhiAudioTrack[].class);
        return audioTracks != null && audioTracks.length > 0;
    }

    /**
     * NEW_TASK together with CLEAR_TASK starts MainActivity in a fresh task, so Back cannot return
     * to this splash screen. A "notification_click_action" extra from the launching intent is
     * copied across when present, and finish() then closes this activity.
     */
    private void proceedToMain(){
        Intent intent = new Intent(SplashScreenActivity.this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        if(getIntent().getStringExtra("notification_click_action") != null){
            Log.d("SplashScreenActivity",getIntent().getStringExtra("notification_click_action"));
            intent.putExtra("notification_click_action", getIntent().getStringExtra("notification_click_action"));
        }
        startActivity(intent);
        finish();
    }
}

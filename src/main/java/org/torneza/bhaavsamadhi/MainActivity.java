/*
 * Runs the app's main screen: a bottom navigation bar swaps four fragment screens in one
 * container, a separate frame holds a small player, and the public playback methods pass controls
 * to a bound MediaPlayerService. When that service is not bound, they work from the cached queue
 * and index instead. The player reference and serviceBound flag are shared state:
 * serviceConnection sets them once binding completes, and nearly every control checks both first.
 * When a connection is available at startup, the activity fetches tracks, then playlists, plus
 * lyrics, from the server into the cache.
 */
package org.torneza.bhaavsamadhi;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PersistableBundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.crashlytics.CustomKeysAndValues;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.torneza.bhaavsamadhi.models.BhaavSamadhiAudioLyrics;
import org.torneza.bhaavsamadhi.models.BhaavSamadhiAudioTrack;
import org.torneza.bhaavsamadhi.models.BhaavSamadhiPlaylist;
import org.torneza.bhaavsamadhi.services.MediaPlayerService;
import org.torneza.bhaavsamadhi.ui.fragments.DownloadsFragment;
import org.torneza.bhaavsamadhi.ui.fragments.HomeFragment;
import org.torneza.bhaavsamadhi.ui.fragments.LibraryFragment;
import org.torneza.bhaavsamadhi.ui.fragments.SearchFragment;
import org.torneza.bhaavsamadhi.ui.fragments.partials.SmallAudioPlayerFragment;
import org.torneza.bhaavsamadhi.utils.ConstantsNUtils;
import org.torneza.bhaavsamadhi.utils.RepeatMode;

/**
 * Activity that owns the navigation container, the small player frame and the service binding;
 * playback state lives in the service, and this class only forwards calls to it or edits the
 * cached queue.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Set only in onServiceConnected; stays null until the first bind finishes, since bindService
     * returns before the connection arrives.
     */
    private MediaPlayerService player;
    /**
     * True between onServiceConnected and onServiceDisconnected; it picks between starting a new
     * service and broadcasting to the running one in playAudio.
     */
    boolean serviceBound = false;
    /**
     * playbackPaused is set by pause() and cleared by the next play, skip or start, which also
     * clear the service's hasPausedAudio so both agree.
     */
    private boolean paused = false, playbackPaused = false;
    private ArrayList<BhaavSamadhiAudioTrack> currentlyPlayingList, defaultPlaylist;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Hides the status and navigation bars: API 30 and up use WindowInsetsController, where a
        // swipe shows the bars briefly; older versions use the fullscreen flag and the
        // hide-navigation UI flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (getWindow() != null) {
                final WindowInsetsController insetsController = getWindow().getInsetsController();
                getWindow().setDecorFitsSystemWindows(false);
                if (insetsController != null) {
                    insetsController.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                    insetsController.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                }
            }
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
        BottomNavigationView navigationView = findViewById(R.id.nav_view);
        // Server fetches run only with a connection; with none, screens read whatever the cache
        // already holds. The dialog below checks the connection again to tell the user.
        if (ConstantsNUtils.isConnectionAvailable(getApplicationContext())) {
            fetchAudioLyrics();
            fetchAudioTracks();
        }
        // Home is the starting screen; the tag lets a fragment be found later by name.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.nav_host_fragment, new HomeFragment(), "HOME").commit();

        // Each selection builds a fresh fragment and replaces the container, so no screen state
        // survives a tab switch. The settings item opens DownloadsFragment under the "SETTINGS"
        // tag. Any unmatched id falls to Home. Returning true marks the item as selected.
        navigationView.setOnItemSelectedListener(item -> {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            Fragment fragment;
            String tag = null;
            switch (item.getItemId()) {
                case R.id.navigation_settings:
                    fragment = new DownloadsFragment();
                    tag = "SETTINGS";
                    break;
                case R.id.navigation_library:
                    fragment = new LibraryFragment();
                    tag = "LIBRARY";
                    break;
                case R.id.navigation_search:
                    fragment = new SearchFragment();
                    tag = "SEARCH";
                    break;
                default:
                    fragment = new HomeFragment();
                    tag = "HOME";
                    break;
            }
            transaction.replace(R.id.nav_host_fragment, fragment, tag);
            transaction.commit();
            //Show MediaPlayer
            showSmallPlayer();
            return true;
        });

        if (!ConstantsNUtils.isConnectionAvailable(getApplicationContext())) {
            AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.AppTheme_AlertDialog).create();
            alertDialog.setMessage(getString(R.string.no_internet_message));
            alertDialog.setCancelable(false);
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, this.getString(R.string.button_ok), (dialog, which) -> dialog.dismiss());
            alertDialog.show();
        }
        // Separate from the offline check, so a slow but live connection gets its own warning.
        if (ConstantsNUtils.isOnSlowNetwork(getApplicationContext())) {
            AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.AppTheme_AlertDialog).create();
            alertDialog.setMessage(getString(R.string.slow_internet_message));
            alertDialog.setCancelable(false);
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, this.getString(R.string.button_ok), (dialog, which) -> dialog.dismiss());
            alertDialog.show();
        }

        Ion.getDefault(getApplicationContext()).getConscryptMiddleware().enable(false);
        // Subscribes to the app's push topic on every launch.
        FirebaseMessaging.getInstance().subscribeToTopic(ConstantsNUtils.FIREBASE_TOPIC);

        //Small media player decide
        if (!ConstantsNUtils.getCurrentlyPlaying(getApplicationContext()).isEmpty()) {
            // Something is already queued, so the small player is attached right away; otherwise
            // its frame stays gone until playAudio or a tab switch shows it.
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.audioPlayerFrame, new SmallAudioPlayerFragment());
            fragmentTransaction.commit();
        } else {
            FrameLayout frameLayout = findViewById(R.id.audioPlayerFrame);
            frameLayout.setVisibility(View.GONE);
        }
        // First launch default: repeat mode ALL, which setRepeat relies on as its starting point.
        if (ConstantsNUtils.getStringFromCache(getApplicationContext(), "RepeatMode") == null) {
            ConstantsNUtils.storeStringToCache(getApplicationContext(), "RepeatMode", RepeatMode.ALL.toString());
        }
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(getIntent())
                .addOnSuccessListener(this, pendingDynamicLinkData -> {
                    // The link's last path segment is used as a track ID. Only a track found in
                    // the cache opens Search.
                    Uri deepLink = null;
                    if (pendingDynamicLinkData != null) {
                        deepLink = pendingDynamicLinkData.getLink();
                    }
                    if (deepLink != null && deepLink.getLastPathSegment() != null) {
                        BhaavSamadhiAudioTrack track = ConstantsNUtils.getAudioTrackFromID(getApplicationContext(), deepLink.getLastPathSegment());
                        if (track != null) {
                            // setSelectedItemId fires the navigation listener above, which commits
                            // a plain SearchFragment. The transaction below then replaces it with
                            // one carrying the track name as SEARCH_PARAM.
                            navigationView.setSelectedItemId(R.id.navigation_search);
                            FragmentTransaction dynamicLinkTransaction = getSupportFragmentManager().beginTransaction();
                            Fragment fragment = new SearchFragment();
                            Bundle bundle = new Bundle();
                            bundle.putString("SEARCH_PARAM", track.getTrack_name());
                            fragment.setArguments(bundle);
                            dynamicLinkTransaction.replace(R.id.nav_host_fragment, fragment, "SEARCH");
                            dynamicLinkTransaction.commit();
                        }
                    }
                })
                .addOnFailureListener(this, e -> Log.w("MainActivity", "getDynamicLink:onFailure", e));

        // A notification can carry a search string in "notification_click_action"; it opens Search
        // with that string the same way the dynamic link does.
        if (getIntent().getStringExtra("notification_click_action") != null) {
            navigationView.setSelectedItemId(R.id.navigation_search);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            Fragment fragment = new SearchFragment();
            Bundle bundle = new Bundle();
            bundle.putString("SEARCH_PARAM", getIntent().getStringExtra("notification_click_action"));
            fragment.setArguments(bundle);
            transaction.replace(R.id.nav_host_fragment, fragment, "SEARCH");
            transaction.commit();
        }
    }

    @Override
    public void onBackPressed() {
        // Exit needs confirmation; the dialog can't be dismissed by tapping outside.
        AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.AppTheme_AlertDialog).create();
        alertDialog.setMessage(getString(R.string.app_exit_confirm_message));
        alertDialog.setCancelable(false);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.positive_yes), (dialog, which) -> {
            // The service is stopped only when it is playing; a paused service is left to
            // onDestroy.
            if (player != null && player.isPlaying()) {
                player.stopSelf();
            }
            finish();
        });
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.negative_no), (dialog, which) -> dialog.dismiss());
        alertDialog.show();
    }

    //Key Events
    @SuppressWarnings("SwitchStatementWithoutDefaultBranch")
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Media keys act only while bound, since player is null before the first bind. The event
        // still always goes on to super, so this method returns whatever super returns.
        if (serviceBound) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    //Play or pause
                    if (player.isPlaying()) {
                        player.pauseMedia();
                        // Marks the pause as user-made on the service side, the same as pause()
                        // does.
                        player.hasPausedAudio = true;
                    } else {
                        player.playMedia();
                    }
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    //Next
                    playNext();
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    //Previous
                    playPrev();
                    break;

            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (serviceBound) {
            // Unbinds first, then stops the service, so a service that was also started with
            // startService does not keep running.
            unbindService(serviceConnection);
            //service is active
            player.stopSelf();
        }
    }

    @Override
    public void onPause() {
        // Leaving the foreground stops a playing service; paused is recorded after super runs.
        if (player != null) {
            if (player.isPlaying()) {
                player.stopSelf();
            }
        }
        super.onPause();
        paused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        if (player != null) {
            if (player.isPlaying()) {
                player.stopSelf();
            }
        }
        super.onStop();
    }

    /**
     * When bound, the service toggles shuffle itself; otherwise the stored "Shuffle" flag is
     * flipped, e.g. false becomes true.
     */
    public void setShuffle() {
        if (player != null) {
            player.setShuffle();
        } else {
            boolean shuffleMode = ConstantsNUtils.getBooleanFromCache(getApplicationContext(), "Shuffle");
            ConstantsNUtils.storeBooleanToCache(getApplicationContext(), "Shuffle", !shuffleMode);
        }
    }

    /**
     * Cycles three states stored as the "Repeat" flag plus "RepeatMode": (false, ALL) goes to
     * (true, ALL) with the all-tracks toast, then to (true, SINGLE) with the single-track toast,
     * then back to (false, ALL). If "RepeatMode" is missing, the flag flips and ALL is stored. Any
     * other mode string leaves the flag unchanged. The result goes to the service when bound and
     * is always written to the cache.
     */
    public void setRepeat() {
        boolean repeatMode = ConstantsNUtils.getBooleanFromCache(getApplicationContext(), "Repeat");
        String repeatModeString = ConstantsNUtils.getStringFromCache(getApplicationContext(), "RepeatMode");
        if (repeatModeString == null) {
            repeatMode = !repeatMode;
            ConstantsNUtils.storeStringToCache(getApplicationContext(), "RepeatMode", RepeatMode.ALL.toString());
        } else {
            if (RepeatMode.SINGLE.equalsMode(repeatModeString)) {
                ConstantsNUtils.storeStringToCache(getApplicationContext(), "RepeatMode", RepeatMode.ALL.toString());
                repeatMode = false;
            } else if (RepeatMode.ALL.equalsMode(repeatModeString)) {
                if (repeatMode) {
                    ConstantsNUtils.storeStringToCache(getApplicationContext(), "RepeatMode", RepeatMode.SINGLE.toString());
                    ConstantsNUtils.showCustomToastMessageLight(this, getString(R.string.message_single_track_repeat));
                } else {
                    ConstantsNUtils.showCustomToastMessageLight(this, getString(R.string.message_all_tracks_repeat));
                    repeatMode = true;
                }
            }
        }
        if (player != null) {
            player.setRepeat(repeatMode);
        }
        ConstantsNUtils.storeBooleanToCache(getApplicationContext(), "Repeat", repeatMode);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle instanceState, PersistableBundle persistentState) {
        super.onSaveInstanceState(instanceState, persistentState);
        // Carries serviceBound across recreation so the restored activity takes the broadcast path
        // in playAudio rather than starting the service again.
        instanceState.putBoolean("serviceStatus", serviceBound);
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        serviceBound = savedInstanceState.getBoolean("serviceStatus");
    }

    //Binding this Client to the MediaPlayerService
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Casting to LocalBinder works only for an in-process service bound with this
            // connection.
            MediaPlayerService.LocalBinder binder = (MediaPlayerService.LocalBinder) service;
            player = binder.getService();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; player keeps its old reference, so checks test
            // serviceBound as well as player != null.
            serviceBound = false;
        }
    };

    public void playAudio(int currentPosition, ArrayList<BhaavSamadhiAudioTrack> audioList) {
        if (audioList != null) {
            // A list of two or more replaces the whole cached queue and stores currentPosition as
            // the index. A single track is added to the current queue instead, and the index the
            // cache helper returns replaces currentPosition.
            if (audioList.size() > 1) {
                ConstantsNUtils.storeObjectToCache(getApplicationContext(), "CurrentlyPlaying", audioList);
                ConstantsNUtils.storeIntToCache(getApplicationContext(), "AudioIndex", currentPosition);
            } else {
                currentPosition = ConstantsNUtils.addSongToCurrentlyPlaying(getApplicationContext(), audioList.get(0));
                ConstantsNUtils.storeIntToCache(getApplicationContext(), "AudioIndex", currentPosition);
            }
        }
        // First play starts the service so it outlives the binding, then binds; the service reads
        // the queue and index just cached. Once bound, the broadcast tells the running service to
        // load them.
        if (!serviceBound) {
            Intent playerIntent = new Intent(this, MediaPlayerService.class);
            startService(playerIntent);
            bindService(playerIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            sendBroadcast(new Intent(ConstantsNUtils.Broadcast_PLAY_NEW_AUDIO));
            if (playbackPaused) {
                playbackPaused = false;
                player.hasPausedAudio = false;
            }
        }
        //set now playing to small mediaplayer, whose frame onCreate hid when nothing was queued
        changeSmallMediaPlayer();
        showSmallPlayer();
    }

    private void changeSmallMediaPlayer() {
        // A new fragment replaces the old one each time, so it shows the track just cached.
        SmallAudioPlayerFragment fragment = new SmallAudioPlayerFragment();

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.audioPlayerFrame, fragment, "SMALL_AUDIO_PLAYER");
        fragmentTransaction.commit();
    }

    public void start(int currentPosition, ArrayList<BhaavSamadhiAudioTrack> audioList) {
        // Resumes only when bound and stopped. A call while already playing, or before binding,
        // goes through playAudio and restarts from currentPosition.
        if (player != null && serviceBound && !player.isPlaying()) {
            player.playMedia();
            player.hasPausedAudio = false;
        } else {
            playAudio(currentPosition, audioList);
        }
    }

    /**
     * Expects a bound service: player is used directly without the null check the other controls
     * make.
     */
    public void pause() {
        playbackPaused = true;
        player.pauseMedia();
        player.hasPausedAudio = true;
    }

    /**
     * Returns 0 when not bound; getCurrentPosition below does the same, so a progress display
     * reads 0 of 0.
     */
    public int getDuration() {
        if (player != null && serviceBound) {
            return player.getDuration();
        }
        return 0;
    }

    public int getCurrentPosition() {
        if (player != null && serviceBound) {
            return player.getCurrentPosition();
        }
        return 0;
    }

    /**
     * Ignored when not bound; there is no cached position to seek.
     */
    public void seekTo(int position) {
        if (player != null && serviceBound) {
            player.seek(position);
        }
    }

    public boolean isPlaying() {
        if (player != null && serviceBound) {
            return player.isPlaying();
        } else {
            return false;
        }
    }

    public void playNext() {
        // Bound skips use the service's own queue logic; a skip also ends a user pause, clearing
        // both pause flags.
        if (player != null && serviceBound) {
            player.skipToNext();
            if (playbackPaused) {
                playbackPaused = false;
                player.hasPausedAudio = false;
            }
        } else {
            // Unbound fallback. It replays from the cached list at the cached index plus one,
            // wrapping at the end as the service does, e.g. index 2 of 3 plays position 0.
            // playPrev uses minus one.
            int currentPosition = ConstantsNUtils.getIntFromCache(getApplicationContext(), "AudioIndex");
            ArrayList<BhaavSamadhiAudioTrack> currentlyPlaying = ConstantsNUtils.getCurrentlyPlaying(getApplicationContext());
            playAudio(Math.floorMod(currentPosition + 1, currentlyPlaying.size()), currentlyPlaying);
        }
    }

    public void playPrev() {
        if (player != null && serviceBound) {
            player.skipToPrevious();
            if (playbackPaused) {
                playbackPaused = false;
                player.hasPausedAudio = false;
            }
        } else {
            // Unbound fallback, e.g. index 0 of a 3-track queue: floorMod(-1, 3) is 2, so it wraps
            // to the last track.
            int currentPosition = ConstantsNUtils.getIntFromCache(getApplicationContext(), "AudioIndex");
            ArrayList<BhaavSamadhiAudioTrack> currentlyPlaying = ConstantsNUtils.getCurrentlyPlaying(getApplicationContext());
            playAudio(Math.floorMod(currentPosition - 1, currentlyPlaying.size()), currentlyPlaying);
        }
    }

    public void hideSmallPlayer() {
        // Both show and hide look up the frame and check for null, so they do nothing if the
        // layout lacks it.
        if (this.findViewById(R.id.audioPlayerFrame) != null) {
            this.findViewById(R.id.audioPlayerFrame).setVisibility(View.GONE);
        }
    }

    public void showSmallPlayer() {
        if (this.findViewById(R.id.audioPlayerFrame) != null) {
            this.findViewById(R.id.audioPlayerFrame).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks the server for up to 5000 records of the "bhaav_samadhi_tracks" collection from offset
     * 0, with the shared request context attached.
     */
    private void fetchAudioTracks() {
        JsonObject dataRequestParams = new JsonObject();
        dataRequestParams.addProperty("collectionName", "bhaav_samadhi_tracks");
        dataRequestParams.addProperty("skip", 0);
        dataRequestParams.addProperty("limit", 5000);
        dataRequestParams.add("requestContext", ConstantsNUtils.getRequestContext());
        Ion.with(this.getApplicationContext())
                .load("POST", ConstantsNUtils.SERVER_ADDRESS)
                .setJsonObjectBody(dataRequestParams).asJsonObject().setCallback((e, result) -> {
            // Ion runs this callback when the request finishes, with e null on success.
            if (e == null) {
                List<BhaavSamadhiAudioTrack> audioTrackList = BhaavSamadhiAudioTrack.getAudioTracks(result);
                ConstantsNUtils.storeObjectToCache(getApplicationContext(), "BhaavSamadhiAudioTracks", audioTrackList);
            } else {
                e.printStackTrace();
                String exceptionMessage;
                if (e.getMessage() != null && e.getMessage().length() > 100) {
                    // Messages over 100 characters are cut to their first 99, e.g. a 150-character
                    // message keeps 99 and a 100-character one stays whole, so the Crashlytics key
                    // stays short.
                    exceptionMessage = e.getMessage().substring(0, 99);
                } else {
                    exceptionMessage = e.getMessage();
                }
                CustomKeysAndValues keysAndValues = new CustomKeysAndValues.Builder()
                        .putString("class", "MainActivity")
                        .putString("method", "fetchAudioTracks")
                        .putString("logs", exceptionMessage)
                        .build();
                // Failures are only attached as Crashlytics custom keys and the stack trace; the
                // cache keeps its earlier tracks.
                FirebaseCrashlytics.getInstance().setCustomKeys(keysAndValues);
            }
            // Playlists are fetched after the track request ends, whether it succeeded or failed.
            fetchPlaylists();
        });
    }

    private void fetchPlaylists() {
        // Builds an $or filter of two $eq conditions, so the server returns playlists whose
        // playlist_type is "default" or "featured", up to 500 of them.
        HashMap<String, String> playlistTypeDefault = new HashMap<>();
        playlistTypeDefault.put("operator", "$eq");
        playlistTypeDefault.put("fieldName", "playlist_type");
        playlistTypeDefault.put("value", "default");
        HashMap<String, String> playlistTypeFeatured = new HashMap<>();
        playlistTypeFeatured.put("operator", "$eq");
        playlistTypeFeatured.put("fieldName", "playlist_type");
        playlistTypeFeatured.put("value", "featured");
        JsonArray arrayValue = new JsonArray();
        arrayValue.add(ConstantsNUtils.getFilterObject(playlistTypeDefault));
        arrayValue.add(ConstantsNUtils.getFilterObject(playlistTypeFeatured));
        JsonObject filterObject = new JsonObject();
        filterObject.addProperty("operator", "$or");
        filterObject.add("value", arrayValue);
        JsonObject dataRequestParams = new JsonObject();
        dataRequestParams.addProperty("collectionName", "bhaav_samadhi_playlists");
        dataRequestParams.addProperty("skip", 0);
        dataRequestParams.addProperty("limit", 500);
        dataRequestParams.add("filter", filterObject);
        dataRequestParams.add("requestContext", ConstantsNUtils.getRequestContext());
        Ion.with(this.getApplicationContext())
                .load("POST", ConstantsNUtils.SERVER_ADDRESS)
                .setJsonObjectBody(dataRequestParams).asJsonObject().setCallback((e, result) -> {
            if (e == null) {
                List<BhaavSamadhiPlaylist> playlistList = BhaavSamadhiPlaylist
                        .getPlaylists(result);
                // Stored under "BhaavSamadhiPlaylists"; a failed request leaves the earlier cached
                // list in place.
                ConstantsNUtils.storeObjectToCache(getApplicationContext(), "BhaavSamadhiPlaylists", playlistList);
            } else {
                e.printStackTrace();
                String exceptionMessage;
                if (e.getMessage() != null && e.getMessage().length() > 100) {
                    exceptionMessage = e.getMessage().substring(0, 99);
                } else {
                    exceptionMessage = e.getMessage();
                }
                CustomKeysAndValues keysAndValues = new CustomKeysAndValues.Builder()
                        .putString("class", "MainActivity")
                        .putString("method", "fetchPlaylists")
                        .putString("logs", exceptionMessage)
                        .build();
                FirebaseCrashlytics.getInstance().setCustomKeys(keysAndValues);
            }
        });
    }

    /**
     * Runs alongside the track request, not after it: up to 1000 "audio_lyrics" records, cached
     * under "BhaavSamadhiAudioLyrics".
     */
    private void fetchAudioLyrics() {
        JsonObject dataRequestParams = new JsonObject();
        dataRequestParams.addProperty("collectionName", "audio_lyrics");
        dataRequestParams.addProperty("skip", 0);
        dataRequestParams.addProperty("limit", 1000);
        dataRequestParams.add("requestContext", ConstantsNUtils.getRequestContext());
        Ion.with(this.getApplicationContext())
                .load("POST", ConstantsNUtils.SERVER_ADDRESS)
                .setJsonObjectBody(dataRequestParams).asJsonObject().setCallback((e, result) -> {
            if (e == null) {
                List<BhaavSamadhiAudioLyrics> audioLyricsList = BhaavSamadhiAudioLyrics.getLyrics(result);
                ConstantsNUtils.storeObjectToCache(getApplicationContext(), "BhaavSamadhiAudioLyrics", audioLyricsList);
            } else {
                e.printStackTrace();
                String exceptionMessage;
                // Same truncation as the track fetch: over 100 characters keeps the first 99.
                if (e.getMessage() != null && e.getMessage().length() > 100) {
                    exceptionMessage = e.getMessage().substring(0, 99);
                } else {
                    exceptionMessage = e.getMessage();
                }
                CustomKeysAndValues keysAndValues = new CustomKeysAndValues.Builder()
                        .putString("class", "MainActivity")
                        .putString("method", "fetchAudioLyrics")
                        .putString("logs", exceptionMessage)
                        .build();
                FirebaseCrashlytics.getInstance().setCustomKeys(keysAndValues);
            }
        });
    }
}

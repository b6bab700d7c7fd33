/*
 * Static helpers for an audio app: request-body builders for a JSON data server, network checks,
 * and a local store kept in one private SharedPreferences file, plus time/progress conversions,
 * toasts and a share link. Most list helpers follow the same pattern: read a JSON string under a
 * fixed key, decode it with Gson into an array, copy it into an ArrayList, change it, and write it
 * back through storeObjectToCache. Tracks are matched by `_id`, compared case-insensitively, and
 * playlists by name the same way. Favorites are the exception: they are a string array of
 * `track_id` values. Because `apply()` makes new values visible to reads at once, one helper can
 * read what another has just written.
 */
package org.torneza.bhaavsamadhi.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.torneza.bhaavsamadhi.R;
import org.torneza.bhaavsamadhi.models.BhaavSamadhiAudioLyrics;
import org.torneza.bhaavsamadhi.models.BhaavSamadhiAudioTrack;
import org.torneza.bhaavsamadhi.models.BhaavSamadhiPlaylistView;
import org.torneza.bhaavsamadhi.models.BhaavSamadhiUser;

/**
 * Holds only static members, so it is never instantiated.
 */
public class ConstantsNUtils {

    //Fire Base Topic use to get notified
    public static final String FIREBASE_TOPIC = "bhaavglobal";

    /**
     * Fixed notification ids. loadNotificationID falls back to 103, which differs from both of
     * these.
     */
    public static final int NOTIFICATION_ID_APP = 101;
    public static final int NOTIFICATION_ID_MUSIC = 102;

    //Broadcasting message that new Audio is ready to play
    public static final String Broadcast_PLAY_NEW_AUDIO = "org.torneza.bhaavsamadhi.PlayNewAudio";

    /**
     * Both seek steps are 5000 ms, that is 5 seconds.
     */
    public static final int seekForwardTime = 5000; // milliseconds
    public static final int seekBackwardTime = 5000; // milliseconds

    // The data server, read once from the "bhaavsamadhi.server" system property so that runs and
    // tests can point the app at a server on this machine.
    private static final String SERVER = System.getProperty("bhaavsamadhi.server", "https://api.songs.example");
    /**
     * Each endpoint is the server base followed by a fixed path, so changing the system property
     * moves all four endpoints together.
     */
    public static final String SERVER_ADDRESS = SERVER + "/data/find";
    public static final String SERVER_ADDRESS_INSERT = SERVER + "/data/insert";
    public static final String SERVER_ADDRESS_UPDATE = SERVER + "/data/update";
    public static final String SERVER_ADDRESS_DELETE = SERVER + "/data/remove";

    /**
     * Builds {"settings":{"secretKey":...}}. A new object is built on each call, so adding
     * properties to the result does not change what later calls return.
     */
    public static JsonObject getRequestContext(){
        JsonObject settings = new JsonObject();
        settings.addProperty("secretKey","YOUR_SECRET_KEY");
        JsonObject requestContext = new JsonObject();
        requestContext.add("settings",settings);
        return requestContext;
    }

    /**
     * Copies every map entry into one JSON object and wraps it in a one-element array, so {a=1,
     * b=-1} becomes [{"a":"1","b":"-1"}]. An empty map gives [{}]. Values stay strings, and the
     * key order follows the HashMap, which is not fixed.
     */
    public static JsonArray getSortObject(HashMap<String,String> sortMap){
        JsonObject sort = new JsonObject();
        for (Map.Entry<String,String> entry : sortMap.entrySet()){
            sort.addProperty(entry.getKey(),entry.getValue());
        }
        JsonArray sortJson = new JsonArray();
        sortJson.add(sort);
        return sortJson;
    }

    /**
     * Copies the map into one flat JSON object with string values. An empty map gives {}.
     */
    public static JsonObject getFilterObject(HashMap<String,String> filterMap){
        JsonObject filter = new JsonObject();
        for (Map.Entry<String,String> entry : filterMap.entrySet()){
            filter.addProperty(entry.getKey(),entry.getValue());
        }
        return filter;
    }

    /**
     * Returns true while the active network is still connecting, not only once it is connected. It
     * returns false when there is no active network.
     */
    public static boolean isConnectionAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    /**
     * Reports whether the active network is metered, for example mobile data. It does not measure
     * speed.
     */
    public static boolean isOnSlowNetwork(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.isActiveNetworkMetered();
    }

    public static void storeObjectToCache(Context context, String tag, Object data) {
        // Every method here uses the same private "BhaavSamadhiAppData" file. apply() writes to
        // disk asynchronously, but the new value is visible to reads at once.
        SharedPreferences mprefs = context.getSharedPreferences("BhaavSamadhiAppData", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = mprefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(data);
        edit.putString(tag, json);
        edit.apply();
    }

    /**
     * Only a tag equal to "BhaavSamadhiUser", ignoring case, is decoded, and it is decoded into
     * BhaavSamadhiUser. Any other tag returns null even when a value is stored. A missing value
     * also gives null.
     */
    public static Object getObjectFromCache(Context context, String tag) {
        SharedPreferences mPrefs = context.getSharedPreferences("BhaavSamadhiAppData", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = mPrefs.getString(tag, null);
        Object cachedObject = null;
        if(json != null && "BhaavSamadhiUser".equalsIgnoreCase(tag)){
            cachedObject = gson.fromJson(json, BhaavSamadhiUser.class);
        }
        return cachedObject;
    }

    public static void storeStringToCache(Context context, String tag, String data) {
        SharedPreferences mprefs = context.getSharedPreferences("BhaavSamadhiAppData", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = mprefs.edit();
        // Stored as JSON, so that getStringFromCache reads back any text, spaces included.
        edit.putString(tag, new Gson().toJson(data));
        edit.apply();
    }

    public static String getStringFromCache(Context context, String tag) {
        SharedPreferences mPrefs = context.getSharedPreferences("BhaavSamadhiAppData", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = mPrefs.getString(tag, null);
        // Reads through Gson, so a value written by storeObjectToCache or storeStringToCache comes
        // back without its JSON quotes. A missing key gives null, because Gson returns null for null input.
        return gson.fromJson(json,String.class);
    }

    /**
     * Returns 0 when the key is missing.
     */
    public static int getIntFromCache(Context context, String tag) {
        SharedPreferences mPrefs = context.getSharedPreferences("BhaavSamadhiAppData", Context.MODE_PRIVATE);
        return mPrefs.getInt(tag, 0);
    }

    public static void storeIntToCache(Context context, String tag, int data) {
        SharedPreferences mprefs = context.getSharedPreferences("BhaavSamadhiAppData", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = mprefs.edit();
        edit.putInt(tag, data);
        edit.apply();
    }

    public static void storeBooleanToCache(Context context, String tag, boolean data) {
        SharedPreferences mprefs = context.getSharedPreferences("BhaavSamadhiAppData", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = mprefs.edit();
        edit.putBoolean(tag, data);
        edit.apply();
    }

    /**
     * Returns false when the key is missing.
     */
    public static boolean getBooleanFromCache(Context context, String tag) {
        SharedPreferences mPrefs = context.getSharedPreferences("BhaavSamadhiAppData", Context.MODE_PRIVATE);
        return mPrefs.getBoolean(tag, false);
    }

    /**
     * Removes the key whatever type was stored under it, so it works for values written by any of
     * the store methods.
     */
    public static void removeObjectFromCache(Context context, String tag) {
        SharedPreferences mprefs = context.getSharedPreferences("BhaavSamadhiAppData", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = mprefs.edit();
        edit.remove(tag);
        edit.apply();
    }

    public static void storeNotificationID(Context context, int data) {
        SharedPreferences mprefs = context.getSharedPreferences("BhaavSamadhiAppData", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = mprefs.edit();
        edit.putInt("notificationID", data);
        edit.apply();
    }

    /**
     * Returns 103 when no id has been stored yet.
     */
    public static int loadNotificationID(Context context) {
        SharedPreferences mprefs = context.getSharedPreferences("BhaavSamadhiAppData", Context.MODE_PRIVATE);
        return mprefs.getInt("notificationID", 103);
    }

    /**
     * getExternalFilesDir returns null when shared storage is unavailable, and requireNonNull then
     * throws a NullPointerException. The result of mkdirs is ignored, so the returned path may
     * name a directory that was not created.
     */
    public static String getFileDownloadPath(Context context) {
        File dir = context.getExternalFilesDir(null);
        if (!Objects.requireNonNull(dir).exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    /**
     * Accepts names ending in ".mp3" or ".MP3" only. Mixed case such as ".Mp3" is rejected.
     */
    static class FileExtensionFilter implements FilenameFilter {
        @Override
        public boolean accept(File dir, String name) {
            return (name.endsWith(".mp3") || name.endsWith(".MP3"));
        }
    }

    /**
     * Lists the app's external files directory, with no subdirectories, and returns bare file
     * names. For example, ".../files/song.mp3" becomes "song.mp3". The directory is listed three
     * times: once for the null check, once for the length check and once for the loop. A null
     * listing or a directory with no mp3 files gives an empty list.
     */
    public static ArrayList<String> getAllSongsFromStorageDir(Context context) {
        File downloadDir = context.getExternalFilesDir(null);
        ArrayList<String> songs = new ArrayList<>();
        if (Objects.requireNonNull(downloadDir).listFiles(new FileExtensionFilter()) != null &&
                Objects.requireNonNull(downloadDir.listFiles(new FileExtensionFilter())).length > 0) {
            for (File file : Objects.requireNonNull(downloadDir.listFiles(new FileExtensionFilter()))) {
                String pathName = file.getPath();
                // Keeps the text after the last '/', which is the file name alone.
                String song = pathName.substring(pathName.lastIndexOf('/') + 1);

                songs.add(song);
            }
        }
        return songs;
    }

    /**
     * Strips any directory part from `song`, so "a/b/song.mp3" and "song.mp3" both look for
     * "song.mp3". It then returns the full path of the mp3 file with exactly that name, or null
     * when there is none. Unlike the method above, the directory itself is not null-checked before
     * the first listFiles call.
     */
    public static String getSongFromStorageDir(String song, Context context) {
        String fileFoundName = null;
        File downloadDir = context.getExternalFilesDir(null);
        String pathName = song;
        song = pathName.substring(pathName.lastIndexOf('/') + 1);
        if (downloadDir.listFiles(new FileExtensionFilter()) != null &&
                Objects.requireNonNull(downloadDir.listFiles(new FileExtensionFilter())).length > 0) {
            for (File file : Objects.requireNonNull(downloadDir.listFiles(new FileExtensionFilter()))) {
                if (song.equals(file.getName())) {
                    fileFoundName = file.getPath();
                }
            }
        }
        return fileFoundName;
    }

    /**
     * `fileName` is resolved inside the external files directory. A missing file is skipped, and
     * the result of delete is ignored.
     */
    public static void deleteSongFile(String fileName, Context context) {
        File myDir = context.getExternalFilesDir(null);
        File file = new File(myDir, fileName);
        if (file.exists())
            file.delete();
    }

    /**
     * Favorites are stored as a JSON string array of track_id values, not `_id`. The id is
     * compared as text through String.valueOf. With nothing stored, the result is false.
     */
    public static boolean isSongInFavorites(Context context, BhaavSamadhiAudioTrack track) {
        SharedPreferences mPrefs = context.getSharedPreferences("BhaavSamadhiAppData", Context.MODE_PRIVATE);
        String json = mPrefs.getString("PersonalFavorites", null);
        Gson gson = new Gson();
        String[] tracksArray = gson.fromJson(json, String[].class);
        return tracksArray != null && Arrays.asList(tracksArray).contains(String.valueOf(track.getTrack_id()));
    }

    /**
     * The id is appended whether or not it is already present, so adding twice stores it twice.
     * With nothing stored, the list starts empty. The list goes back under the same key through
     * storeObjectToCache, which keeps it readable as String[].
     */
    public static void addSongToFavorites(Context context, BhaavSamadhiAudioTrack track) {
        SharedPreferences mPrefs = context.getSharedPreferences("BhaavSamadhiAppData", Context.MODE_PRIVATE);
        String json = mPrefs.getString("PersonalFavorites", null);
        Gson gson = new Gson();
        String[] tracksArray = gson.fromJson(json, String[].class);
        ArrayList<String> playerFavorites = new ArrayList<>();

        if (tracksArray != null) {
            List<String> tracks = Arrays.asList(tracksArray);
            playerFavorites = new ArrayList<>(tracks);
        }
        playerFavorites.add(String.valueOf(track.getTrack_id()));
        storeObjectToCache(context, "PersonalFavorites", playerFavorites);
    }

    /**
     * Scans the stored queue for a track whose `_id` equals this one, ignoring case. An empty or
     * missing queue gives false.
     */
    public static boolean isSongInCurrentlyPlaying(Context context, BhaavSamadhiAudioTrack track) {
        SharedPreferences mPrefs = context.getSharedPreferences("BhaavSamadhiAppData", Context.MODE_PRIVATE);
        String json = mPrefs.getString("CurrentlyPlaying", null);
        Gson gson = new Gson();
        BhaavSamadhiAudioTrack[] tracksArray = gson.fromJson(json, BhaavSamadhiAudioTrack[].class);
        if (tracksArray != null) {
            List<BhaavSamadhiAudioTrack> tracks = Arrays.asList(tracksArray);
            ArrayList<BhaavSamadhiAudioTrack> playerQueue = new ArrayList<>(tracks);
            for (BhaavSamadhiAudioTrack iTrack : playerQueue) {
                if (iTrack.get_id().equalsIgnoreCase(track.get_id())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Moves the track to the end of the queue, or appends it when it is new, and returns its new
     * index. For example, [A,B,C] with B added becomes [A,C,B] and returns 2. Adding D to an empty
     * queue returns 0. Only the last matching entry found by the loop is removed.
     */
    public static int addSongToCurrentlyPlaying(Context context, BhaavSamadhiAudioTrack track) {
        SharedPreferences mPrefs = context.getSharedPreferences("BhaavSamadhiAppData", Context.MODE_PRIVATE);
        String json = mPrefs.getString("CurrentlyPlaying", null);
        Gson gson = new Gson();
        BhaavSamadhiAudioTrack[] tracksArray = gson.fromJson(json, BhaavSamadhiAudioTrack[].class);
        ArrayList<BhaavSamadhiAudioTrack> playerQueue = new ArrayList<>();
        if (tracksArray != null) {
            List<BhaavSamadhiAudioTrack> tracks = Arrays.asList(tracksArray);
            playerQueue = new ArrayList<>(tracks);
        }
        int indexOfTrack = -1;
        for (BhaavSamadhiAudioTrack iTrack : playerQueue) {
            if (iTrack.get_id().equalsIgnoreCase(track.get_id())) {
                indexOfTrack = playerQueue.indexOf(iTrack);
            }
        }
        // Removing any earlier copy first means the track appears once in the queue at its new
        // position.
        if (indexOfTrack >= 0) {
            playerQueue.remove(indexOfTrack);
        }

        playerQueue.add(track);
        storeObjectToCache(context, "CurrentlyPlaying", playerQueue);
        return playerQueue.size() - 1;
    }

    /**
     * Looks up the first stored playlist whose name matches, ignoring case, and moves the track to
     * the end of it, dropping an existing entry with the same `_id`. Nothing is written when no
     * playlists are stored or none has that name, so this method never creates a playlist.
     */
    public static void addSongToUserPlaylist(Context context, BhaavSamadhiPlaylistView playlistView, BhaavSamadhiAudioTrack track) {
        int indexOfPlaylist = 0;
        SharedPreferences mPrefs = context.getSharedPreferences("BhaavSamadhiAppData", Context.MODE_PRIVATE);
        String json = mPrefs.getString("UserPlaylists", null);
        Gson gson = new Gson();
        BhaavSamadhiPlaylistView[] playlistsArray = gson.fromJson(json, BhaavSamadhiPlaylistView[].class);
        BhaavSamadhiPlaylistView playerPlaylist = null;
        if (playlistsArray != null) {
            List<BhaavSamadhiPlaylistView> playlists = Arrays.asList(playlistsArray);
            ArrayList<BhaavSamadhiPlaylistView> userPlaylists = new ArrayList<>(playlists);
            if (!userPlaylists.isEmpty()) {
                for (BhaavSamadhiPlaylistView iPlaylist : userPlaylists) {
                    if (iPlaylist.getPlaylist_name().equalsIgnoreCase(playlistView.getPlaylist_name())) {
                        indexOfPlaylist = userPlaylists.indexOf(iPlaylist);
                        playerPlaylist = iPlaylist;
                        break;
                    }
                }
                if (playerPlaylist != null) {
                    ArrayList<BhaavSamadhiAudioTrack> playerTracks = playerPlaylist.getPlayListsTracks();
                    // A null or empty track list is replaced with a new list before the add, so
                    // setPlayListsTracks always receives a list.
                    if(playerTracks == null || playerTracks.isEmpty()) {
                        playerTracks = new ArrayList<>();
                    }else {
                        int indexOfTrack = -1;
                        for (BhaavSamadhiAudioTrack iTrack : playerTracks) {
                            if (iTrack.get_id().equalsIgnoreCase(track.get_id())) {
                                indexOfTrack = playerTracks.indexOf(iTrack);
                            }
                        }
                        if (indexOfTrack >= 0) {
                            playerTracks.remove(indexOfTrack);
                        }
                    }
                    playerTracks.add(track);
                    playerPlaylist.setPlayListsTracks(playerTracks);
                    // Writes the changed playlist back at the index it was found at, keeping the
                    // order of the other playlists.
                    userPlaylists.set(indexOfPlaylist, playerPlaylist);
                    storeObjectToCache(context, "UserPlaylists", userPlaylists);
                }
            }
        }
    }

    /**
     * Finds the stored playlist by the name in `playlistView`, renames it to `playlistName`, and
     * sets its tracks. When the stored playlist has no tracks, it gets an empty list and the
     * tracks in `playlistView` are not used. Otherwise its tracks are replaced by those of
     * `playlistView`. Nothing is written when no stored playlist matches.
     */
    public static void updatePlaylist(Context context, BhaavSamadhiPlaylistView playlistView, String playlistName) {
        int indexOfPlaylist = 0;
        SharedPreferences mPrefs = context.getSharedPreferences("BhaavSamadhiAppData", Context.MODE_PRIVATE);
        String json = mPrefs.getString("UserPlaylists", null);
        Gson gson = new Gson();
        BhaavSamadhiPlaylistView[] playlistsArray = gson.fromJson(json, BhaavSamadhiPlaylistView[].class);
        BhaavSamadhiPlaylistView playerPlaylist = null;
        if (playlistsArray != null) {
            List<BhaavSamadhiPlaylistView> playlists = Arrays.asList(playlistsArray);
            ArrayList<BhaavSamadhiPlaylistView> userPlaylists = new ArrayList<>(playlists);
            if (!userPlaylists.isEmpty()) {
                for (BhaavSamadhiPlaylistView iPlaylist : userPlaylists) {
                    if (iPlaylist.getPlaylist_name().equalsIgnoreCase(playlistView.getPlaylist_name())) {
                        indexOfPlaylist = userPlaylists.indexOf(iPlaylist);
                        playerPlaylist = iPlaylist;
                        break;
                    }
                }
                if (playerPlaylist != null) {
                    ArrayList<BhaavSamadhiAudioTrack> playerTracks = playerPlaylist.getPlayListsTracks();
                    if(playerTracks == null || playerTracks.isEmpty()) {
                        playerTracks = new ArrayList<>();
                    }else {
                        playerTracks = playlistView.getPlayListsTracks();
                    }
                    playerPlaylist.setPlaylist_name(playlistName);
                    playerPlaylist.setPlayListsTracks(playerTracks);
                    userPlaylists.set(indexOfPlaylist, playerPlaylist);
                    storeObjectToCache(context, "UserPlaylists", userPlaylists);
                }
            }
        }
    }

    /**
     * Removes the first playlist whose name matches, ignoring case. When playlists are stored, the
     * list is written back even if nothing matched, unchanged in that case.
     */
    public static void removePlaylist(Context context, BhaavSamadhiPlaylistView playlistView) {
        int indexOfPlaylist = -1;
        SharedPreferences mPrefs = context.getSharedPreferences("BhaavSamadhiAppData", Context.MODE_PRIVATE);
        String json = mPrefs.getString("UserPlaylists", null);
        Gson gson = new Gson();
        BhaavSamadhiPlaylistView[] playlistsArray = gson.fromJson(json, BhaavSamadhiPlaylistView[].class);
        if (playlistsArray != null) {
            List<BhaavSamadhiPlaylistView> playlists = Arrays.asList(playlistsArray);
            ArrayList<BhaavSamadhiPlaylistView> userPlaylists = new ArrayList<>(playlists);
            if (!userPlaylists.isEmpty()) {
                for (BhaavSamadhiPlaylistView iPlaylist : userPlaylists) {
                    if (iPlaylist.getPlaylist_name().equalsIgnoreCase(playlistView.getPlaylist_name())) {
                        indexOfPlaylist = userPlaylists.indexOf(iPlaylist);
                        break;
                    }
                }
                // A name that matches none removes nothing.
                if (indexOfPlaylist >= 0) userPlaylists.remove(indexOfPlaylist);
                storeObjectToCache(context, "UserPlaylists", userPlaylists);
            }
        }
    }

    /**
     * Filters the stored list down to playlists with a null or empty `_id`, and drops the rest.
     * When nothing is stored or the stored list is empty, nothing is written.
     */
    public static void removeOnlinePlaylists(Context context) {
        SharedPreferences mPrefs = context.getSharedPreferences("BhaavSamadhiAppData", Context.MODE_PRIVATE);
        String json = mPrefs.getString("UserPlaylists", null);
        Gson gson = new Gson();
        ArrayList<BhaavSamadhiPlaylistView> userPlaylists = new ArrayList<BhaavSamadhiPlaylistView>();
        BhaavSamadhiPlaylistView[] playlistsArray = gson.fromJson(json, BhaavSamadhiPlaylistView[].class);
        if (playlistsArray != null) {
            List<BhaavSamadhiPlaylistView> playlists = Arrays.asList(playlistsArray);
            ArrayList<BhaavSamadhiPlaylistView> allPlaylists = new ArrayList<>(playlists);
            if (!allPlaylists.isEmpty()) {
                // Keep only local playlists, i.e. those without a server id
                for (BhaavSamadhiPlaylistView iPlaylist : allPlaylists) {
                    if(iPlaylist.get_id() == null || iPlaylist.get_id().isEmpty()) {
                        userPlaylists.add(iPlaylist);
                    }
                }
                storeObjectToCache(context, "UserPlaylists", userPlaylists);
            }
        }
    }

    /**
     * Takes a track out of the queue by `_id` and keeps the cached "AudioIndex" pointing at the
     * same entry. The queue is always written back, and an empty list "[]" is stored when no queue
     * existed.
     */
    public static void removeSongFromCurrentlyPlaying(Context context, BhaavSamadhiAudioTrack track) {
        int indexOfQueueItem = -1;
        SharedPreferences mPrefs = context.getSharedPreferences("BhaavSamadhiAppData", Context.MODE_PRIVATE);
        String json = mPrefs.getString("CurrentlyPlaying", null);
        Gson gson = new Gson();
        BhaavSamadhiAudioTrack[] tracksArray = gson.fromJson(json, BhaavSamadhiAudioTrack[].class);
        ArrayList<BhaavSamadhiAudioTrack> playerQueue = new ArrayList<>();
        if (tracksArray != null) {
            List<BhaavSamadhiAudioTrack> tracks = Arrays.asList(tracksArray);
            playerQueue = new ArrayList<>(tracks);
            for (BhaavSamadhiAudioTrack iTrack : playerQueue) {
                if (iTrack.get_id().equalsIgnoreCase(track.get_id())) {
                    indexOfQueueItem = playerQueue.indexOf(iTrack);
                }
            }
            // A track that is not queued removes nothing.
            if (indexOfQueueItem >= 0) {
                playerQueue.remove(indexOfQueueItem);
                // The cached index follows the playing track down when an earlier track goes.
                int audioIndex = getIntFromCache(context, "AudioIndex");
                // For example, with [A,B,C,D] and AudioIndex 2 (C), removing A leaves [B,C,D] with
                // AudioIndex 1, still C. Removing the entry at AudioIndex itself leaves the index
                // unchanged, so it then points at the entry that followed.
                if (indexOfQueueItem < audioIndex) storeIntToCache(context, "AudioIndex", audioIndex - 1);
            }
        }
        storeObjectToCache(context, "CurrentlyPlaying", playerQueue);
    }

    /**
     * Returns a new modifiable copy of the stored queue, or an empty list when none is stored.
     * Changes to the result are not saved until written back.
     */
    public static ArrayList<BhaavSamadhiAudioTrack> getCurrentlyPlaying(Context context){
        SharedPreferences mPrefs = context.getSharedPreferences("BhaavSamadhiAppData", Context.MODE_PRIVATE);
        String json = mPrefs.getString("CurrentlyPlaying", null);
        Gson gson = new Gson();
        ArrayList<BhaavSamadhiAudioTrack> playerQueue = new ArrayList<>();
        BhaavSamadhiAudioTrack[] tracksArray = gson.fromJson(json, BhaavSamadhiAudioTrack[].class);
        if (tracksArray != null) {
            List<BhaavSamadhiAudioTrack> tracks = Arrays.asList(tracksArray);
            playerQueue = new ArrayList<>(tracks);
        }
        return playerQueue;
    }

    /**
     * Searches the cached lyrics array for the given audio_id. The loop does not stop at a match,
     * so the last matching entry wins. The result is null when nothing matches or nothing is
     * cached.
     */
    public static BhaavSamadhiAudioLyrics getLyrics(Context context, int audioId) {
        SharedPreferences mPrefs = context.getSharedPreferences("BhaavSamadhiAppData", Context.MODE_PRIVATE);
        String json = mPrefs.getString("BhaavSamadhiAudioLyrics", null);
        Gson gson = new Gson();
        BhaavSamadhiAudioLyrics[] lyricsArray = gson.fromJson(json, BhaavSamadhiAudioLyrics[].class);
        BhaavSamadhiAudioLyrics bhaavSamadhiAudioLyrics = null;
        if (lyricsArray != null && lyricsArray.length > 0) {
            List<BhaavSamadhiAudioLyrics> audioLyrics = Arrays.asList(lyricsArray);
            ArrayList<BhaavSamadhiAudioLyrics> audioLyricsList = new ArrayList<>(audioLyrics);
            if (!audioLyricsList.isEmpty()) {
                for (BhaavSamadhiAudioLyrics iAudio : audioLyricsList) {
                    if(iAudio.getAudio_id() == audioId) {
                        bhaavSamadhiAudioLyrics = iAudio;
                    }
                }
            }
        }
        return bhaavSamadhiAudioLyrics;
    }

    /**
     * Looks the id up in the cached "BhaavSamadhiAudioTracks" array, comparing `_id` and ignoring
     * case. As with lyrics, the last match wins, and the result is null when there is none.
     */
    public static BhaavSamadhiAudioTrack getAudioTrackFromID(Context context, String bhaavSamadhiAudioTrackId) {
        SharedPreferences mPrefs = context.getSharedPreferences("BhaavSamadhiAppData", Context.MODE_PRIVATE);
        String json = mPrefs.getString("BhaavSamadhiAudioTracks", null);
        Gson gson = new Gson();
        BhaavSamadhiAudioTrack[] tracks = gson.fromJson(json, BhaavSamadhiAudioTrack[].class);
        BhaavSamadhiAudioTrack bhaavSamadhiAudioTrack = null;
        if (tracks != null && tracks.length > 0) {
            List<BhaavSamadhiAudioTrack> audioTracks = Arrays.asList(tracks);
            ArrayList<BhaavSamadhiAudioTrack> audioTracksList = new ArrayList<>(audioTracks);
            if (!audioTracksList.isEmpty()) {
                for (BhaavSamadhiAudioTrack iAudio : audioTracksList) {
                    if(iAudio.get_id().equalsIgnoreCase(bhaavSamadhiAudioTrackId)) {
                        bhaavSamadhiAudioTrack = iAudio;
                    }
                }
            }
        }

        return bhaavSamadhiAudioTrack;
    }

    /**
     * Returns a modifiable copy of all stored playlists, or an empty list when none are stored.
     */
    public static ArrayList<BhaavSamadhiPlaylistView> getUserPlaylists(Context context) {
        SharedPreferences mPrefs = context.getSharedPreferences("BhaavSamadhiAppData", Context.MODE_PRIVATE);
        String json = mPrefs.getString("UserPlaylists", null);
        Gson gson = new Gson();
        ArrayList<BhaavSamadhiPlaylistView> userPlaylists = new ArrayList<BhaavSamadhiPlaylistView>();
        BhaavSamadhiPlaylistView[] playlistsArray = gson.fromJson(json, BhaavSamadhiPlaylistView[].class);
        if (playlistsArray != null) {
            List<BhaavSamadhiPlaylistView> playlists = Arrays.asList(playlistsArray);
            userPlaylists = new ArrayList<>(playlists);
        }
        return userPlaylists;
    }

    /**
     * Keeps a history of at most 20 tracks with the newest last. A replayed track is moved to the
     * end. A new track is appended after dropping index 0, the oldest, only when the list holds
     * exactly 20 entries. Null entries are skipped in the search.
     */
    public static void addSongToRecentlyPlayed(Context context, BhaavSamadhiAudioTrack track) {
        SharedPreferences mPrefs = context.getSharedPreferences("BhaavSamadhiAppData", Context.MODE_PRIVATE);
        String json = mPrefs.getString("RecentlyPlayed", null);
        Gson gson = new Gson();
        ArrayList<BhaavSamadhiAudioTrack> recentlyPlayed = new ArrayList<BhaavSamadhiAudioTrack>();
        BhaavSamadhiAudioTrack[] tracksArray = gson.fromJson(json, BhaavSamadhiAudioTrack[].class);
        if (tracksArray != null) {
            List<BhaavSamadhiAudioTrack> tracks = Arrays.asList(tracksArray);
            recentlyPlayed = new ArrayList<>(tracks);
        }
        int indexOfRecentlyPlaying = -1;
        if (!recentlyPlayed.isEmpty()) {
            for (BhaavSamadhiAudioTrack iTrack : recentlyPlayed) {
                if(iTrack != null) {
                    if (iTrack.get_id().equalsIgnoreCase(track.get_id())) {
                        indexOfRecentlyPlaying = recentlyPlayed.indexOf(iTrack);
                    }
                }
            }
        }
        // When the track was found, removing it keeps the size unchanged after the add, so the
        // oldest entry is not dropped.
        if (indexOfRecentlyPlaying >= 0) {
            recentlyPlayed.remove(indexOfRecentlyPlaying);
        } else {
            if (recentlyPlayed.size() == 20) {
                recentlyPlayed.remove(0);
            }
        }
        recentlyPlayed.add(track);
        storeObjectToCache(context, "RecentlyPlayed", recentlyPlayed);
    }

    /**
     * Returns the history oldest first, or an empty list when none is stored.
     */
    public static ArrayList<BhaavSamadhiAudioTrack> getRecentlyPlayed(Context context){
        SharedPreferences mPrefs = context.getSharedPreferences("BhaavSamadhiAppData", Context.MODE_PRIVATE);
        String json = mPrefs.getString("RecentlyPlayed", null);
        Gson gson = new Gson();
        ArrayList<BhaavSamadhiAudioTrack> recentlyPlayed = new ArrayList<BhaavSamadhiAudioTrack>();
        BhaavSamadhiAudioTrack[] tracksArray = gson.fromJson(json, BhaavSamadhiAudioTrack[].class);
        if (tracksArray != null) {
            List<BhaavSamadhiAudioTrack> tracks = Arrays.asList(tracksArray);
            recentlyPlayed = new ArrayList<>(tracks);
        }
        return recentlyPlayed;
    }

    public static void removeSongFromFavorites(Context context, BhaavSamadhiAudioTrack track) {
        SharedPreferences mPrefs = context.getSharedPreferences("BhaavSamadhiAppData", Context.MODE_PRIVATE);
        String json = mPrefs.getString("PersonalFavorites", null);
        Gson gson = new Gson();
        String[] tracksArray = gson.fromJson(json, String[].class);
        if(tracksArray != null) {
            List<String> tracks = Arrays.asList(tracksArray);
            ArrayList<String> favorites = new ArrayList<>(tracks);
            String trackId = String.valueOf(track.getTrack_id());
            // favorites holds strings, so this is ArrayList.remove(Object), matched by equals,
            // not an index. Only the first equal id is removed, and nothing is written when no
            // favorites are stored.
            favorites.remove(trackId);
            storeObjectToCache(context, "PersonalFavorites", favorites);
        }
    }

    /**
     * Works in whole seconds. For example, 61,500 ms of 245,500 ms gives 61/245×100 = 24.89, which
     * returns 24. A total under 1000 ms makes the divisor 0: the double division then gives NaN,
     * which intValue turns into 0, or Infinity, which becomes Integer.MAX_VALUE.
     */
    public static int getProgressPercentage(long currentDuration, long totalDuration){
        Double percentage;
        long currentSeconds = (int) (currentDuration / 1000);
        long totalSeconds = (int) (totalDuration / 1000);
        percentage =(((double)currentSeconds)/totalSeconds)*100;

        return percentage.intValue();
    }

    /**
     * Formats as [h:]m:ss. Hours appear only when non-zero, seconds are padded to two digits, and
     * minutes are never padded. For example, 65,000 gives "1:05" and 3,725,000 gives "1:2:05".
     */
    public static String milliSecondsToTimer(int milliseconds){
        String finalTimerString = "";
        String secondsString = "";
        int hours       = milliseconds / (1000*60*60);
        int minutes     = milliseconds % (1000*60*60) / (1000*60);
        int seconds     = milliseconds % (1000*60*60) % (1000*60) / 1000;
        if(hours > 0){
            finalTimerString = hours + ":";
        }
        if(seconds < 10){
            secondsString = "0" + seconds;
        }else{
            secondsString = "" + seconds;
        }
        finalTimerString = finalTimerString + minutes + ":" + secondsString;
        return finalTimerString;
    }

    /**
     * This is the reverse of getProgressPercentage, working in whole seconds. For example,
     * progress 50 with 245,500 ms gives 245 s × 0.5 = 122.5, which is truncated to 122 and
     * returned as 122,000 ms.
     */
    public static int progressToTimer(int progress, int totalDuration){
        totalDuration = totalDuration / 1000;
        int currentDuration;
        currentDuration = (int) ((((double)progress) / 100) * totalDuration);
        return currentDuration * 1000;
    }

    /**
     * Shows `toastMessage` in the dark custom_toast layout, centred vertically, for the long
     * duration.
     */
    public static void showCustomToastMessage(Activity activity, String toastMessage) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View layout = inflater.inflate(R.layout.custom_toast,
                activity.findViewById(R.id.custom_toast_container));
        TextView text = layout.findViewById(R.id.toastText);
        text.setText(toastMessage);
        Toast toast = new Toast(activity);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }

    /**
     * Same as showCustomToastMessage but with the custom_toast_light layout and the short
     * duration.
     */
    public static void showCustomToastMessageLight(Activity activity, String toastMessage) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View layout = inflater.inflate(R.layout.custom_toast_light,
                activity.findViewById(R.id.custom_toast_container));
        TextView text = layout.findViewById(R.id.toastText);
        text.setText(toastMessage);
        Toast toast = new Toast(activity);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
    }

    /**
     * Builds a long-form Firebase Dynamic Link from the track's `_id` on the calling thread, with
     * no network shortening. It then opens the system chooser to send that link as plain text,
     * with a fixed subject.
     */
    public static void createAndShareDynamicLink(Activity context, BhaavSamadhiAudioTrack track) {
        String path = "https://www.songs.example/".concat(track.get_id());
        Uri dynamicLinkUrl = FirebaseDynamicLinks.getInstance().createDynamicLink()
                .setLink(Uri.parse(path))
                .setDomainUriPrefix("https://share.songs.example")
                .setAndroidParameters(
                        new DynamicLink.AndroidParameters.Builder().build())
                .setIosParameters(
                        new DynamicLink.IosParameters.Builder("org.torneza.bhaavsamadhi").build())
                .buildDynamicLink().getUri();

        String sharedBhajan = "Shared Bhajan from Bhaav Samadhi";
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, sharedBhajan);
        intent.putExtra(Intent.EXTRA_TEXT, dynamicLinkUrl.toString());
        context.startActivity(Intent.createChooser(intent, sharedBhajan));
    }
}

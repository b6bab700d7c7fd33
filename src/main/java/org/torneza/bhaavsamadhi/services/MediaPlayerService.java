/*
 * Owns one MediaPlayer and plays from the cached queue, keeping the current position only in the
 * cache under AudioIndex so that screens and the service agree on it. Work arrives through
 * onStartCommand, a PLAY_NEW_AUDIO broadcast, or the public methods reached through LocalBinder,
 * and each of these paths ends in loadTrack, which resets the player and prepares it
 * asynchronously. The MediaPlayer callbacks drive the rest: onPrepared starts playback and records
 * the track as recently played, onCompletion picks the next index, and onError resets the player.
 * The prepared flag guards every call that MediaPlayer allows only after preparation.
 */
package org.torneza.bhaavsamadhi.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

import org.torneza.bhaavsamadhi.models.BhaavSamadhiAudioTrack;
import org.torneza.bhaavsamadhi.utils.ConstantsNUtils;
import org.torneza.bhaavsamadhi.utils.RepeatMode;

/**
 * Plays the cached queue ("CurrentlyPlaying" at "AudioIndex"): the downloaded file when there is
 * one, else the track URL. The players learn its state from the local broadcasts TRACK_LOADING,
 * PLAYBACK_STARTED and PLAYBACK_PAUSED, which may carry the buffered percent as BUFFER.
 */
public class MediaPlayerService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener {

    private final IBinder binder = new LocalBinder();
    private final Random random = new Random();
    /**
     * Created in onCreate, reused for every track through reset, and released in onDestroy.
     */
    private MediaPlayer mediaPlayer;
    /**
     * False from each reset until onPrepared; seek, duration, position and pause check it because
     * MediaPlayer throws IllegalStateException for those calls in the wrong state.
     */
    private boolean prepared = false;
    /**
     * Read from the cached Repeat flag once at creation and afterwards changed only by setRepeat;
     * onCompletion reads this field, not the cache.
     */
    private boolean repeat;
    /**
     * Set by MainActivity when the user pauses, cleared when playback goes on.
     */
    public boolean hasPausedAudio = false;

    public class LocalBinder extends Binder {
        public MediaPlayerService getService() {
            return MediaPlayerService.this;
        }
    }

    /**
     * The broadcast carries no data and only triggers a reload from the cache, so the sender has
     * to store the queue and index before sending it.
     */
    private final BroadcastReceiver playNewAudio = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadTrack();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        repeat = ConstantsNUtils.getBooleanFromCache(getApplicationContext(), "Repeat");
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).setUsage(AudioAttributes.USAGE_MEDIA).build());
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        IntentFilter filter = new IntentFilter(ConstantsNUtils.Broadcast_PLAY_NEW_AUDIO);
        // From API 33 a receiver can be registered with an export flag; RECEIVER_NOT_EXPORTED
        // restricts it to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(playNewAudio, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(playNewAudio, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        loadTrack();
        // NOT_STICKY: a service whose process is killed is not restarted just to reload the track.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Unregistered before release, so a late broadcast cannot call loadTrack on a released
        // player.
        unregisterReceiver(playNewAudio);
        mediaPlayer.release();
        super.onDestroy();
    }

    /**
     * Prepares the cached track at the cached index; an index out of range plays the first one.
     */
    private void loadTrack() {
        ArrayList<BhaavSamadhiAudioTrack> queue = ConstantsNUtils.getCurrentlyPlaying(getApplicationContext());
        if (queue.isEmpty()) {
            return;
        }
        int index = ConstantsNUtils.getIntFromCache(getApplicationContext(), "AudioIndex");
        // Example: a cached index of 5 with a three-track queue becomes 0 and is written back, so
        // the cache names the track that actually plays.
        if (index < 0 || index >= queue.size()) {
            index = 0;
            ConstantsNUtils.storeIntToCache(getApplicationContext(), "AudioIndex", index);
        }
        String url = queue.get(index).getTrack_url();
        // A non-null local path wins over the URL, so a downloaded track plays from storage.
        String downloaded = ConstantsNUtils.getSongFromStorageDir(url, getApplicationContext());
        // Cleared before reset, so buffering updates and the controls treat the player as loading
        // until onPrepared.
        prepared = false;
        mediaPlayer.reset();
        try {
            mediaPlayer.setDataSource(downloaded != null ? downloaded : url);
            // The asynchronous prepare keeps a network source from blocking the caller; the
            // outcome arrives later in onPrepared or onError.
            mediaPlayer.prepareAsync();
            sendState("TRACK_LOADING");
        } catch (IOException | RuntimeException e) {
            Log.e("MediaPlayerService", "Cannot play " + url, e);
            // A failed setDataSource leaves the player half set up, so it is reset to idle again
            // and the screens are told it is paused.
            mediaPlayer.reset();
            sendState("PLAYBACK_PAUSED");
        }
    }

    private void sendState(String action) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        mp.start();
        hasPausedAudio = false;
        // Read from the cache again because the index may have moved while preparing; an index out
        // of range skips the recently played entry but still announces playback.
        ArrayList<BhaavSamadhiAudioTrack> queue = ConstantsNUtils.getCurrentlyPlaying(getApplicationContext());
        int index = ConstantsNUtils.getIntFromCache(getApplicationContext(), "AudioIndex");
        if (index >= 0 && index < queue.size()) {
            ConstantsNUtils.addSongToRecentlyPlayed(getApplicationContext(), queue.get(index));
        }
        sendState("PLAYBACK_STARTED");
    }

    /**
     * Repeat single plays the same track again; otherwise the next one, wrapping to the first only
     * with repeat on. Without repeat playback stops after the last track.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        int size = ConstantsNUtils.getCurrentlyPlaying(getApplicationContext()).size();
        int index = ConstantsNUtils.getIntFromCache(getApplicationContext(), "AudioIndex");
        String mode = ConstantsNUtils.getStringFromCache(getApplicationContext(), "RepeatMode");
        // With the flag on, any cached mode other than SINGLE, including ALL or none, wraps the
        // queue.
        if (repeat && RepeatMode.SINGLE.equalsMode(mode)) {
            loadTrack();
        } else if (index + 1 < size || repeat) {
            // Example: index 2 in a queue of 3 with repeat on gives (2 + 1) % 3 = 0; with repeat
            // off the same index falls through to the paused branch.
            ConstantsNUtils.storeIntToCache(getApplicationContext(), "AudioIndex", (index + 1) % size);
            loadTrack();
        } else {
            sendState("PLAYBACK_PAUSED");
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e("MediaPlayerService", "Playback error " + what + "/" + extra);
        prepared = false;
        mp.reset();
        sendState("PLAYBACK_PAUSED");
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // The state follows the player: loading until prepared, then started or paused according
        // to isPlaying, with the percent attached.
        Intent intent = new Intent(!prepared ? "TRACK_LOADING" : mp.isPlaying() ? "PLAYBACK_STARTED" : "PLAYBACK_PAUSED");
        intent.putExtra("BUFFER", percent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Resumes a prepared track, or loads the cached one when none is prepared.
     */
    public void playMedia() {
        // Not prepared covers a fresh service as well as a failed or errored load, and all of
        // these reload from the cache.
        if (!prepared) {
            loadTrack();
        } else if (!mediaPlayer.isPlaying()) {
            mediaPlayer.start();
            sendState("PLAYBACK_STARTED");
        }
    }

    public void pauseMedia() {
        if (prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            sendState("PLAYBACK_PAUSED");
        }
    }

    public boolean isPlaying() {
        return prepared && mediaPlayer.isPlaying();
    }

    public void skipToNext() {
        skip(1);
    }

    public void skipToPrevious() {
        skip(-1);
    }

    /**
     * Moves the cached index by step, wrapping at both ends, or to a random track with shuffle on.
     */
    private void skip(int step) {
        int size = ConstantsNUtils.getCurrentlyPlaying(getApplicationContext()).size();
        if (size == 0) {
            return;
        }
        int index = ConstantsNUtils.getIntFromCache(getApplicationContext(), "AudioIndex");
        if (ConstantsNUtils.getBooleanFromCache(getApplicationContext(), "Shuffle")) {
            // Shuffle ignores the step and may pick the current track again.
            index = random.nextInt(size);
        } else {
            // The second modulo keeps the result non-negative: index 0 with step -1 in a
            // four-track queue gives (-1 % 4 + 4) % 4 = 3.
            index = ((index + step) % size + size) % size;
        }
        ConstantsNUtils.storeIntToCache(getApplicationContext(), "AudioIndex", index);
        loadTrack();
    }

    public void seek(int position) {
        if (prepared) {
            mediaPlayer.seekTo(position);
        }
    }

    public int getDuration() {
        return prepared ? mediaPlayer.getDuration() : 0;
    }

    public int getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    /**
     * Toggles the cached "Shuffle" flag, which the player screen shows and skip reads.
     */
    public void setShuffle() {
        boolean shuffle = ConstantsNUtils.getBooleanFromCache(getApplicationContext(), "Shuffle");
        // Only the cache changes; skip reads it on every call, so the toggle takes effect at the
        // next skip.
        ConstantsNUtils.storeBooleanToCache(getApplicationContext(), "Shuffle", !shuffle);
    }

    public void setRepeat(boolean repeat) {
        // Changes only this field and leaves the cached Repeat flag that onCreate reads untouched.
        this.repeat = repeat;
    }
}

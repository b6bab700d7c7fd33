/*
 * Shows a compact player bar for the track that the cached queue and index point to. It displays
 * the track name, album art, elapsed and total time, and a progress bar with a buffer level, plus
 * play/pause, previous and next buttons. onCreateView binds the views, registers a local broadcast
 * receiver and calls playTrack, which draws once and wires the buttons. Broadcasts and taps set
 * the isPlaybackPaused and isTrackLoading flags, then call updateTrackInfo. That method re-reads
 * the cache, redraws from those flags and restarts a 100 ms handler loop that polls the activity's
 * position. onDestroyView stops both the loop and the receiver.
 */
package org.torneza.bhaavsamadhi.ui.fragments.partials;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.google.firebase.crashlytics.CustomKeysAndValues;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;

import org.torneza.bhaavsamadhi.MainActivity;
import org.torneza.bhaavsamadhi.R;
import org.torneza.bhaavsamadhi.models.BhaavSamadhiAudioTrack;
import org.torneza.bhaavsamadhi.ui.dialogs.AudioPlayerDialog;
import org.torneza.bhaavsamadhi.utils.ConstantsNUtils;

public class SmallAudioPlayerFragment extends Fragment {
    private BhaavSamadhiAudioTrack currentTrack;
    private MainActivity activity;
    private ArrayList<BhaavSamadhiAudioTrack> currentlyPlayingTracks;

    private RoundedImageView smallAlbumArt;
    private TextView smallTrackName;
    private TextView smallTimeProgress;
    private ImageView smallPreviousTrack;
    private ImageView smallPlayButton;
    private ImageView smallNextTrack;
    private ConstraintLayout smallPlayerFullClickable;
    private ProgressBar smallTrackProgress;
    private ProgressBar smallTrackIsLoading;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the fragment, so
     * mUpdateTimeTask runs on that thread.
     */
    private final Handler mHandler = new Handler();
    private int audioIndex;
    /**
     * Starts true, so the play icon shows until a PLAYBACK_STARTED broadcast clears it.
     */
    private boolean isPlaybackPaused = true;
    /**
     * Set only by a TRACK_LOADING broadcast and cleared by PLAYBACK_STARTED or PLAYBACK_PAUSED.
     * While it is true, the spinner replaces the play button.
     */
    private boolean isTrackLoading = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (MainActivity) getActivity();
        currentlyPlayingTracks = ConstantsNUtils.getCurrentlyPlaying(activity.getApplicationContext());
        audioIndex = ConstantsNUtils.getIntFromCache(activity.getApplicationContext(), "AudioIndex");
        // An index outside the queue falls back to the first track. For example, index 5 with
        // three cached tracks shows track 0. The cached queue must therefore hold at least one
        // track.
        if (audioIndex < currentlyPlayingTracks.size() && audioIndex>=0)
            currentTrack = currentlyPlayingTracks.get(audioIndex);
        else
            currentTrack = currentlyPlayingTracks.get(0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_partials_audio_player_small, container, false);
        findViewById(view);
        // One receiver is registered under three filters with each new view. The single
        // unregisterReceiver call in onDestroyView removes all three registrations.
        LocalBroadcastManager.getInstance(activity).registerReceiver(smallPlayerBroadcastReceiver, new IntentFilter("TRACK_LOADING"));
        LocalBroadcastManager.getInstance(activity).registerReceiver(smallPlayerBroadcastReceiver, new IntentFilter("PLAYBACK_STARTED"));
        LocalBroadcastManager.getInstance(activity).registerReceiver(smallPlayerBroadcastReceiver, new IntentFilter("PLAYBACK_PAUSED"));
        // Must come after findViewById, since updateTrackInfo and the listeners use the bound
        // views.
        playTrack();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A new view restarts the loop through playTrack.
        mHandler.removeCallbacks(mUpdateTimeTask);
        // The receiver is registered again with the next view in onCreateView.
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(smallPlayerBroadcastReceiver);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Caches the row's child views in fields that every later redraw and listener reads.
     */
    private void findViewById(View view){
        smallAlbumArt = view.findViewById(R.id.smallAlbumArt);
        smallTrackName = view.findViewById(R.id.smallTrackName);
        smallTimeProgress = view.findViewById(R.id.smallTimeProgress);
        smallPreviousTrack = view.findViewById(R.id.smallPreviousTrack);
        smallPlayButton = view.findViewById(R.id.smallPlayButton);
        smallNextTrack = view.findViewById(R.id.smallNextTrack);
        smallTrackProgress = view.findViewById(R.id.smallTrackProgress);
        smallPlayerFullClickable = view.findViewById(R.id.smallPlayerFullClickable);
        smallTrackIsLoading = view.findViewById(R.id.smallTrackIsLoading);
    }

    /**
     * The index and queue are re-read from the cache on every call, because the activity may have
     * changed track since onCreate. An index outside the list shows the first track.
     */
    private void updateTrackInfo(){
        int newIndex = ConstantsNUtils.getIntFromCache(activity.getApplicationContext(), "AudioIndex");
        ArrayList<BhaavSamadhiAudioTrack> currentlyPlayingList = ConstantsNUtils.getCurrentlyPlaying(activity.getApplicationContext());
        if (newIndex >= currentlyPlayingList.size() || newIndex < 0)
            newIndex = 0;
        audioIndex = newIndex;
        currentlyPlayingTracks = currentlyPlayingList;
        currentTrack = currentlyPlayingList.get(newIndex);
        smallTrackName.setText(currentTrack.getTrack_name());
        smallTrackName.setEllipsize(TextUtils.TruncateAt.END);
        smallTrackName.setSingleLine(true);
        smallTrackName.setHorizontallyScrolling(true);
        smallTrackName.setSelected(true);
        // Glide shows the rotating placeholder while the art loads and the sun logo if loading
        // fails.
        Glide.with(activity)
                .load(currentTrack.getAlbum_art_url())
                .centerCrop()
                .placeholder(R.drawable.rotate_animation)
                .error(R.drawable.sun_logo)
                .into(smallAlbumArt);

        // The bar runs from 0 to 100, because the update task feeds it a percentage from
        // getProgressPercentage.
        smallTrackProgress.setMax(100);
        // Every redraw restarts the polling loop, so the time text catches up within 100 ms of any
        // broadcast or tap.
        updateProgressBar();
        if (isPlaybackPaused) {
            smallPlayButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_play, activity.getApplicationContext().getTheme()));   
        } else {
            smallPlayButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_pause, activity.getApplicationContext().getTheme()));
        }
        if (isTrackLoading) {
            smallTrackIsLoading.setVisibility(View.VISIBLE);
            smallPlayButton.setVisibility(View.GONE);
        } else {
            smallTrackIsLoading.setVisibility(View.GONE);
            smallPlayButton.setVisibility(View.VISIBLE);
        }
        // Any dialog already tagged "dialog" is removed in the same transaction that shows the new
        // one, so taps don't stack player dialogs.
        smallPlayerFullClickable.setOnClickListener((View view) -> {
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            Fragment prev = activity.getSupportFragmentManager().findFragmentByTag("dialog");
            if (prev != null) {
                transaction.remove(prev);
            }
            AudioPlayerDialog.newInstance().show(transaction, "dialog");
        });
    }

    /**
     * Polls the activity for total duration and current position, both in milliseconds. It writes
     * them as "elapsed / total" text and as a percentage on the bar.
     */
    private final Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            int totalDuration = activity.getDuration();
            int currentDuration = activity.getCurrentPosition();
            smallTimeProgress.setText(ConstantsNUtils.milliSecondsToTimer(currentDuration).concat(" / ").concat(ConstantsNUtils.milliSecondsToTimer(totalDuration)));
            int progress = ConstantsNUtils.getProgressPercentage(currentDuration, totalDuration);
            smallTrackProgress.setProgress(progress);
            // Reposting itself keeps the loop alive until removeCallbacks is called in
            // updateProgressBar or onDestroyView.
            mHandler.postDelayed(this, 100);
        }
    };

    /**
     * A BUFFER extra updates the secondary progress whatever the action is. TRACK_LOADING sets
     * only the loading flag and leaves the paused state as it was.
     */
    private final BroadcastReceiver smallPlayerBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (intent.hasExtra("BUFFER")) {
                int secondaryProgress = intent.getIntExtra("BUFFER", 0);
                smallTrackProgress.setSecondaryProgress(secondaryProgress);
            }

            if (action != null) {
                if (action.equalsIgnoreCase("PLAYBACK_STARTED")) {
                    isPlaybackPaused = false;
                    isTrackLoading = false;
                } else if (action.equalsIgnoreCase("PLAYBACK_PAUSED")) {
                    isPlaybackPaused = true;
                    isTrackLoading = false;
                } else if (action.equalsIgnoreCase("TRACK_LOADING")) {
                    isTrackLoading = true;
                }
            }
            // Redraws on every broadcast, including one with no action, so cache changes made
            // elsewhere show up here.
            updateTrackInfo();
        }
    };

    private void playTrack() {
        updateTrackInfo();
        // Only registering the three listeners is guarded. A failure is printed and its message is
        // sent to Crashlytics as custom keys.
        try {
            smallPlayButton.setOnClickListener((View view) -> {
                // start uses audioIndex and currentlyPlayingTracks as updateTrackInfo last
                // read them from the cache.
                if (!activity.isPlaying()) {
                    activity.start(audioIndex, currentlyPlayingTracks);
                } else {
                    // The icon changes once a PLAYBACK_PAUSED broadcast flips isPlaybackPaused.
                    // The updateTrackInfo call after it only re-reads the cache.
                    activity.pause();
                }
                updateTrackInfo();
            });

            // After playPrev or playNext, the refresh picks up the new index from the cache, if
            // the activity has written it by then.
            smallPreviousTrack.setOnClickListener((View view) -> {
                activity.playPrev();
                updateTrackInfo();
            });

            smallNextTrack.setOnClickListener((View view) -> {
                activity.playNext();
                updateTrackInfo();
            });

        } catch (Exception e) {
            e.printStackTrace();
            if (e.getMessage() != null) {
                // Crashlytics gets at most the first 99 characters. A 40-character message is kept
                // whole, while a 150-character one is cut to 99.
                String logs = e.getMessage().substring(0, Math.min(99, e.getMessage().length()));
                CustomKeysAndValues keysAndValues = new CustomKeysAndValues.Builder().putString("class", "SmallAudioPlayerFragment").putString("method", "playTrack").putString("logs", logs).build();
                FirebaseCrashlytics.getInstance().setCustomKeys(keysAndValues);
            }
        }
    }

    private void updateProgressBar() {
        // keep a single self-reposting update loop running
        mHandler.removeCallbacks(mUpdateTimeTask);
        mHandler.postDelayed(mUpdateTimeTask, 100);
    }
}

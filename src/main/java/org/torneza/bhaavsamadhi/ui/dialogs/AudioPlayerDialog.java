/*
 * Shows a full-screen player dialog on top of MainActivity, mirroring the playback state that the
 * activity holds along with the cached queue and settings. On creation it hides the activity's
 * small player and reads the queue and current index from cache; dismissing the dialog shows the
 * small player again. The view's controls call the activity's playback methods, and most of them,
 * plus each local broadcast, refresh the display through updateTrackInfo, which rereads the cached
 * queue, index, shuffle and repeat values. A handler loop repaints the time labels and seek bar
 * every 100 ms. A popup menu handles favorites, downloads (whose results return through
 * onReceiveResult), playlists, the queue, lyrics and sharing.
 */
package org.torneza.bhaavsamadhi.ui.dialogs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.google.firebase.crashlytics.CustomKeysAndValues;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;

import org.torneza.bhaavsamadhi.MainActivity;
import org.torneza.bhaavsamadhi.R;
import org.torneza.bhaavsamadhi.models.BhaavSamadhiAudioLyrics;
import org.torneza.bhaavsamadhi.models.BhaavSamadhiAudioTrack;
import org.torneza.bhaavsamadhi.services.FileDownloaderService;
import org.torneza.bhaavsamadhi.services.ServiceResultReceiver;
import org.torneza.bhaavsamadhi.ui.fragments.partials.TracksListFragment;
import org.torneza.bhaavsamadhi.utils.ConstantsNUtils;
import org.torneza.bhaavsamadhi.utils.RepeatMode;

/**
 * Implements ServiceResultReceiver.Receiver so that a download started from the context menu
 * reports back to onReceiveResult on this same instance.
 */
public class AudioPlayerDialog extends DialogFragment implements ServiceResultReceiver.Receiver {

    private MainActivity activity;
    /**
     * Last buffer level taken from a broadcast's BUFFER extra, shown as the seek bar's secondary
     * progress on the same 0 to 100 scale as the main progress.
     */
    private int bufferingPercent;

    private ImageView bigPrevTrack, bigNextTrack, bigRepeat, bigShuffle, bigContextMenu, bigPlayButton,
            bigFastForward, bigRewindButton;

    private TextView bigTrackName, bigTimeProgressStart, bigTimeProgressEnd, bigAlbumName, bigArtistName;
    private Button bigPlayBackButton;
    private RoundedImageView bigAlbumArt;
    private SeekBar bigSeekBar;
    /**
     * Position of currentTrack in currentlyPlayingTracks. Both are reloaded from cache together on
     * every updateTrackInfo call, so they always describe the same queue.
     */
    private int audioIndex;
    private BhaavSamadhiAudioTrack currentTrack;
    private ArrayList<BhaavSamadhiAudioTrack> currentlyPlayingTracks;
    private ProgressBar bigTrackLoadingProgress;
    /**
     * Set by the TRACK_LOADING broadcast and cleared by PLAYBACK_STARTED or PLAYBACK_PAUSED. While
     * true, the spinner replaces the play button.
     */
    private boolean isTrackLoading = false;
    /**
     * Lyrics for currentTrack, or null when none are cached. A null value hides the lyrics entry
     * in the context menu.
     */
    private BhaavSamadhiAudioLyrics audioLyrics;

    public AudioPlayerDialog() {
    }

    public static AudioPlayerDialog newInstance() {
        return new AudioPlayerDialog();
    }

    /**
     * Runs mUpdateTimeTask. All removeCallbacks calls target this one handler, so stopping it here
     * halts the progress loop.
     */
    private final Handler mHandler = new Handler();
    /**
     * updateTrackInfo recomputes this from activity.isPlaying() after each broadcast, so the value
     * the broadcast sets is overwritten right away.
     */
    private boolean isPlaybackPaused = true;
    /**
     * True between a download start or progress report and its end. It disables the download menu
     * entry and keeps a second download from being queued.
     */
    private boolean isDownloading = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style must be set in onCreate, before the dialog window is built.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme_BigDialog);
        activity = (MainActivity) getActivity();
        // Paired with showSmallPlayer in onDismiss, so the two players are never shown together.
        activity.hideSmallPlayer();

        currentlyPlayingTracks = ConstantsNUtils.getCurrentlyPlaying(activity.getApplicationContext());
        audioIndex = ConstantsNUtils.getIntFromCache(activity.getApplicationContext(), "AudioIndex");
        // Falls back to the first track when the cached index points past the end of the queue,
        // for example index 5 in a 3-track queue.
        if (audioIndex >= currentlyPlayingTracks.size()) {
            audioIndex = 0;
        }
        currentTrack = currentlyPlayingTracks.get(audioIndex);
        // The same receiver is registered once for each of three actions. onReceive tells them
        // apart by the intent action.
        LocalBroadcastManager.getInstance(activity).registerReceiver(playerNotificationsBroadcastReceiver, new IntentFilter("PLAYBACK_STARTED"));
        LocalBroadcastManager.getInstance(activity).registerReceiver(playerNotificationsBroadcastReceiver, new IntentFilter("PLAYBACK_PAUSED"));
        LocalBroadcastManager.getInstance(activity).registerReceiver(playerNotificationsBroadcastReceiver, new IntentFilter("TRACK_LOADING"));

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        activity.showSmallPlayer();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_audio_player, container, false);
        // The root view needs focus in touch mode, or the key listener below gets no Back key
        // events.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener((v, keyCode, event) -> {
            // Only the key-down event is handled, so a single Back press dismisses once, not on
            // both down and up. Other keys return false and go on to default handling.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        dismiss();
                        return true;
                    default:
                        break;
                }
            }

            return false;
        });
        // The views have to be bound before playTrack, because playTrack fills them and attaches
        // listeners to them.
        findViewById(rootView);
        playTrack();
        bigPlayBackButton.setOnClickListener(view -> dismiss());

        bigContextMenu.setOnClickListener(view -> showContextMenuPopup());

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A new view restarts the ticker through playTrack.
        mHandler.removeCallbacks(mUpdateTimeTask);
        // Paired with the three registrations made in onCreate.
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(playerNotificationsBroadcastReceiver);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    /**
     * Binds every view field from the inflated layout. The other methods assume these fields are
     * set and non-null.
     */
    private void findViewById(View rootView) {
        bigAlbumArt = rootView.findViewById(R.id.bigAlbumArt);

        bigTrackName = rootView.findViewById(R.id.bigTrackName);

        bigTimeProgressStart = rootView.findViewById(R.id.bigTimeProgressStart);
        bigTimeProgressEnd = rootView.findViewById(R.id.bigTimeProgressEnd);

        bigAlbumName = rootView.findViewById(R.id.bigAlbumName);
        bigArtistName = rootView.findViewById(R.id.bigArtistName);

        bigRewindButton = rootView.findViewById(R.id.bigRewindButton);
        bigPlayButton = rootView.findViewById(R.id.bigPlayButton);
        bigFastForward = rootView.findViewById(R.id.bigFastForward);

        bigPrevTrack = rootView.findViewById(R.id.bigPrevTrack);
        bigNextTrack = rootView.findViewById(R.id.bigNextTrack);

        bigRepeat = rootView.findViewById(R.id.bigRepeat);
        bigShuffle = rootView.findViewById(R.id.bigShuffle);

        bigSeekBar = rootView.findViewById(R.id.bigSeekBar);
        bigPlayBackButton = rootView.findViewById(R.id.bigPlayBackButton);

        bigContextMenu = rootView.findViewById(R.id.bigContextMenu);

        bigTrackLoadingProgress = rootView.findViewById(R.id.bigTrackLoadingProgress);


    }

    /**
     * Rebuilds the whole screen from cached state rather than from fields, so any change made by
     * the activity, such as a next track or a shuffle toggle, shows up here. It also restarts the
     * progress loop.
     */
    private void updateTrackInfo() {
        int cachedIndex = ConstantsNUtils.getIntFromCache(activity.getApplicationContext(), "AudioIndex");
        ArrayList<BhaavSamadhiAudioTrack> currentlyPlaying = ConstantsNUtils.getCurrentlyPlaying(activity.getApplicationContext());

        // This clamp also covers a negative index, unlike the one in onCreate. Either way an
        // out-of-range value falls back to track 0.
        if (cachedIndex >= currentlyPlaying.size() || cachedIndex < 0) {
            cachedIndex = 0;
        }

        audioIndex = cachedIndex;
        currentlyPlayingTracks = currentlyPlaying;
        currentTrack = currentlyPlaying.get(cachedIndex);
        bigTrackName.setText(currentTrack.getTrack_name());
        bigAlbumName.setText(currentTrack.getAlbum_name());
        // An artist of null, an empty string, or a single character such as "A" hides the row. Two
        // or more characters show it.
        if (currentTrack.getTrack_artist() != null && currentTrack.getTrack_artist().length() > 1) {
            bigArtistName.setVisibility(View.VISIBLE);
            bigArtistName.setText(currentTrack.getTrack_artist());
        } else {
            bigArtistName.setVisibility(View.GONE);
        }

        Glide.with(activity).load(currentTrack.getAlbum_art_url()).centerCrop()
                .placeholder(R.drawable.rotate_animation).error(R.drawable.sun_logo).into(bigAlbumArt);

        // A maximum of 100 lets progress be set straight from getProgressPercentage and the buffer
        // percentage.
        bigSeekBar.setMax(100);
        updateProgressBar();

        // The icon follows the activity's real state: the play icon when paused, the pause icon
        // while playing.
        isPlaybackPaused = !activity.isPlaying();
        if (isPlaybackPaused) {
            bigPlayButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_play_circle, activity.getApplicationContext().getTheme()));
        } else {
            bigPlayButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_pause_circle, activity.getApplicationContext().getTheme()));
        }
        if (isTrackLoading) {
            bigTrackLoadingProgress.setVisibility(View.VISIBLE);
            bigPlayButton.setVisibility(View.GONE);
        } else {
            bigTrackLoadingProgress.setVisibility(View.GONE);
            bigPlayButton.setVisibility(View.VISIBLE);
        }
        boolean isShuffleEnabled = ConstantsNUtils.getBooleanFromCache(activity.getApplicationContext(), "Shuffle");
        boolean isRepeatEnabled = ConstantsNUtils.getBooleanFromCache(activity.getApplicationContext(), "Repeat");

        String repeatMode = ConstantsNUtils.getStringFromCache(activity.getApplicationContext(), "RepeatMode");
        // Only the SINGLE mode gets the repeat-one icon. Any other cached string, or a missing
        // one, gets the plain repeat icon.
        if (RepeatMode.SINGLE.equalsMode(repeatMode)) {
            bigRepeat.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_repeat_one, activity.getApplicationContext().getTheme()));
        } else {
            bigRepeat.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_repeat, activity.getApplicationContext().getTheme()));
        }
        // A red tint marks shuffle or repeat as on and white marks it off, each read from its own
        // cached boolean.
        if (isShuffleEnabled) {
            bigShuffle.setColorFilter(ContextCompat.getColor(activity, R.color.main_red), android.graphics.PorterDuff.Mode.SRC_IN);
        } else {
            bigShuffle.setColorFilter(ContextCompat.getColor(activity, R.color.white), android.graphics.PorterDuff.Mode.SRC_IN);
        }
        if (isRepeatEnabled) {
            bigRepeat.setColorFilter(ContextCompat.getColor(activity, R.color.main_red), android.graphics.PorterDuff.Mode.SRC_IN);
        } else {
            bigRepeat.setColorFilter(ContextCompat.getColor(activity, R.color.white), android.graphics.PorterDuff.Mode.SRC_IN);
        }

        audioLyrics = ConstantsNUtils.getLyrics(activity.getApplicationContext(), currentTrack.getTrack_id());
    }

    /**
     * Does not start playback itself. It fills in the track info and attaches every control
     * listener. It is called once for each created view.
     */
    private void playTrack() {
        updateTrackInfo();
        bigSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // When the user lets go, the new position is applied and then the loop is
                // restarted, so the next tick reads the position after the seek.
                mHandler.removeCallbacks(mUpdateTimeTask);
                int totalDuration = activity.getDuration();
                // Turns the thumb's 0 to 100 position into a playback time using the current total
                // duration. The tracking callback then seeks to that time.
                int currentPosition = ConstantsNUtils.progressToTimer(
                        seekBar.getProgress(), totalDuration);

                activity.seekTo(currentPosition);
                updateProgressBar();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Stopping the loop during a drag keeps the 100 ms ticks from pulling the thumb
                // back to the playing position.
                mHandler.removeCallbacks(mUpdateTimeTask);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });

        try {
            bigPlayButton.setOnClickListener(view -> {
                // One button toggles playback. When nothing is playing it restarts from the
                // dialog's cached index and queue, otherwise it pauses. The display is then
                // refreshed either way.
                if (!activity.isPlaying()) {
                    // Starts from the index and queue as updateTrackInfo last read them.
                    activity.start(audioIndex, currentlyPlayingTracks);
                } else {
                    activity.pause();
                }

                updateTrackInfo();
            });
            bigPrevTrack.setOnClickListener(view -> {
                // After prev or next, updateTrackInfo rereads the index that the activity stored
                // in cache, so the labels and art follow the new track.
                activity.playPrev();
                updateTrackInfo();
            });
            bigNextTrack.setOnClickListener(view -> {
                activity.playNext();
                updateTrackInfo();
            });

            bigFastForward.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int currentPosition = activity.getCurrentPosition();
                    int newPosition = currentPosition + ConstantsNUtils.seekForwardTime; // Fast forward by 5 seconds
                    // Clamps to the end. For a 180000 ms track at 178000 ms, any step that passes
                    // 180000 seeks to exactly 180000.
                    if (newPosition > activity.getDuration()) {
                        newPosition = activity.getDuration();
                    }
                    activity.seekTo(newPosition);
                }
            });

            bigRewindButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int currentPosition = activity.getCurrentPosition();
                    int newPosition = currentPosition - ConstantsNUtils.seekBackwardTime; // Rewind by 5 seconds
                    // Clamps at the start. At 3000 ms, a step larger than 3000 seeks to 0 rather
                    // than to a negative time.
                    if (newPosition < 0) {
                        newPosition = 0;
                    }
                    activity.seekTo(newPosition);
                }
            });

            bigShuffle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The activity flips the setting. updateTrackInfo then reads the cached flag
                    // back to recolour the icon.
                    activity.setShuffle();
                    updateTrackInfo();
                }
            });

            bigRepeat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Repeat also re-reads RepeatMode, so the icon can switch between repeat and
                    // repeat-one as well as change tint.
                    activity.setRepeat();
                    updateTrackInfo();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            if (e.getMessage() != null) {
                // Keeps at most the first 99 characters of the message. A 250-character message is
                // cut to 99, while a 40-character one stays whole.
                String logs = e.getMessage().substring(0, Math.min(99, e.getMessage().length()));

                CustomKeysAndValues keysAndValues = new CustomKeysAndValues.Builder()
                        .putString("class", "AudioPlayerDialog")
                        .putString("method", "playTrack")
                        .putString("logs", logs)
                        .build();

                FirebaseCrashlytics.getInstance().setCustomKeys(keysAndValues);
            }
        }
    }

    /**
     * Updates the time labels and the seek bar, then reposts itself on the handler.
     */
    private final Runnable mUpdateTimeTask = new Runnable() {
        // Repaints both time labels and the seek bar from the activity's current position and
        // duration.
        public void run() {
            int totalDuration = activity.getDuration();
            int currentDuration = activity.getCurrentPosition();

            bigTimeProgressStart.setText(ConstantsNUtils.milliSecondsToTimer(currentDuration));
            bigTimeProgressEnd.setText(ConstantsNUtils.milliSecondsToTimer(totalDuration));

            // The percentage fits the seek bar maximum of 100 set in updateTrackInfo.
            int progress = ConstantsNUtils.getProgressPercentage(currentDuration, totalDuration);

            bigSeekBar.setProgress(progress);

            // Run again after 100 milliseconds
            mHandler.postDelayed(this, 100);
        }
    };

    private void updateProgressBar() {
        // keep a single self-reposting update loop running
        mHandler.removeCallbacks(mUpdateTimeTask);
        // The first tick comes 100 ms after this call, not at once.
        mHandler.postDelayed(mUpdateTimeTask, 100);
    }

    /**
     * Builds the menu fresh on each open, so each label reflects the state at that moment:
     * favorite or not, downloaded, downloading, and whether lyrics exist.
     */
    private void showContextMenuPopup() {
        PopupMenu contextPopup = new PopupMenu(requireActivity(), bigContextMenu);
        contextPopup.getMenuInflater().inflate(R.menu.context_menu, contextPopup.getMenu());

        // Forcing icons to show in a PopupMenu is only available from API 29 (Q). Older devices
        // show the menu without icons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            contextPopup.setForceShowIcon(true);
        }
        MenuItem favoriteItem = contextPopup.getMenu().findItem(R.id.menuAddToFavorites);
        MenuItem downloadItem = contextPopup.getMenu().findItem(R.id.menuDownloadSong);
        MenuItem lyricsItem = contextPopup.getMenu().findItem(R.id.menuShowLyrics);

        if (ConstantsNUtils.isSongInFavorites(activity.getApplicationContext(), currentTrack)) {
            favoriteItem.setTitle(activity.getResources().getString(R.string.label_text_remove_from_favorites));
            favoriteItem.setIcon(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_favorite, activity.getApplicationContext().getTheme()));
        } else {
            favoriteItem.setTitle(activity.getResources().getString(R.string.label_text_add_to_favorites));
            favoriteItem.setIcon(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_favorite_border, activity.getApplicationContext().getTheme()));
        }

        // A file found for the track URL offers removal. Otherwise it offers download. While a
        // download runs, the entry reads downloading and is disabled.
        if (!isDownloading) {
            if (ConstantsNUtils.getSongFromStorageDir(currentTrack.getTrack_url(), activity.getApplicationContext()) != null) {
                downloadItem.setTitle(activity.getResources().getString(R.string.label_text_remove_download));
                downloadItem.setIcon(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_check_circle, activity.getApplicationContext().getTheme()));
            } else {
                downloadItem.setTitle(activity.getResources().getString(R.string.label_text_download));
                downloadItem.setIcon(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_download_for_offline, activity.getApplicationContext().getTheme()));
            }
        } else {
            downloadItem.setTitle(activity.getResources().getString(R.string.label_text_downloading));
            downloadItem.setIcon(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_download_for_offline, activity.getApplicationContext().getTheme()));
            downloadItem.setEnabled(false);
        }
        if (audioLyrics == null) {
            lyricsItem.setVisible(false);
        } else {
            lyricsItem.setVisible(true);
        }


        // Each handled item returns true, which consumes the click.
        contextPopup.setOnMenuItemClickListener(item -> {
            Bundle bundle;
            switch (item.getItemId()) {
                case R.id.menuAddToFavorites:
                    // Toggles membership, checked again at click time rather than reused from when
                    // the menu was built.
                    if (ConstantsNUtils.isSongInFavorites(activity.getApplicationContext(), currentTrack)) {
                        ConstantsNUtils.removeSongFromFavorites(activity.getApplicationContext(), currentTrack);
                    } else {
                        ConstantsNUtils.addSongToFavorites(activity.getApplicationContext(), currentTrack);
                    }
                    break;

                case R.id.menuDownloadSong:
                    if (!isDownloading) {
                        if (ConstantsNUtils.getSongFromStorageDir(currentTrack.getTrack_url(), activity.getApplicationContext()) != null) {
                            // The stored file name is the last path segment of the track URL, so
                            // ".../albums/song.mp3" deletes "song.mp3".
                            ConstantsNUtils.deleteSongFile(currentTrack.getTrack_url().substring(currentTrack.getTrack_url().lastIndexOf('/') + 1), activity.getApplicationContext());
                        } else {
                            if (ConstantsNUtils.isConnectionAvailable(activity.getApplicationContext())) {
                                // The receiver is built on a Handler on the current thread and
                                // points at this dialog, so results arrive in onReceiveResult.
                                // Only a connected device starts the download, otherwise a toast
                                // explains why not.
                                ServiceResultReceiver mServiceResultReceiver = new ServiceResultReceiver(new Handler());
                                mServiceResultReceiver.setReceiver(this);

                                FileDownloaderService.enqueueWork(activity, mServiceResultReceiver, Uri.parse(currentTrack.getTrack_url()));
                            } else {
                                ConstantsNUtils.showCustomToastMessage(activity, activity.getString(R.string.message_no_internet_download));
                            }
                        }
                    }
                    break;

                case R.id.menuAddToPlaylist:
                    FragmentManager fm = activity.getSupportFragmentManager();
                    AddToPlaylistDialog addToPlaylistDialog = AddToPlaylistDialog.newInstance(currentTrack);
                    addToPlaylistDialog.show(fm.beginTransaction(), "dialog");
                    break;
                case R.id.menuShowQueue:
                    // Closes the dialog before replacing the main content. The RETURN value
                    // AUDIO_PLAYER tells the track list where it was opened from.
                    dismiss();

                    bundle = new Bundle();
                    // The queue is handed over as a parcelable list under the key
                    // BhaavSamadhiTracks, with TYPE set to PLAYLIST.
                    bundle.putParcelableArrayList("BhaavSamadhiTracks", currentlyPlayingTracks);
                    bundle.putString("RETURN", "AUDIO_PLAYER");
                    bundle.putString("TYPE", "PLAYLIST");

                    TracksListFragment tracksListFragment = new TracksListFragment();
                    tracksListFragment.setArguments(bundle);
                    FragmentTransaction fragmentTransaction = getParentFragmentManager().beginTransaction();
                    fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, 0, 0, R.anim.slide_out_right);
                    fragmentTransaction.replace(R.id.nav_host_fragment, tracksListFragment);
                    fragmentTransaction.commit();
                    break;
                case R.id.menuShowLyrics:
                    // The lyrics dialog opens a new player when it closes, so this one closes
                    // first, as for the queue.
                    dismiss();
                    FragmentManager fragmentManager = activity.getSupportFragmentManager();
                    ShowLyricsDialog showLyricsDialog = ShowLyricsDialog.newInstance(audioLyrics, "AUDIO_PLAYER", currentTrack.getTrack_name());
                    showLyricsDialog.show(fragmentManager.beginTransaction(), "dialog");
                    break;
                case R.id.menuShareSong:
                    // Builds a share link for the current track through the helper and hands it to
                    // the activity.
                    ConstantsNUtils.createAndShareDynamicLink(activity, currentTrack);
                    break;
            }
            return true;
        });
        contextPopup.show();
    }

    /*************************** Broadcast Receiver **************************/
    private final BroadcastReceiver playerNotificationsBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A BUFFER extra is applied whatever the action is, so any of the three broadcasts can
            // carry a buffer level.
            if (intent.hasExtra("BUFFER")) {
                bufferingPercent = intent.getIntExtra("BUFFER", 0);

                bigSeekBar.setSecondaryProgress(bufferingPercent);
            }
            if (action != null) {
                // Started and paused both end the loading state. Loading only turns it on. Actions
                // are compared without regard to case.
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

            // Every received broadcast redraws the whole screen, so the loading spinner and the
            // play or pause icon update at once.
            updateTrackInfo();
        }
    };

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        // FILE_NAME is read before the switch. Only the failure branch uses it, to delete the
        // partly written file.
        String fileName = resultData.getString("FILE_NAME");
        switch (resultCode) {
            // A start and a progress report both mark a download as running.
            case FileDownloaderService.DOWNLOAD_STARTED:
                isDownloading = true;
                break;
            case FileDownloaderService.DOWNLOAD_PROGRESS:
                isDownloading = true;
                break;
            // A cancel clears the flag and shows a toast, so the next menu open offers download
            // again.
            case FileDownloaderService.DOWNLOAD_CANCELLED:
                isDownloading = false;
                ConstantsNUtils.showCustomToastMessage(activity, activity.getString(R.string.message_download_cancelled));
                break;
            case FileDownloaderService.DOWNLOAD_FAILED:
                ConstantsNUtils.deleteSongFile(fileName, activity.getApplicationContext());
                isDownloading = false;
                ConstantsNUtils.showCustomToastMessage(activity, activity.getString(R.string.message_download_failed));
                break;
            // Any other code, such as a finished download, clears the flag without a message. The
            // menu then reads the saved file on its next open.
            default:
                isDownloading = false;
                break;
        }
    }
}

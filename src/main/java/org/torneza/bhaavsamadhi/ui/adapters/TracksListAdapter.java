/*
 * Binds a list of audio tracks into rows that show the name, album, art, a favorite toggle,
 * download state and a menu button, and turns taps into calls on the storage helpers in
 * ConstantsNUtils and on MainActivity. Download state arrives from FileDownloaderService through a
 * ServiceResultReceiver into onReceiveResult. That method keeps an in-memory list of in-flight
 * downloads, which onBindViewHolder reads to choose the download button's icon. dataSet is the
 * list on screen, and allTracks is the full catalogue parsed from cached JSON at construction.
 * whoIsCalling decides which screens rebuild dataSet after queue or storage changes.
 */
package org.torneza.bhaavsamadhi.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.downloader.PRDownloader;
import com.google.gson.Gson;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.torneza.bhaavsamadhi.MainActivity;
import org.torneza.bhaavsamadhi.R;
import org.torneza.bhaavsamadhi.models.BhaavSamadhiAlbum;
import org.torneza.bhaavsamadhi.models.BhaavSamadhiAudioTrack;
import org.torneza.bhaavsamadhi.models.BhaavSamadhiAudioLyrics;
import org.torneza.bhaavsamadhi.models.DownloadingFile;
import org.torneza.bhaavsamadhi.services.FileDownloaderService;
import org.torneza.bhaavsamadhi.services.ServiceResultReceiver;
import org.torneza.bhaavsamadhi.ui.dialogs.AddToPlaylistDialog;
import org.torneza.bhaavsamadhi.ui.dialogs.ShowAlbumDialog;
import org.torneza.bhaavsamadhi.ui.dialogs.ShowLyricsDialog;
import org.torneza.bhaavsamadhi.utils.ConstantsNUtils;

/**
 * Also acts as the result receiver for every download it starts, so one adapter instance collects
 * progress for all rows it shows.
 */
public class TracksListAdapter extends RecyclerView.Adapter<TracksListAdapter.MyViewHolder> implements ServiceResultReceiver.Receiver {

    private final FragmentActivity activity;
    /**
     * Compared case-insensitively with "AUDIO_PLAYER" and "DownloadedSongs". The two-argument
     * constructor leaves it null, which matches neither, so that adapter never replaces dataSet
     * itself.
     */
    private String whoIsCalling;
    /**
     * Rows on screen. It is replaced wholesale when the queue or the downloaded-songs screen
     * changes, so click handlers read it at tap time rather than holding a copy.
     */
    private ArrayList<BhaavSamadhiAudioTrack> dataSet;
    /**
     * Full track catalogue from SharedPreferences. It is left unset when no cached JSON exists,
     * and it is only read by the downloaded-songs rebuild and the album dialog.
     */
    private ArrayList<BhaavSamadhiAudioTrack> allTracks;
    /**
     * One entry per download that has reported a start, keyed by file name (the track URL after
     * its last '/'). Entries leave on a failed, cancelled or any other unhandled result code.
     */
    private ArrayList<DownloadingFile> downloadingFiles = new ArrayList<>();

    /**
     * Caches each row's child views once, so binding does no repeated findViewById lookups.
     * setTag(this) lets code recover the holder from the item view.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {

        TextView trackListTrackName, trackListAlbumName;
        RoundedImageView trackListAlbumArt;
        Button trackListFavButton, trackListContextMenu, trackListDownloadButton;
        ConstraintLayout trackListClickableContainer;
        ProgressBar trackListDownloadProgress;

        public MyViewHolder(View itemView) {
            super(itemView);
            this.trackListTrackName = itemView.findViewById(R.id.trackListTrackName);
            this.trackListAlbumName = itemView.findViewById(R.id.trackListAlbumName);
            this.trackListAlbumArt = itemView.findViewById(R.id.trackListAlbumArt);
            this.trackListFavButton = itemView.findViewById(R.id.trackListFavButton);
            this.trackListContextMenu = itemView.findViewById(R.id.trackListContextMenu);
            this.trackListDownloadButton = itemView.findViewById(R.id.trackListDownloadButton);
            this.trackListClickableContainer = itemView.findViewById(R.id.trackListClickableContainer);
            this.trackListDownloadProgress = itemView.findViewById(R.id.trackListDownloadProgress);
            itemView.setTag(this);
        }
    }

    /**
     * Used where the list needs no refresh on queue or storage changes, since whoIsCalling stays
     * null. Both constructors load allTracks immediately from the shared preferences cache.
     */
    public TracksListAdapter(ArrayList<BhaavSamadhiAudioTrack> data, FragmentActivity context) {
        this.dataSet = data;
        this.activity = context;
        fetchAllTracksFromCache();
    }
    /**
     * whoIsCalling selects refresh behaviour: "AUDIO_PLAYER" reloads the queue after add or
     * remove, and "DownloadedSongs" rebuilds the list after a file is deleted.
     */
    public TracksListAdapter(ArrayList<BhaavSamadhiAudioTrack> data, FragmentActivity context, String whoIsCalling) {
        this.dataSet = data;
        this.activity = context;
        this.whoIsCalling = whoIsCalling;
        fetchAllTracksFromCache();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to its parent itself. The parent
        // is passed only so the row's layout params resolve.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_tracks_listitem, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int listPosition) {

        holder.trackListAlbumName.setText(dataSet.get(listPosition).getAlbum_name());
        holder.trackListTrackName.setText(dataSet.get(listPosition).getTrack_name());

        // Glide shows the rotating placeholder while loading and the sun logo if the art URL
        // fails. Loads are tied to the activity's lifecycle.
        Glide.with(this.activity).load(dataSet.get(listPosition).getAlbum_art_url()).fitCenter().placeholder(R.drawable.rotate_animation).error(R.drawable.sun_logo).into(holder.trackListAlbumArt);

        // Tapping the row plays the track within its album, built from the rows currently in
        // dataSet.
        holder.trackListClickableContainer.setOnClickListener(view -> addAlbumAndPlayTrack(dataSet.get(listPosition)));

        // Favorite state is read from storage on each bind: a red filled heart removes the song, a
        // blue outline adds it. notifyDataSetChanged then rebinds every row so the icon and
        // listener flip together.
        if (ConstantsNUtils.isSongInFavorites(activity.getApplicationContext(), dataSet.get(listPosition))) {
            holder.trackListFavButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_favorite, 0, 0, 0);
            TextViewCompat.setCompoundDrawableTintList(holder.trackListFavButton, ColorStateList.valueOf(activity.getResources().getColor(R.color.main_red, activity.getApplicationContext().getTheme())));
            holder.trackListFavButton.setOnClickListener(view -> {
                ConstantsNUtils.removeSongFromFavorites(activity.getApplicationContext(), dataSet.get(listPosition));
                notifyDataSetChanged();
            });
        } else {
            holder.trackListFavButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_favorite_border, 0, 0, 0);
            TextViewCompat.setCompoundDrawableTintList(holder.trackListFavButton, ColorStateList.valueOf(activity.getResources().getColor(R.color.main_blue, activity.getApplicationContext().getTheme())));
            holder.trackListFavButton.setOnClickListener(view -> {
                ConstantsNUtils.addSongToFavorites(activity.getApplicationContext(), dataSet.get(listPosition));
                notifyDataSetChanged();
            });
        }

        // Three download states are tried in order: a file on disk wins, then an in-flight
        // download, else the download button. A track whose file already exists shows the check
        // mark even if an entry for it is still in downloadingFiles.
        if (ConstantsNUtils.getSongFromStorageDir(dataSet.get(listPosition).getTrack_url(), activity.getApplicationContext()) != null) {
            holder.trackListDownloadButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_circle, 0, 0, 0);
            TextViewCompat.setCompoundDrawableTintList(holder.trackListDownloadButton, ColorStateList.valueOf(activity.getResources().getColor(R.color.main_blue, activity.getApplicationContext().getTheme())));
            holder.trackListDownloadButton.setOnClickListener(null);
            holder.trackListDownloadProgress.setVisibility(View.GONE);
        } else if (getDownloadingSong(dataSet.get(listPosition)) != null) {
            // Looked up a second time so the lambda below can capture a local reference.
            DownloadingFile downloadingSong = getDownloadingSong(dataSet.get(listPosition));
            holder.trackListDownloadButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_cancel, 0, 0, 0);
            TextViewCompat.setCompoundDrawableTintList(holder.trackListDownloadButton, ColorStateList.valueOf(activity.getResources().getColor(R.color.main_red, activity.getApplicationContext().getTheme())));
            // Cancels through PRDownloader using the id recorded when the start result arrived.
            // The red cancel icon stays until a result removes the entry and rebinds.
            holder.trackListDownloadButton.setOnClickListener(view -> PRDownloader.cancel(downloadingSong.getDownloadID()));
            // Progress is a 0–100 percentage taken from the latest progress result stored on the
            // entry.
            holder.trackListDownloadProgress.setMax(100);
            holder.trackListDownloadProgress.setIndeterminate(false);
            holder.trackListDownloadProgress.setVisibility(View.VISIBLE);
            holder.trackListDownloadProgress.setProgress(downloadingSong.getCurrentProgress());
        } else {
            holder.trackListDownloadButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_download_for_offline, 0, 0, 0);
            TextViewCompat.setCompoundDrawableTintList(holder.trackListDownloadButton, ColorStateList.valueOf(activity.getResources().getColor(R.color.main_blue, activity.getApplicationContext().getTheme())));
            holder.trackListDownloadButton.setOnClickListener(view -> downloadSong(dataSet.get(listPosition)));
            holder.trackListDownloadProgress.setVisibility(View.GONE);
        }

        holder.trackListContextMenu.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_more_vert, 0, 0, 0);
        // The click listener is attached through post, so it is set on a later pass of the UI
        // thread's message queue rather than during binding.
        holder.trackListContextMenu.post(() -> holder.trackListContextMenu.setOnClickListener(view -> showContextMenuPopup(activity, listPosition)));

    }

    /**
     * Collects the dataSet rows whose album name matches case-insensitively and sorts them by
     * track_order ascending. It then passes the tapped track's index in that sorted list to
     * MainActivity. Example: album rows with orders 3, 1, 2, tapping order 2, become [1, 2, 3] and
     * index 1 is played. Only rows in dataSet are included, not the whole catalogue.
     */
    private void addAlbumAndPlayTrack(BhaavSamadhiAudioTrack audio) {
        ArrayList<BhaavSamadhiAudioTrack> album = new ArrayList<>();
        for(BhaavSamadhiAudioTrack a : dataSet) {
            if(a.getAlbum_name().equalsIgnoreCase(audio.getAlbum_name())) {
                album.add(a);
            }
        }
        album.sort((o1, o2) -> o1.getTrack_order() - o2.getTrack_order());
        int trackIndex = album.indexOf(audio);
        ((MainActivity) Objects.requireNonNull(activity)).playAudio(trackIndex, album);
    }

    /**
     * Removes any fragment tagged "dialog" in the same transaction before showing the new one.
     * This keeps a single dialog under that tag, and show commits the transaction.
     */
    private void addToPlaylist(BhaavSamadhiAudioTrack track) {
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        Fragment prev = activity.getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        AddToPlaylistDialog.newInstance(track).show(ft, "dialog");
    }

    /**
     * The song is added to the stored queue. Only the audio-player screen swaps dataSet for the
     * updated queue, while other screens just rebind.
     */
    private void addToCurrentlyPlaying(BhaavSamadhiAudioTrack track) {
        ConstantsNUtils.addSongToCurrentlyPlaying(activity.getApplicationContext(), track);
        if("AUDIO_PLAYER".equalsIgnoreCase(whoIsCalling)) {
            dataSet = ConstantsNUtils.getCurrentlyPlaying(activity.getApplicationContext());
        }
        notifyDataSetChanged();
    }

    private void removeFromCurrentlyPlaying(BhaavSamadhiAudioTrack track) {
        // As in removeSongFromStorage, the track at the cached index stays while the small player
        // holds it, so the queue it reads is never left without it.
        ArrayList<BhaavSamadhiAudioTrack> currentlyPlaying = ConstantsNUtils.getCurrentlyPlaying(activity.getApplicationContext());
        // The guard refuses removal only when the player frame holds a fragment, the cached index
        // is inside the queue and the track at that index has the same id. If any of these fails,
        // removal goes ahead.
        int index = ConstantsNUtils.getIntFromCache(activity.getApplicationContext(), "AudioIndex");
        if (activity.getSupportFragmentManager().findFragmentById(R.id.audioPlayerFrame) != null && index >= 0
                && index < currentlyPlaying.size() && currentlyPlaying.get(index).get_id().equalsIgnoreCase(track.get_id())) {
            ConstantsNUtils.showCustomToastMessage(activity, activity.getString(R.string.message_cannot_delete));
            return;
        }
        ConstantsNUtils.removeSongFromCurrentlyPlaying(activity.getApplicationContext(), track);
        // As in addToCurrentlyPlaying, only the audio-player list shows the queue itself.
        if("AUDIO_PLAYER".equalsIgnoreCase(whoIsCalling)) {
            dataSet = ConstantsNUtils.getCurrentlyPlaying(activity.getApplicationContext());
        }
        notifyDataSetChanged();
    }

    /**
     * Each download gets a new receiver. Its Handler is built on the calling thread, the UI thread
     * for these clicks, so results run there and can touch views. With no connection, only a toast
     * is shown and nothing is queued.
     */
    private void downloadSong(BhaavSamadhiAudioTrack track) {
        if(ConstantsNUtils.isConnectionAvailable(activity.getApplicationContext())) {
            ServiceResultReceiver resultReceiver = new ServiceResultReceiver(new Handler());
            resultReceiver.setReceiver(TracksListAdapter.this);
            FileDownloaderService.enqueueWork(activity, resultReceiver, Uri.parse(track.getTrack_url()));
        } else {
            ConstantsNUtils.showCustomToastMessage(activity, activity.getString(R.string.message_no_internet_download));
        }
    }

    /**
     * Works out which queue entry is current, then refuses to delete that song's file. Any other
     * track has its file deleted, and on the downloaded-songs screen the list is rebuilt.
     */
    private void removeSongFromStorage(BhaavSamadhiAudioTrack track) {
        ArrayList<BhaavSamadhiAudioTrack> currentlyPlaying = ConstantsNUtils.getCurrentlyPlaying(activity.getApplicationContext());
        BhaavSamadhiAudioTrack currentSong = null;
        if(currentlyPlaying != null && !currentlyPlaying.isEmpty()) {
            int index = ConstantsNUtils.getIntFromCache(activity.getApplicationContext(), "AudioIndex");
            // An index at or past the end falls back to position 0. Example: a queue of 3 with a
            // cached index of 5 checks the first track.
            int positionToFetch = index >= currentlyPlaying.size() ? 0 : index;
            currentSong = currentlyPlaying.get(positionToFetch);
        }
        if(currentSong != null && currentSong.get_id().equalsIgnoreCase(track.get_id())) {
            ConstantsNUtils.showCustomToastMessage(activity, activity.getString(R.string.message_cannot_delete));
        } else {
            // The file name is everything after the last '/' of the track URL; with no '/',
            // lastIndexOf gives -1 and the whole URL is used. The same rule is used wherever files
            // are matched.
            String fileName = track.getTrack_url().substring(track.getTrack_url().lastIndexOf('/') + 1);
            ConstantsNUtils.deleteSongFile(fileName, activity.getApplicationContext());
            // The downloaded-songs screen rebuilds dataSet from allTracks, keeping tracks whose
            // file name is still in storage. The result follows catalogue order, not the previous
            // row order.
            if("DownloadedSongs".equalsIgnoreCase(whoIsCalling)) {
                ArrayList<String> downloadedSongs = ConstantsNUtils.getAllSongsFromStorageDir(activity.getApplicationContext());
                dataSet = new ArrayList<>();
                for(BhaavSamadhiAudioTrack t : allTracks) {
                    String trackFileName = t.getTrack_url().substring(t.getTrack_url().lastIndexOf('/') + 1);
                    if(downloadedSongs.contains(trackFileName)) {
                        dataSet.add(t);
                    }
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Matches the track's file name case-insensitively against in-flight downloads. The loop does
     * not stop early, so the last matching entry is returned, or null when none matches.
     */
    private DownloadingFile getDownloadingSong(BhaavSamadhiAudioTrack track) {
        String fileName = track.getTrack_url().substring(track.getTrack_url().lastIndexOf('/') + 1);
        DownloadingFile dfFound = null;
        for(DownloadingFile df : downloadingFiles) {
            if(df.getFileName().equalsIgnoreCase(fileName)) {
                dfFound = df;
            }
        }
        return dfFound;
    }

    /**
     * Same lookup as above, starting from a file name as reported in a download result.
     */
    private DownloadingFile getDownloadingSong(String fileName) {
        DownloadingFile dfFound = null;
        for(DownloadingFile df : downloadingFiles) {
            if(df.getFileName().equalsIgnoreCase(fileName)) {
                dfFound = df;
            }
        }
        return dfFound;
    }

    @Override
    public int getItemCount() {
        return dataSet.size();
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        // On failure the partial file is deleted and the entry dropped. A start adds an entry with
        // the download id. Any other code drops the entry and rebinds everything, so a finished
        // file shows the check icon.
        String fileName = resultData.getString("FILE_NAME");
        // Bundle.getInt returns 0 for a missing key, so results that omit an id or progress read
        // as 0.
        int downloadID = resultData.getInt("DOWNLOAD_ID");
        int percentage = resultData.getInt("PROGRESS");
        // This is null until a start result has added the entry. The start branch does not use it.
        DownloadingFile downloadingSong = getDownloadingSong(fileName);
        switch (resultCode) {
            case FileDownloaderService.DOWNLOAD_FAILED:
                ConstantsNUtils.deleteSongFile(fileName, activity.getApplicationContext());
                removeFileFromDownloadList(downloadingSong);
                ConstantsNUtils.showCustomToastMessage(activity, activity.getString(R.string.message_download_failed));
                notifyDataSetChanged();
                break;
            case FileDownloaderService.DOWNLOAD_STARTED:
                changeDownloadIcon(fileName, downloadID, percentage);
                break;
            case FileDownloaderService.DOWNLOAD_CANCELLED:
                removeFileFromDownloadList(downloadingSong);
                ConstantsNUtils.showCustomToastMessage(activity, activity.getString(R.string.message_download_cancelled));
                notifyDataSetChanged();
                break;
            case FileDownloaderService.DOWNLOAD_PROGRESS:
                // Progress updates redraw only the affected row, not the whole list.
                changeProgressIcon(downloadingSong, percentage);
                break;
            default:
                removeFileFromDownloadList(downloadingSong);
                notifyDataSetChanged();
                break;
        }
    }

    /**
     * Records the download id and initial percentage, plus the row position at start time, which
     * is -1 if the file is not in dataSet. A full rebind then switches that row to the cancel icon
     * and progress bar.
     */
    private void changeDownloadIcon(String fileName, int downloadID, int percentage) {
        DownloadingFile df = new DownloadingFile(fileName, downloadID, percentage,
                getPositionOfItem(fileName));
        downloadingFiles.add(df);
        notifyDataSetChanged();
    }

    /**
     * Scans every entry, keeping the index of the last one whose name matches case-insensitively,
     * then removes by that index. Removal by index avoids changing the list while iterating it.
     */
    private void removeFileFromDownloadList(DownloadingFile downloadingSong) {
        int index = 0;
        for (DownloadingFile df : downloadingFiles) {
            if (df.getFileName().equalsIgnoreCase(downloadingSong.getFileName())) {
                index = downloadingFiles.indexOf(df);
            }
        }
        downloadingFiles.remove(index);
    }

    /**
     * Returns the last row whose URL file name matches case-insensitively, or -1 when no row
     * matches. Positions shift whenever dataSet is replaced, so this is recomputed on each call.
     */
    private int getPositionOfItem(String fileName) {
        int pos = -1;
        for (int i = 0; i <dataSet.size(); i++) {
            String trackFileName = dataSet.get(i).getTrack_url().substring(dataSet.get(i).getTrack_url().lastIndexOf('/') + 1);
            if (fileName.equalsIgnoreCase(trackFileName)) {
                pos = i;
            }
        }
        return pos;
    }

    /**
     * Updates the first entry with a matching name and stops, then asks RecyclerView to rebind
     * just that row so its bar shows the new percentage.
     */
    private void changeProgressIcon(DownloadingFile file, int percentage) {
        for(DownloadingFile df : downloadingFiles) {
            if (df.getFileName().equalsIgnoreCase(file.getFileName())) {
                df.setCurrentProgress(percentage);
                break;
            }
        }
        notifyItemChanged(getPositionOfItem(file.getFileName()));
    }

    /**
     * The activity parameter shadows the field, and the dialog and Glide calls below use
     * this.activity explicitly. The popup fills the screen and is centred over the activity.
     */
    private void showContextMenuPopup(Activity activity, int listPosition) {
        // inflate the layout of the popup window
        ConstraintLayout popupContainer = activity.findViewById(R.id.llStatusChangePopup);
        LayoutInflater layoutInflater = (LayoutInflater)
                activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View inflatedView = layoutInflater.inflate(R.layout.dialog_contextual_menu, popupContainer);
        // create the popup window
        int width = LinearLayout.LayoutParams.MATCH_PARENT;
        int height = LinearLayout.LayoutParams.MATCH_PARENT;
        boolean focusable = true; // lets taps outside the popup also dismiss it
        final PopupWindow popupWindow = new PopupWindow(inflatedView, width, height, focusable);

        TextView cmTrackName = inflatedView.findViewById(R.id.cmTrackName);
        cmTrackName.setText(dataSet.get(listPosition).getTrack_name());

        Button cmCloseButton = inflatedView.findViewById(R.id.cmCloseButton);
        RoundedImageView cmAlbumArt = inflatedView.findViewById(R.id.cmAlbumArt);

        Glide.with(this.activity).load(dataSet.get(listPosition).getAlbum_art_url()).centerCrop().placeholder(R.drawable.rotate_animation).error(R.drawable.sun_logo).into(cmAlbumArt);
        cmCloseButton.setOnClickListener(view -> popupWindow.dismiss());

        // Gives the popup its rounded menu background.
        popupWindow.setBackgroundDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.context_menu_dialogs_background, activity.getApplicationContext().getTheme()));

        RelativeLayout cmAddToPlaylist = inflatedView.findViewById(R.id.cmAddToPlaylist);
        cmAddToPlaylist.setOnClickListener(view -> {
            addToPlaylist(dataSet.get(listPosition));
            popupWindow.dismiss();
        });

        RelativeLayout cmAddToCurrentlyPlaying = inflatedView.findViewById(R.id.cmAddToCurrentlyPlaying);
        TextView cmAddToCurrentlyPlayingLabel = inflatedView.findViewById(R.id.cmAddToCurrentlyPlayingLabel);
        ImageView cmAddToCurrentlyPlayingIcon = inflatedView.findViewById(R.id.cmAddToCurrentlyPlayingIcon);

        // The queue item is a toggle: when the song is already queued, it shows the remove label
        // and icon and removes on tap; otherwise a tap adds it.
        if(ConstantsNUtils.isSongInCurrentlyPlaying(activity.getApplicationContext(), dataSet.get(listPosition))) {
            cmAddToCurrentlyPlayingLabel.setText(activity.getResources().getText(R.string.label_text_remove_from_current));
            cmAddToCurrentlyPlayingIcon.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_current_list_remove, activity.getApplicationContext().getTheme()));
            cmAddToCurrentlyPlaying.setOnClickListener(view -> {
                removeFromCurrentlyPlaying(dataSet.get(listPosition));
                popupWindow.dismiss();
            });
        } else {
            cmAddToCurrentlyPlaying.setOnClickListener(view -> {
                cmAddToCurrentlyPlayingLabel.setText(activity.getResources().getText(R.string.label_text_add_to_current));
                cmAddToCurrentlyPlayingIcon.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_current_list_add, activity.getApplicationContext().getTheme()));
                addToCurrentlyPlaying(dataSet.get(listPosition));
                popupWindow.dismiss();
            });
        }

        RelativeLayout cmDownloadSong = inflatedView.findViewById(R.id.cmDownloadSong);
        TextView cmDownloadSongLabel = inflatedView.findViewById(R.id.cmDownloadSongLabel);
        ImageView cmDownloadSongIcon = inflatedView.findViewById(R.id.cmDownloadSongIcon);

        // The download item is a toggle as well: an existing file offers removal, with the
        // currently playing song protected in removeSongFromStorage; otherwise a tap starts a
        // download.
        if(ConstantsNUtils.getSongFromStorageDir(dataSet.get(listPosition).getTrack_url(), activity.getApplicationContext()) != null) {
            cmDownloadSongLabel.setText(activity.getResources().getText(R.string.label_text_remove_download));
            cmDownloadSongIcon.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_remove_circle, activity.getApplicationContext().getTheme()));
            cmDownloadSong.setOnClickListener(view -> {
                removeSongFromStorage(dataSet.get(listPosition));
                popupWindow.dismiss();
            });
        } else {
            cmDownloadSong.setOnClickListener(view -> {
                cmDownloadSongLabel.setText(activity.getResources().getText(R.string.label_text_download));
                cmDownloadSongIcon.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_download_for_offline, activity.getApplicationContext().getTheme()));
                downloadSong(dataSet.get(listPosition));
                popupWindow.dismiss();
            });
        }

        RelativeLayout cmShowLyrics = inflatedView.findViewById(R.id.cmShowLyrics);

        // Lyrics are looked up by track_id. The item is hidden when none exist, and the tap
        // handler fetches them again rather than reusing this value.
        BhaavSamadhiAudioLyrics lyrics = ConstantsNUtils.getLyrics(activity.getApplicationContext(), dataSet.get(listPosition).getTrack_id());

        if(lyrics == null) {
            cmShowLyrics.setVisibility(View.GONE);
        } else {
            cmShowLyrics.setVisibility(View.VISIBLE);
            cmShowLyrics.setOnClickListener(view -> {
                FragmentTransaction ft = this.activity.getSupportFragmentManager().beginTransaction();
                Fragment prev = this.activity.getSupportFragmentManager().findFragmentByTag("dialog");
                if (prev != null) {
                    ft.remove(prev);
                }
                // Uses the same replace-then-show pattern under the "dialog" tag as addToPlaylist,
                // so only one dialog is open at a time.
                ShowLyricsDialog.newInstance(ConstantsNUtils.getLyrics(this.activity.getApplicationContext(), dataSet.get(listPosition).getTrack_id()), dataSet.get(listPosition).getTrack_name()).show(ft, "dialog");
                popupWindow.dismiss();
            });
        }

        RelativeLayout cmShare = inflatedView.findViewById(R.id.cmShare);
        cmShare.setOnClickListener(view -> {
            // Hands the tapped track to the shared helper that builds and shares a link, then
            // closes the menu.
            ConstantsNUtils.createAndShareDynamicLink(this.activity, dataSet.get(listPosition));
            popupWindow.dismiss();
        });

        RelativeLayout cmShowAlbum = inflatedView.findViewById(R.id.cmShowAlbum);
        cmShowAlbum.setOnClickListener(view -> {
            showAlbumOfTheSong(dataSet.get(listPosition));
            popupWindow.dismiss();
        });

        //display the popup window
        popupWindow.showAtLocation(inflatedView, Gravity.CENTER, 0, 0);
    }

    /**
     * Reads the catalogue as a JSON array under "BhaavSamadhiAudioTracks" in the
     * "BhaavSamadhiAppData" preferences. Gson returns null for a null string, so a missing key
     * leaves allTracks unset. Arrays.asList is fixed-size, so the result is copied into a growable
     * ArrayList.
     */
    private void fetchAllTracksFromCache() {
        SharedPreferences sharedPref = activity.getSharedPreferences("BhaavSamadhiAppData", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = sharedPref.getString("BhaavSamadhiAudioTracks", null);
        BhaavSamadhiAudioTrack[] audios = gson.fromJson(json, BhaavSamadhiAudioTrack[].class);
        if (audios != null) {
            List<BhaavSamadhiAudioTrack> list = Arrays.asList(audios);
            allTracks = new ArrayList<>(list);
        }
    }

    /**
     * Builds an album from the tapped track's album name, type, order and art. It then adds every
     * catalogue track with the same name, case-insensitively, in catalogue order without sorting.
     * The dialog replaces any other "dialog" fragment.
     */
    private void showAlbumOfTheSong(BhaavSamadhiAudioTrack track) {
        BhaavSamadhiAlbum album = new BhaavSamadhiAlbum(track.getAlbum_name(), track.getAlbum_type());
        album.setAlbumOrder(track.getAlbum_order());
        album.setAlbumArtUrl(track.getAlbum_art_url());
        album.setAudioTracks(new ArrayList<>());
        for(BhaavSamadhiAudioTrack t : allTracks) {
            if(t.getAlbum_name().equalsIgnoreCase(album.getAlbumName())) {
                album.getAudioTracks().add(t);
            }
        }
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        Fragment prev = activity.getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ShowAlbumDialog.newInstance(album).show(ft, "dialog");
    }

}

/*
 * Shows the tracks whose audio files are present in the app's storage directory, and opens a
 * settings dialog from a button. onCreateView binds the views, opens the "BhaavSamadhiAppData"
 * preferences and then calls fetchDownloadedSongs, which needs mPrefs to be set first. That method
 * reads file names from the storage directory, keeps each cached track whose URL ends in one of
 * those names, and gives the matches to a list adapter. When no files are found, the empty label
 * is shown in place of the list.
 */
package org.torneza.bhaavsamadhi.ui.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.torneza.bhaavsamadhi.R;
import org.torneza.bhaavsamadhi.models.BhaavSamadhiAudioTrack;
import org.torneza.bhaavsamadhi.ui.adapters.TracksListAdapter;
import org.torneza.bhaavsamadhi.ui.dialogs.SettingsDialog;
import org.torneza.bhaavsamadhi.utils.ConstantsNUtils;

public class DownloadsFragment extends Fragment {

    private RecyclerView downloadedSongsView;
    private TextView downloadedSongsEmptyLabel;
    /**
     * Assigned in onCreateView just before fetchDownloadedSongs reads it, so that method must not
     * run earlier.
     */
    private SharedPreferences mPrefs;
    private final Gson gson = new Gson();

    public DownloadsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_downloads, container, false);
        downloadedSongsView = view.findViewById(R.id.downloadedSongsView);
        downloadedSongsEmptyLabel = view.findViewById(R.id.downloadedSongsEmptyLabel);
        ImageView settingButton = view.findViewById(R.id.settingButton);

        // Must come before fetchDownloadedSongs on the next line, which reads the cached track
        // JSON through mPrefs.
        mPrefs = requireActivity().getSharedPreferences("BhaavSamadhiAppData", Context.MODE_PRIVATE);
        fetchDownloadedSongs();

        // Create an instance of the dialog fragment and show it
        settingButton.setOnClickListener(v -> {
            // DialogFragment.show() will take care of adding the fragment
            // in a transaction. We also want to remove any currently showing
            // dialog, so make our own transaction and take care of that here.
            FragmentTransaction ft = getParentFragmentManager().beginTransaction();
            // Removing a dialog already shown under the same tag, in the same transaction that
            // shows the new one, leaves only one settings dialog on screen.
            Fragment prev = getParentFragmentManager().findFragmentByTag("settings_dialog");
            if (prev != null) {
                ft.remove(prev);
            }

            DialogFragment newFragment = SettingsDialog.newInstance();
            newFragment.show(ft, "settings_dialog");
        });
        return view;
    }


    private void fetchDownloadedSongs() {
        ArrayList<String> downloadedSongs = ConstantsNUtils.getAllSongsFromStorageDir(requireContext());
        // If files exist but no track JSON is cached, the list is made visible and the label
        // hidden, yet no adapter is set.
        if (!downloadedSongs.isEmpty()) {
            // show the list and hide the label
            downloadedSongsView.setVisibility(View.VISIBLE);
            downloadedSongsEmptyLabel.setVisibility(View.GONE);

            ArrayList<BhaavSamadhiAudioTrack> bhaavSamadhiAudioTracks = new ArrayList<>();

            // de-serialize data from data store
            String jsonTrackData = mPrefs.getString("BhaavSamadhiAudioTracks", null);
            // Gson returns null for a null string, so an empty cache gives tracks == null and
            // skips the adapter setup.
            BhaavSamadhiAudioTrack[] tracks = gson.fromJson(jsonTrackData, BhaavSamadhiAudioTrack[].class);
            if (tracks != null) {
                List<BhaavSamadhiAudioTrack> trackList = Arrays.asList(tracks);
                ArrayList<BhaavSamadhiAudioTrack> allTracks = new ArrayList<>(trackList);
                for (BhaavSamadhiAudioTrack trackData : allTracks) {
                    // The file name is the text after the last '/'. For example,
                    // ".../songs/om.mp3" gives "om.mp3". With no '/', lastIndexOf returns -1 and
                    // the whole URL is used.
                    String trackName = trackData.getTrack_url().substring(trackData.getTrack_url().lastIndexOf('/') + 1);
                    // Exact, case-sensitive string match against the directory listing, so a track
                    // counts as downloaded only if its stored file name is identical.
                    if (downloadedSongs.contains(trackName)) {
                        bhaavSamadhiAudioTracks.add(trackData);
                    }
                }
                TracksListAdapter audioTracksListAdapter = new TracksListAdapter(bhaavSamadhiAudioTracks, requireActivity(),
                        "DownloadedSongs");
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
                downloadedSongsView.setLayoutManager(linearLayoutManager);
                downloadedSongsView.setItemAnimator(new DefaultItemAnimator());
                downloadedSongsView.setAdapter(audioTracksListAdapter);
            }
        } else {
            // show the label and hide the list
            downloadedSongsView.setVisibility(View.GONE);
            downloadedSongsEmptyLabel.setVisibility(View.VISIBLE);
        }
    }
}

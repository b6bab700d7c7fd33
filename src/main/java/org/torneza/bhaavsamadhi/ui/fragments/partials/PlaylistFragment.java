/*
 * Shows one playlist passed in the arguments and lets the user play all its tracks, download those
 * not stored locally, and edit it through a dialog if it is a user playlist. The layout depends on
 * the track list: null hides every action, empty disables them, and otherwise the list and buttons
 * are wired up. Edits come back as a fragment result under EDIT_PLAYLIST_DIALOG. The playlist is
 * then looked up again by its new name and the list rebuilt, or, on deletion, the fragment leaves.
 * Leaving by back key or back button replaces this fragment with the screen named by the RETURN
 * argument.
 */
package org.torneza.bhaavsamadhi.ui.fragments.partials;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.torneza.bhaavsamadhi.MainActivity;
import org.torneza.bhaavsamadhi.R;
import org.torneza.bhaavsamadhi.models.BhaavSamadhiAudioTrack;
import org.torneza.bhaavsamadhi.models.BhaavSamadhiPlaylistView;
import org.torneza.bhaavsamadhi.services.FileDownloaderService;
import org.torneza.bhaavsamadhi.services.ServiceResultReceiver;
import org.torneza.bhaavsamadhi.ui.adapters.TracksListAdapter;
import org.torneza.bhaavsamadhi.ui.dialogs.AudioPlayerDialog;
import org.torneza.bhaavsamadhi.ui.dialogs.EditPlaylistDialog;
import org.torneza.bhaavsamadhi.ui.fragments.DownloadsFragment;
import org.torneza.bhaavsamadhi.ui.fragments.HomeFragment;
import org.torneza.bhaavsamadhi.ui.fragments.LibraryFragment;
import org.torneza.bhaavsamadhi.ui.fragments.SearchFragment;
import org.torneza.bhaavsamadhi.utils.ConstantsNUtils;

public class PlaylistFragment extends Fragment {
    /**
     * Request key shared with the edit dialog's fragment result.
     */
    public static final String EDIT_PLAYLIST_DIALOG = "EDIT_PLAYLIST_DIALOG";
    private BhaavSamadhiPlaylistView playlist;
    RecyclerView playlistRecyclerView;
    TextView playlistListName;
    TracksListAdapter tracksListAdapter;
    /**
     * Target screen on leaving: HOME, LIBRARY or AUDIO_PLAYER, matched ignoring case. For any
     * other value, including null, returnToParent does nothing.
     */
    private String returnTo;
    /**
     * Holds RETURNED=YES only when arguments were given, and is handed only to LibraryFragment.
     */
    private Bundle bundle = new Bundle();

    public PlaylistFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // onCreateView expects this to be set, since it reads the playlist name without a
            // check, so the arguments must carry the playlist.
            playlist = (BhaavSamadhiPlaylistView) getArguments().getSerializable("BhaavSamadhiPlaylist");
            returnTo = getArguments().getString("RETURN");
            bundle.putString("RETURNED", "YES");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_partials_playlist_view, container, false);
        // The root view must be focusable and hold focus for the key listener below to receive the
        // back key.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener((v, keyCode, event) -> {
            // Only key-down is handled. Back is consumed there even when returnTo matches no
            // screen, and the matching key-up falls through as unhandled.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        returnToParent();
                        return true;
                    default:
                        return false;
                }
            }
            return false;
        });
        playlistRecyclerView = view.findViewById(R.id.playlistRecyclerView);

        playlistListName = view.findViewById(R.id.playlistListName);
        Button playPlaylistAllButton = view.findViewById(R.id.playlistPlayAllButton);
        Button downloadTracksButton = view.findViewById(R.id.playlistDownloadAllButton);
        Button editPlaylistButton = view.findViewById(R.id.playlistEditButton);

        playlistListName.setText(playlist.getPlaylist_name());

        // A null track list hides all actions and the list; an empty one keeps the buttons visible
        // but disabled.
        if (playlist.getPlayListsTracks() != null) {
            editPlaylistButton.setVisibility(View.VISIBLE);
            // Only playlists typed "user", ignoring case, can be edited; others show a disabled
            // edit button.
            if ("user".equalsIgnoreCase(playlist.getPlaylist_type())) {
                editPlaylistButton.setEnabled(true);
                editPlaylistButton.setOnClickListener(v -> {
                    // Create and show the dialog.
                    FragmentManager mFragmentManager = getParentFragmentManager();
                    FragmentTransaction mTransaction = mFragmentManager.beginTransaction();
                    // Any fragment already shown under the "dialog" tag is removed in the same
                    // transaction that shows the new dialog, so this one takes its place.
                    Fragment prev = getParentFragmentManager().findFragmentByTag("dialog");
                    if (prev != null) {
                        mTransaction.remove(prev);
                    }
                    DialogFragment editPlaylistDialog = EditPlaylistDialog.newInstance(playlist);
                    // Registered again on each click and tied to this fragment's view lifecycle; a
                    // newer registration for the same key replaces the older one.
                    getParentFragmentManager().setFragmentResultListener(EDIT_PLAYLIST_DIALOG, getViewLifecycleOwner(), (requestKey, result) -> {
                        if (requestKey.equalsIgnoreCase(EDIT_PLAYLIST_DIALOG)) {
                            boolean isDeleted = result.getBoolean("DELETED");
                            if (!isDeleted) {
                                String newName = result.getString("NEW_NAME");
                                // Looks the edited playlist up again among stored user playlists
                                // by its new name, ignoring case, and takes the first match. With
                                // no match the old playlist object stays.
                                for (BhaavSamadhiPlaylistView pl : ConstantsNUtils.getUserPlaylists(getActivity().getApplicationContext())) {
                                    if (newName.equalsIgnoreCase(pl.getPlaylist_name())) {
                                        this.playlist = pl;
                                        break;
                                    }
                                }
                                // The list gets a new adapter because the playlist object itself
                                // may have been swapped above.
                                RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
                                playlistRecyclerView.setLayoutManager(mLayoutManager);
                                playlistRecyclerView.setItemAnimator(new DefaultItemAnimator());
                                tracksListAdapter = new TracksListAdapter(playlist.getPlayListsTracks(), getActivity());
                                playlistRecyclerView.setAdapter(tracksListAdapter);
                                playlistListName.setText(playlist.getPlaylist_name());
                                // Play all reads the tracks when tapped, and an emptied list has
                                // none to play.
                                playPlaylistAllButton.setEnabled(!playlist.getPlayListsTracks().isEmpty());
                            } else {
                                // A deleted playlist can't be shown, so the fragment leaves for
                                // its parent screen.
                                this.returnToParent();
                            }
                        }
                    });

                    // show commits mTransaction, including the removal above.
                    editPlaylistDialog.show(mTransaction, "dialog");
                });
            } else {
                editPlaylistButton.setEnabled(false);
            }

            if (!playlist.getPlayListsTracks().isEmpty()) {
                playPlaylistAllButton.setEnabled(true);
                downloadTracksButton.setEnabled(true);

                playlistRecyclerView.setVisibility(View.VISIBLE);
                RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
                playlistRecyclerView.setLayoutManager(mLayoutManager);
                playlistRecyclerView.setItemAnimator(new DefaultItemAnimator());
                tracksListAdapter = new TracksListAdapter(playlist.getPlayListsTracks(), getActivity());
                playlistRecyclerView.setAdapter(tracksListAdapter);

                // Playback starts at index 0, the first track of the list.
                playPlaylistAllButton.setOnClickListener(v -> ((MainActivity) requireActivity()).playAudio(0, playlist.getPlayListsTracks()));

                // When every track is already stored locally, the button shows a check mark and
                // tapping it only shows a message.
                if (areAllSongsDownloaded()) {
                    downloadTracksButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_circle, 0, 0, 0);
                    downloadTracksButton.setOnClickListener(v -> ConstantsNUtils.showCustomToastMessage(requireActivity(), requireActivity().getString(R.string.message_all_tracks_downloaded)));
                    downloadTracksButton.setText(requireActivity().getResources().getText(R.string.label_text_downloaded));
                } else {
                    downloadTracksButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_playlist_download, 0, 0, 0);
                    downloadTracksButton.setText(requireActivity().getResources().getText(R.string.label_text_download));
                    // Connectivity is checked for each track, so tapping while offline shows the
                    // no-internet message once per track, e.g. three messages for three tracks.
                    // Online, only tracks with no local file are queued, each with its own
                    // receiver, set to the adapter field as it stands at tap time.
                    downloadTracksButton.setOnClickListener(v -> {
                        // Download all tracks not yet stored locally.
                        for (BhaavSamadhiAudioTrack track : playlist.getPlayListsTracks()) {
                            if (ConstantsNUtils.isConnectionAvailable(requireActivity().getApplicationContext())) {
                                if (ConstantsNUtils.getSongFromStorageDir(track.getTrack_url(), requireActivity().getApplicationContext()) == null) {
                                    final ServiceResultReceiver serviceResultReceiver = new ServiceResultReceiver(new Handler());
                                    serviceResultReceiver.setReceiver(tracksListAdapter);
                                    FileDownloaderService.enqueueWork(requireActivity(), serviceResultReceiver, Uri.parse(track.getTrack_url()));
                                }
                            } else {
                                ConstantsNUtils.showCustomToastMessage(requireActivity(), requireActivity().getString(R.string.message_no_internet_download));
                            }
                        }
                    });
                }
            } else {
                downloadTracksButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_playlist_download, 0, 0, 0);
                playPlaylistAllButton.setEnabled(false);
                downloadTracksButton.setEnabled(false);
                playlistRecyclerView.setVisibility(View.GONE);
            }

        } else {
            playPlaylistAllButton.setVisibility(View.GONE);
            editPlaylistButton.setVisibility(View.GONE);
            downloadTracksButton.setVisibility(View.GONE);
            playlistRecyclerView.setVisibility(View.GONE);
        }


        Button backButton = view.findViewById(R.id.playlistBackButton);
        backButton.setOnClickListener(v -> returnToParent());

        return view;
    }

    /**
     * Stops at the first track with no local file. Returns true when the list is null or empty,
     * since then nothing is missing.
     */
    private boolean areAllSongsDownloaded() {
        if (playlist.getPlayListsTracks() != null) {
            for (BhaavSamadhiAudioTrack track : playlist.getPlayListsTracks()) {
                if (ConstantsNUtils.getSongFromStorageDir(track.getTrack_url(), requireActivity().getApplicationContext()) == null) {
                    return false;
                }
            }
            return true;
        } else {
            return true;
        }
    }

    /**
     * Replaces the main host content without adding to the back stack; returnTo picks which
     * screen.
     */
    private void returnToParent() {
        if ("HOME".equalsIgnoreCase(returnTo)) {
            Fragment fragment = new HomeFragment();
            FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
            // Enter slides in from the left and pop-exit slides out to the left; exit and
            // pop-enter have no animation.
            transaction.setCustomAnimations(R.anim.slide_in_left, 0, 0, R.anim.slide_out_left);
            transaction.replace(R.id.nav_host_fragment, fragment, fragment.getTag());
            transaction.commit();
        } else if ("LIBRARY".equalsIgnoreCase(returnTo)) {
            Fragment fragment = new LibraryFragment();
            // Only this branch passes the RETURNED flag on.
            fragment.setArguments(bundle);
            FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_in_left, 0, 0, R.anim.slide_out_left);
            transaction.replace(R.id.nav_host_fragment, fragment, fragment.getTag());
            transaction.commit();
        } else if ("AUDIO_PLAYER".equalsIgnoreCase(returnTo)) {
            Fragment fragment;
            String fragmentLabel = "HOME";
            // Rebuilds whichever bottom navigation tab is selected. The settings item maps to
            // DownloadsFragment tagged SETTINGS, and any unlisted item to HomeFragment tagged
            // HOME.
            int id = ((BottomNavigationView) requireActivity().findViewById(R.id.nav_view)).getSelectedItemId();
            switch (id) {
                case R.id.navigation_library:
                    fragment = new LibraryFragment();
                    fragmentLabel = "LIBRARY";
                    break;
                case R.id.navigation_search:
                    fragment = new SearchFragment();
                    fragmentLabel = "SEARCH";
                    break;
                case R.id.navigation_settings:
                    fragment = new DownloadsFragment();
                    fragmentLabel = "SETTINGS";
                    break;
                default:
                    fragment = new HomeFragment();
                    break;
            }
            FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.nav_host_fragment, fragment, fragmentLabel);
            transaction.commit();
            // After the tab is replaced, a second transaction reopens the audio player dialog,
            // first removing any earlier fragment tagged "dialog".
            FragmentTransaction mFragmentTransaction = requireActivity().getSupportFragmentManager().beginTransaction();
            Fragment prev = requireActivity().getSupportFragmentManager().findFragmentByTag("dialog");
            if (prev != null) {
                mFragmentTransaction.remove(prev);
            }
            DialogFragment audioPlayerDialog = AudioPlayerDialog.newInstance();
            audioPlayerDialog.show(mFragmentTransaction, "dialog");

        }
    }


}

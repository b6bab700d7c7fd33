/*
 * Shows a list of tracks passed in through the fragment arguments, with a play-all button and, for
 * albums, the album art, name and a download-all button. onCreate reads the list, list type,
 * return target, search query and two level values, and copies the levels into a bundle for the
 * way back. onCreateView builds the RecyclerView with a TracksListAdapter and wires the back key,
 * the buttons and the album header. returnToParent swaps the screen named by RETURN into
 * nav_host_fragment. For the audio player, it rebuilds the selected bottom-nav tab and reopens the
 * player dialog.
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

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;

import org.torneza.bhaavsamadhi.MainActivity;
import org.torneza.bhaavsamadhi.R;
import org.torneza.bhaavsamadhi.models.BhaavSamadhiAudioTrack;
import org.torneza.bhaavsamadhi.services.FileDownloaderService;
import org.torneza.bhaavsamadhi.services.ServiceResultReceiver;
import org.torneza.bhaavsamadhi.ui.adapters.TracksListAdapter;
import org.torneza.bhaavsamadhi.ui.dialogs.AudioPlayerDialog;
import org.torneza.bhaavsamadhi.ui.fragments.DownloadsFragment;
import org.torneza.bhaavsamadhi.ui.fragments.HomeFragment;
import org.torneza.bhaavsamadhi.ui.fragments.LibraryFragment;
import org.torneza.bhaavsamadhi.ui.fragments.SearchFragment;
import org.torneza.bhaavsamadhi.utils.ConstantsNUtils;

public class TracksListFragment extends Fragment {
    private ArrayList<BhaavSamadhiAudioTrack> tracksList;
    private String listType;
    private String returnTo;
    private String searchQuery;
    private int topLevel;
    private int nextLevel;
    /**
     * Arguments for the fragment that returnToParent opens. It is filled only when this fragment
     * was given arguments.
     */
    private Bundle bundle = new Bundle();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            tracksList = getArguments().getParcelableArrayList("BhaavSamadhiTracks");
            returnTo = getArguments().getString("RETURN");
            listType = getArguments().getString("TYPE");
            topLevel = getArguments().getInt("TOP");
            nextLevel = getArguments().getInt("SECOND");
            searchQuery = getArguments().getString("SEARCH_QUERY");
            // A missing list becomes empty, so the adapter, play-all and download loops always get
            // a list.
            if (tracksList == null) {
                tracksList = new ArrayList<>();
            }
            bundle.putInt("TOP", topLevel);
            bundle.putInt("SECOND", nextLevel);
            // TOP, SECOND and RETURNED are passed back to the library or search screen. The search
            // screen also gets SEARCH_PARAM.
            bundle.putString("RETURNED", "YES");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_partials_tracks_list, container, false);
        // Set the adapter
        RecyclerView tracksListRecyclerView = view.findViewById(R.id.tracksListRecyclerView);
        tracksListRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        tracksListRecyclerView.setItemAnimator(new DefaultItemAnimator());
        TracksListAdapter adapter = new TracksListAdapter(tracksList, getActivity());
        // Only AUDIO_PLAYER selects the three-argument adapter. Any other or missing RETURN value
        // keeps the two-argument one.
        if ("AUDIO_PLAYER".equalsIgnoreCase(returnTo)) {
            adapter = new TracksListAdapter(tracksList, getActivity(), "AUDIO_PLAYER");
        }
        tracksListRecyclerView.setAdapter(adapter);
        // The root view must be focusable and focused to receive key events. The listener consumes
        // back only on ACTION_DOWN and returns false for everything else.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener((View v, int keyCode, KeyEvent event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    returnToParent();
                    return true;
                }
            }
            return false;
        });
        Button tracksListBackButton = view.findViewById(R.id.tracksListBackButton);
        tracksListBackButton.setOnClickListener((View v) -> {
            returnToParent();
        });

        Button tracksListPlayAllButton = view.findViewById(R.id.tracksListPlayAllButton);
        // Plays the whole list from its first track.
        tracksListPlayAllButton.setOnClickListener((View v)-> {
            ((MainActivity)requireActivity()).playAudio(0, tracksList);
        });

        Button tracksListDownloadAllButton = view.findViewById(R.id.tracksListDownloadAllButton);
        TextView tracksListAlbumName = view.findViewById(R.id.tracksListAlbumName);
        RoundedImageView trackListFragmentAlbumArt = view.findViewById(R.id.trackListFragmentAlbumArt);
        // The album header reads the art and name from the first track, so ALBUM mode needs a
        // non-empty list. Other types hide the header and the download button.
        if ("ALBUM".equalsIgnoreCase(listType)) {
            trackListFragmentAlbumArt.setVisibility(View.VISIBLE);
            tracksListDownloadAllButton.setVisibility(View.VISIBLE);
            tracksListAlbumName.setVisibility(View.VISIBLE);
            Glide.with(requireActivity())
                    .load(tracksList.get(0).getAlbum_art_url())
                    .centerCrop()
                    .placeholder(R.drawable.rotate_animation)
                    .error(R.drawable.sun_logo)
                    .into(trackListFragmentAlbumArt);
            tracksListAlbumName.setText(tracksList.get(0).getAlbum_name());
            // When every track is already stored, the button becomes a "downloaded" indicator
            // whose tap only shows a toast.
            if (areAllSongsDownloaded()) {
                tracksListDownloadAllButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_circle,0,0,0);
                tracksListDownloadAllButton.setOnClickListener((View v)-> ConstantsNUtils.showCustomToastMessage(requireActivity(), requireActivity().getString(R.string.message_all_tracks_downloaded)));
                tracksListDownloadAllButton.setText(requireActivity().getResources().getText(R.string.label_text_downloaded));
            } else {
                tracksListDownloadAllButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_playlist_download,0,0,0);
                tracksListDownloadAllButton.setText(requireActivity().getResources().getText(R.string.label_text_download));
                TracksListAdapter finalAdapter = adapter;  // required to use into  lamda
                // Each tap walks the whole list and checks connectivity for each track. Offline,
                // it shows one toast per track. Tracks already in storage are skipped, and each
                // missing one is queued as its own download.
                tracksListDownloadAllButton.setOnClickListener((View v)-> {
                    for (BhaavSamadhiAudioTrack track: tracksList) {
                        if (ConstantsNUtils.isConnectionAvailable(requireActivity().getApplicationContext())) {
                            if (ConstantsNUtils.getSongFromStorageDir(track.getTrack_url(), requireActivity().getApplicationContext()) == null) {
                                // This handler is created inside the click listener, so download
                                // results are posted to that thread and go to the adapter.
                                ServiceResultReceiver resultReceiver = new ServiceResultReceiver(new Handler());
                                resultReceiver.setReceiver(finalAdapter);
                                FileDownloaderService.enqueueWork(requireActivity(), resultReceiver, Uri.parse(track.getTrack_url()));
                            }
                        } else {
                            ConstantsNUtils.showCustomToastMessage(requireActivity(), requireActivity().getString(R.string.message_no_internet_download));
                        }
                    }
                });
            }
        } else {
            trackListFragmentAlbumArt.setVisibility(View.GONE);
            tracksListDownloadAllButton.setVisibility(View.GONE);
            tracksListAlbumName.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Stops at the first track not found in storage. An empty list counts as fully downloaded.
     */
    private boolean areAllSongsDownloaded() {
        boolean downloaded = true;
        for (BhaavSamadhiAudioTrack track : tracksList) {
            if (ConstantsNUtils.getSongFromStorageDir(track.getTrack_url(), requireActivity().getApplicationContext()) == null) {
                downloaded = false;
                break;
            }
        }
        return downloaded;
    }

    /**
     * Only HOME, LIBRARY, SEARCH and AUDIO_PLAYER lead anywhere. Any other RETURN value leaves the
     * screen as it is.
     */
    private void returnToParent() {
        if ("HOME".equalsIgnoreCase(returnTo)) {
            HomeFragment home = new HomeFragment();
            FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
            // Enter and pop-exit animations slide the parent back in from the left. Exit and
            // pop-enter have no animation.
            transaction.setCustomAnimations(R.anim.slide_in_left, 0, 0, R.anim.slide_out_left);
            // A fragment that has not been added yet has no tag, so the tag passed here is null.
            transaction.replace(R.id.nav_host_fragment, home, home.getTag());
            transaction.commit();
        } else if ("LIBRARY".equalsIgnoreCase(returnTo)) {
            LibraryFragment library = new LibraryFragment();
            library.setArguments(bundle);
            FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_in_left, 0, 0, R.anim.slide_out_left);
            transaction.replace(R.id.nav_host_fragment, library, library.getTag());
            transaction.commit();
        } else if ("SEARCH".equalsIgnoreCase(returnTo)) {
            SearchFragment search = new SearchFragment();
            // Adds the saved query to the shared bundle so the search screen can restore it.
            bundle.putString("SEARCH_PARAM", searchQuery);
            search.setArguments(bundle);
            FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_in_left, 0, 0, R.anim.slide_out_left);
            transaction.replace(R.id.nav_host_fragment, search, search.getTag());
            transaction.commit();
        } else if ("AUDIO_PLAYER".equalsIgnoreCase(returnTo)) {
            // Rebuilds whichever tab the bottom navigation has selected. The settings item maps to
            // DownloadsFragment, and an unknown id falls back to home.
            Fragment mainArea;
            String tagId;
            BottomNavigationView bottomNavigationView = requireActivity().findViewById(R.id.nav_view);
            switch (bottomNavigationView.getSelectedItemId()) {
                case R.id.navigation_library:
                    tagId = "LIBRARY";
                    mainArea = new LibraryFragment();
                    break;
                case R.id.navigation_search:
                    tagId = "SEARCH";
                    mainArea = new SearchFragment();
                    break;
                case R.id.navigation_settings:
                    tagId = "SETTINGS";
                    mainArea = new DownloadsFragment();
                    break;
                case R.id.navigation_home:
                default:
                    tagId = "HOME";
                    mainArea = new HomeFragment();
                    break;
            }
            // The tab replacement is committed on its own, without animation, before a second
            // transaction opens the dialog.
            FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.nav_host_fragment, mainArea, tagId);
            transaction.commit();

            transaction = requireActivity().getSupportFragmentManager().beginTransaction();
            // Any dialog still tagged "dialog" is removed in the same transaction, so only one
            // player dialog is shown.
            Fragment prev = requireActivity().getSupportFragmentManager().findFragmentByTag("dialog");
            if (prev != null) {
                transaction.remove(prev);
            }
            AudioPlayerDialog.newInstance().show(transaction, "dialog");
        }
    }
}

/*
 * Builds the home screen's carousels from JSON cached in the "BhaavSamadhiAppData" preferences:
 * new-release albums, featured playlists, recently played tracks, user playlists and favorites.
 * onCreateView binds the views. When a cached "BhaavSamadhiUser" object exists, it starts
 * UserPlaylistsDownloaderService with a result receiver pointing back at this fragment, and then
 * calls fetchDataFromCache to draw every section. onReceiveResult and the create-playlist dialog's
 * fragment result both rerun fetchUpdatedUserPlaylistFromCache, which rebuilds only the
 * user-playlist carousel. Each carousel sets an adapter and a 3D infinite style, shows the
 * selected item's name in a label whose click plays the track or opens a detail fragment, and
 * starts at item 0.
 */
package org.torneza.bhaavsamadhi.ui.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.jackandphantom.carouselrecyclerview.CarouselRecyclerview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.torneza.bhaavsamadhi.MainActivity;
import org.torneza.bhaavsamadhi.R;
import org.torneza.bhaavsamadhi.models.BhaavSamadhiAlbum;
import org.torneza.bhaavsamadhi.models.BhaavSamadhiAudioTrack;
import org.torneza.bhaavsamadhi.models.BhaavSamadhiPlaylist;
import org.torneza.bhaavsamadhi.models.BhaavSamadhiPlaylistView;
import org.torneza.bhaavsamadhi.services.ServiceResultReceiver;
import org.torneza.bhaavsamadhi.services.UserPlaylistsDownloaderService;
import org.torneza.bhaavsamadhi.ui.adapters.AlbumCarouselAdapter;
import org.torneza.bhaavsamadhi.ui.adapters.PlaylistCarouselAdapter;
import org.torneza.bhaavsamadhi.ui.adapters.TracksCarouselAdapter;
import org.torneza.bhaavsamadhi.ui.dialogs.CreatePlaylistDialog;
import org.torneza.bhaavsamadhi.ui.fragments.partials.PlaylistFragment;
import org.torneza.bhaavsamadhi.ui.fragments.partials.TracksListFragment;
import org.torneza.bhaavsamadhi.utils.ConstantsNUtils;

public class HomeFragment extends Fragment implements ServiceResultReceiver.Receiver {

    private final Gson gson = new Gson();
    private CarouselRecyclerview featuredCoverflow;
    private CarouselRecyclerview recentlyPlayedCoverflow;
    private CarouselRecyclerview userFavoritesCoverflow;
    private CarouselRecyclerview userPlaylistCoverflow;
    private CarouselRecyclerview newReleaseCoverflow;
    TextView noPlayListsText;
    private TextView featuredPlaylistName;
    private TextView userPlaylistName;
    private TextView userFavoritesName;
    private TextView recentlyPlayedName;
    private TextView titleRecentlyPlayed;
    private TextView newReleasedAlbumName;
    private TextView titleNewReleasedAlbums;
    /**
     * Replaced on each fetchUpdatedUserPlaylistFromCache call. The selection and click listeners
     * read it by index when they fire, so they always see the latest list.
     */
    private ArrayList<BhaavSamadhiPlaylistView> playerPlaylistViews;
    /**
     * Built in fetchDataFromCache only when cached playlists are non-empty, and
     * populateFeaturedPlaylists is called only after that, so it is non-null there.
     */
    private ArrayList<BhaavSamadhiPlaylistView> featuredPlaylistViews;
    /**
     * Null until fetchDataFromCache finds cached tracks, which is why populateNewReleaseAlbums
     * checks for null.
     */
    private ArrayList<BhaavSamadhiAlbum> newReleasedAlbums;

    /**
     * Request key under which the create-playlist dialog's result is received, triggering a
     * refresh of the user playlists.
     */
    public static final String ADD_PLAYLIST_DIALOG = "ADD_PLAYLIST_DIALOG";

    public HomeFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        featuredPlaylistName = view.findViewById(R.id.featuredPlaylIstName);
        recentlyPlayedName = view.findViewById(R.id.recentlyPlayedName);
        userPlaylistName = view.findViewById(R.id.userPlaylistName);
        userFavoritesName = view.findViewById(R.id.userFavoritesName);
        featuredCoverflow = view.findViewById(R.id.featuredCoverflow);
        recentlyPlayedCoverflow = view.findViewById(R.id.recentlyPlayedCoverflow);
        userPlaylistCoverflow = view.findViewById(R.id.userPlaylistCoverflow);
        userFavoritesCoverflow = view.findViewById(R.id.userFavoritesCoverflow);
        noPlayListsText = view.findViewById(R.id.noPlayListsText);
        titleRecentlyPlayed = view.findViewById(R.id.titleRecentlyPlayed);
        Button addToPlaylist = view.findViewById(R.id.addToPlaylist);
        newReleaseCoverflow = view.findViewById(R.id.newReleaseCoverflow);
        newReleasedAlbumName = view.findViewById(R.id.newReleasedAlbumName);
        titleNewReleasedAlbums = view.findViewById(R.id.titleNewReleasedAlbums);

        // The background playlist download is started only when a cached object is stored under
        // "BhaavSamadhiUser". Without one, only cached data is shown.
        Object userObject = ConstantsNUtils.getObjectFromCache(requireContext(), "BhaavSamadhiUser");
        if (userObject != null) {
            // new Handler() binds to the looper of the calling thread, which here is the main
            // thread that runs onCreateView.
            ServiceResultReceiver serviceResultReceiver = new ServiceResultReceiver(new Handler());
            serviceResultReceiver.setReceiver(this);
            UserPlaylistsDownloaderService.enqueueWork(requireContext(), serviceResultReceiver);
        }

        // Runs right after the download is queued, so user playlists are first drawn from cache
        // and then redrawn when onReceiveResult reports DATA_DOWNLOADED.
        fetchDataFromCache();

        addToPlaylist.setOnClickListener(v -> {
            final FragmentTransaction ft = getParentFragmentManager().beginTransaction();
            Fragment prev = getParentFragmentManager().findFragmentByTag("dialog");
            if (prev != null) {
                ft.remove(prev);
            }

            DialogFragment playlistDialog = CreatePlaylistDialog.newInstance();
            // Registered on each click with the view lifecycle owner, so the listener is dropped
            // with the view. A new registration for the same key replaces the earlier one in
            // FragmentManager.
            getParentFragmentManager().setFragmentResultListener(ADD_PLAYLIST_DIALOG, getViewLifecycleOwner(), (requestKey, result) -> {
                if (requestKey.equalsIgnoreCase(ADD_PLAYLIST_DIALOG)) {
                    fetchUpdatedUserPlaylistFromCache();
                }
            });

            playlistDialog.show(ft, "dialog");
        });

        return view;
    }


    private void fetchDataFromCache() {
        SharedPreferences mPrefs = requireActivity().getSharedPreferences("BhaavSamadhiAppData", Context.MODE_PRIVATE);
        String jsonPlayListData = mPrefs.getString("BhaavSamadhiPlaylists", null);
        String jsonTrackData = mPrefs.getString("BhaavSamadhiAudioTracks", null);
        // A null string yields a null array, which skips new releases, featured playlists and
        // recently played. User playlists and favorites are still refreshed at the end of the
        // method.
        BhaavSamadhiAudioTrack[] tracks = gson.fromJson(jsonTrackData, BhaavSamadhiAudioTrack[].class);
        if (tracks != null) {
            List<BhaavSamadhiAudioTrack> trackList = Arrays.asList(tracks);
            ArrayList<BhaavSamadhiAudioTrack> allTracks = new ArrayList<>(trackList);
            if (!allTracks.isEmpty()) {
                List<BhaavSamadhiAudioTrack> newAlbumTracks = new ArrayList<>();
                for (BhaavSamadhiAudioTrack bhaavSamadhiAudioTrack : allTracks) {
                    // A new_album value above zero marks a track as belonging to a new release.
                    // Zero or negative values are left out.
                    if (bhaavSamadhiAudioTrack.getNew_album() > 0) {
                        newAlbumTracks.add(bhaavSamadhiAudioTrack);
                    }
                }

                newReleasedAlbums = new ArrayList<>();
                if (!newAlbumTracks.isEmpty()) {
                    for (BhaavSamadhiAudioTrack bhaavSamadhiAudioTrack : newAlbumTracks) {
                        // One album object is built per new track. The contains check below merges
                        // duplicates only as far as BhaavSamadhiAlbum's equals treats two of them
                        // as equal.
                        BhaavSamadhiAlbum bhaavSamadhiAlbum = new BhaavSamadhiAlbum(bhaavSamadhiAudioTrack.getAlbum_name(),
                                bhaavSamadhiAudioTrack.getAlbum_type());
                        bhaavSamadhiAlbum.setNewAlbum(true);
                        if (!newReleasedAlbums.contains(bhaavSamadhiAlbum)) {
                            newReleasedAlbums.add(bhaavSamadhiAlbum);
                        }
                    }

                    // Sort content of new albums
                    for (BhaavSamadhiAlbum bhaavSamadhiAlbum : newReleasedAlbums) {
                        ArrayList<BhaavSamadhiAudioTrack> audioTracks = new ArrayList<>();
                        for (BhaavSamadhiAudioTrack bhaavSamadhiAudioTrack : newAlbumTracks) {
                            // Tracks are grouped by album name ignoring case. The track that
                            // created the album always matches its own name, so audioTracks has at
                            // least one element for the get(0) below.
                            if (bhaavSamadhiAlbum.getAlbumName().equalsIgnoreCase(bhaavSamadhiAudioTrack.getAlbum_name())) {
                                audioTracks.add(bhaavSamadhiAudioTrack);
                            }
                        }

                        // sort the records
                        audioTracks.sort((track1, track2) -> track1.getTrack_order() - track2.getTrack_order());

                        // Album art and album order come from the track with the smallest
                        // track_order in the album.
                        bhaavSamadhiAlbum.setAlbumArtUrl(audioTracks.get(0).getAlbum_art_url());
                        bhaavSamadhiAlbum.setAlbumOrder(audioTracks.get(0).getAlbum_order());
                        bhaavSamadhiAlbum.setAudioTracks(audioTracks);
                    }

                    // Sort albums
                    newReleasedAlbums.sort((bhaavSamadhiAlbum1, bhaavSamadhiAlbum2) ->
                            bhaavSamadhiAlbum1.getAlbumName().compareTo(bhaavSamadhiAlbum2.getAlbumName()));
                }
                // Called even when no track is new. newReleasedAlbums is then an empty list, and
                // the section is hidden.
                populateNewReleaseAlbums();

                // Fetch play lists
                BhaavSamadhiPlaylist[] playlists = gson.fromJson(jsonPlayListData, BhaavSamadhiPlaylist[].class);
                if (playlists != null) {
                    List<BhaavSamadhiPlaylist> playlistList = Arrays.asList(playlists);
                    ArrayList<BhaavSamadhiPlaylist> bhaavSamadhiPlaylists = new ArrayList<>(playlistList);
                    if (!bhaavSamadhiPlaylists.isEmpty()) {
                        featuredPlaylistViews = new ArrayList<>();
                        for (BhaavSamadhiPlaylist playlist : bhaavSamadhiPlaylists) {
                            BhaavSamadhiPlaylistView playlistView = new BhaavSamadhiPlaylistView();
                            playlistView.set_id(playlist.get_id());
                            playlistView.setPlaylist_id(playlist.getPlaylist_id());
                            playlistView.setPlaylist_name(playlist.getPlaylist_name());
                            playlistView.setPlaylist_order(playlist.getPlaylist_order());
                            playlistView.setPlaylist_type(playlist.getPlaylist_type());
                            playlistView.setPlaylist_user_id(playlist.getPlaylist_user_id());
                            playlistView.setPlayListsTracks(new ArrayList<>());
                            // fetch tracks
                            List<String> playlistTrackIds = Arrays.asList(playlist.getPlaylist_track_ids().split(";"));
                            for (BhaavSamadhiAudioTrack bhaavSamadhiAudioTrack : allTracks) {
                                if (playlistTrackIds.contains(String.valueOf(bhaavSamadhiAudioTrack.getTrack_id()))) {
                                    playlistView.getPlayListsTracks().add(bhaavSamadhiAudioTrack);
                                }
                            }
                            // Only playlists of type "featured" (any case) are kept for the
                            // carousel, sorted by track_order. Other types are built and then
                            // discarded.
                            if ("featured".equalsIgnoreCase(playlist.getPlaylist_type())) {
                                // sort the records
                                playlistView.getPlayListsTracks().sort((track1, track2) -> track1.getTrack_order() - track2.getTrack_order());
                                // add the list to carousal
                                featuredPlaylistViews.add(playlistView);
                            }
                        }
                        // populate recently played songs
                        fetchRecentlyPlayedTracks();
                        // populate featured Play lists
                        populateFeaturedPlaylists();
                    }
                }
            }
        }
        // populate user play lists
        fetchUpdatedUserPlaylistFromCache();

        // populate favorites
        fetchUpdateFavoritesFromCache();
    }

    private void fetchRecentlyPlayedTracks() {
        // de-serialize data from data store
        SharedPreferences mPrefs = requireActivity().getSharedPreferences("BhaavSamadhiAppData", Context.MODE_PRIVATE);
        String recentlyPlayedJson = mPrefs.getString("RecentlyPlayed", null);
        BhaavSamadhiAudioTrack[] tracks = gson.fromJson(recentlyPlayedJson, BhaavSamadhiAudioTrack[].class);
        // A missing "RecentlyPlayed" entry hides the title and the carousel. A stored but empty
        // array leaves both as they are, with no adapter.
        if (tracks != null) {
            List<BhaavSamadhiAudioTrack> tracksList = Arrays.asList(tracks);
            final ArrayList<BhaavSamadhiAudioTrack> trackList = new ArrayList<>(tracksList);
            if (!trackList.isEmpty()) {
                TracksCarouselAdapter tracksCarouselAdapter = new TracksCarouselAdapter(trackList, requireActivity());
                recentlyPlayedCoverflow.setAdapter(tracksCarouselAdapter);
                recentlyPlayedCoverflow.set3DItem(true);
                recentlyPlayedCoverflow.setInfinite(true);
                recentlyPlayedCoverflow.setFlat(false);
                recentlyPlayedCoverflow.setAlpha(true);

                // On each selection, the label's click listener is replaced so that it plays only
                // the selected track, as a one-item queue starting at index 0.
                recentlyPlayedCoverflow.setItemSelectListener(i -> {
                    recentlyPlayedName.setText(trackList.get(i).getTrack_name());
                    recentlyPlayedName.setOnClickListener(v -> {
                        ArrayList<BhaavSamadhiAudioTrack> bhaavSamadhiAudioTracks = new ArrayList<>();
                        bhaavSamadhiAudioTracks.add(trackList.get(i));
                        // Play the track
                        ((MainActivity) Objects.requireNonNull(requireActivity())).playAudio(0, bhaavSamadhiAudioTracks);
                    });
                });
                // The label text for item 0 is set directly so a name shows at once. The label's
                // click listener is set only from the select listener above.
                recentlyPlayedCoverflow.scrollToPosition(0);
                recentlyPlayedName.setText(trackList.get(0).getTrack_name());
            }
        } else {
            titleRecentlyPlayed.setVisibility(View.GONE);
            recentlyPlayedCoverflow.setVisibility(View.GONE);

        }

    }

    private void populateFeaturedPlaylists() {
        PlaylistCarouselAdapter featuredPlaylistAdapter = new PlaylistCarouselAdapter(featuredPlaylistViews, requireActivity());
        featuredCoverflow.setAdapter(featuredPlaylistAdapter);
        featuredCoverflow.set3DItem(true);
        featuredCoverflow.setInfinite(true);
        featuredCoverflow.setFlat(false);

        featuredCoverflow.setItemSelectListener(i -> {
            featuredPlaylistName.setText(featuredPlaylistViews.get(i).getPlaylist_name());
            featuredPlaylistName.setOnClickListener(v -> {
                Bundle bundle = new Bundle();
                // The playlist view is passed as a Serializable, together with RETURN "HOME".
                // replace() swaps the content of nav_host_fragment without adding a back stack
                // entry.
                bundle.putSerializable("BhaavSamadhiPlaylist", featuredPlaylistViews.get(i));
                bundle.putString("RETURN", "HOME");
                PlaylistFragment newFragment = new PlaylistFragment();
                newFragment.setArguments(bundle);
                FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
                // The enter animation slides in from the right and the pop-exit animation slides
                // out to the right. Exit and pop-enter use 0, which means no animation.
                transaction.setCustomAnimations(R.anim.slide_in_right, 0, 0, R.anim.slide_out_right);
                transaction.replace(R.id.nav_host_fragment, newFragment);
                transaction.commit();
            });
        });
        featuredCoverflow.scrollToPosition(0);
        // Cached playlists may include no featured one.
        if (!featuredPlaylistViews.isEmpty()) featuredPlaylistName.setText(featuredPlaylistViews.get(0).getPlaylist_name());
    }

    private void populateNewReleaseAlbums() {
        if (newReleasedAlbums != null && !newReleasedAlbums.isEmpty()) {
            newReleaseCoverflow.setVisibility(View.VISIBLE);
            newReleasedAlbumName.setVisibility(View.VISIBLE);
            titleNewReleasedAlbums.setVisibility(View.VISIBLE);
            AlbumCarouselAdapter albumCarouselAdapter = new AlbumCarouselAdapter(newReleasedAlbums, requireActivity());
            newReleaseCoverflow.setAdapter(albumCarouselAdapter);
            newReleaseCoverflow.set3DItem(true);
            newReleaseCoverflow.setInfinite(true);
            newReleaseCoverflow.setFlat(false);

            newReleaseCoverflow.setItemSelectListener(i -> {
                newReleasedAlbumName.setText(newReleasedAlbums.get(i).getAlbumName());
                newReleasedAlbumName.setOnClickListener(v -> {
                    Bundle bundle = new Bundle();
                    // Passes the album's tracks, already sorted by track_order, as a parcelable
                    // list. TYPE "ALBUM" tells TracksListFragment what kind of list it receives.
                    bundle.putParcelableArrayList("BhaavSamadhiTracks", newReleasedAlbums.get(i).getAudioTracks());
                    bundle.putString("RETURN", "HOME");
                    bundle.putString("TYPE", "ALBUM");

                    TracksListFragment listFragment = new TracksListFragment();
                    listFragment.setArguments(bundle);
                    FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.anim.slide_in_right, 0, 0, R.anim.slide_out_right);
                    transaction.replace(R.id.nav_host_fragment, listFragment);
                    transaction.commit();
                });
            });
            newReleaseCoverflow.scrollToPosition(0);
            newReleasedAlbumName.setText(newReleasedAlbums.get(0).getAlbumName());
        } else {
            newReleaseCoverflow.setVisibility(View.GONE);
            newReleasedAlbumName.setVisibility(View.GONE);
            titleNewReleasedAlbums.setVisibility(View.GONE);
        }
    }

    /**
     * Only DATA_DOWNLOADED triggers a refresh; all other codes are ignored.
     */
    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        // user play lists downloaded
        if (UserPlaylistsDownloaderService.DATA_DOWNLOADED == resultCode) {
            // refresh sections
            fetchUpdatedUserPlaylistFromCache();
        }
    }

    private void fetchUpdatedUserPlaylistFromCache() {
        // Skips the refresh when the fragment is not attached, for example if the service result
        // or dialog result arrives after the fragment has left its activity.
        if (getActivity() != null) {
            // Reads the user playlists through the application context. A null or empty result
            // hides the carousel and the name label and shows noPlayListsText.
            playerPlaylistViews = ConstantsNUtils.getUserPlaylists(getActivity().getApplicationContext());
            if (playerPlaylistViews != null && !playerPlaylistViews.isEmpty()) {
                userPlaylistCoverflow.setVisibility(View.VISIBLE);
                userPlaylistName.setVisibility(View.VISIBLE);
                noPlayListsText.setVisibility(View.GONE);
                PlaylistCarouselAdapter userPlaylistAdapter = new PlaylistCarouselAdapter(playerPlaylistViews, requireActivity());
                userPlaylistCoverflow.setAdapter(userPlaylistAdapter);
                userPlaylistCoverflow.set3DItem(true);
                userPlaylistCoverflow.setInfinite(true);
                userPlaylistCoverflow.setFlat(false);

                userPlaylistCoverflow.setItemSelectListener(i -> {
                    userPlaylistName.setText(playerPlaylistViews.get(i).getPlaylist_name());
                    userPlaylistName.setOnClickListener(v -> {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("BhaavSamadhiPlaylist", playerPlaylistViews.get(i));
                        bundle.putString("RETURN", "HOME");
                        PlaylistFragment newFragment = new PlaylistFragment();
                        newFragment.setArguments(bundle);
                        FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
                        transaction.setCustomAnimations(R.anim.slide_in_right, 0, 0, R.anim.slide_out_right);
                        transaction.replace(R.id.nav_host_fragment, newFragment);
                        transaction.commit();
                    });
                });
                userPlaylistCoverflow.scrollToPosition(0);
                // Shows the first playlist's name at once. As with the other carousels, the label
                // only becomes clickable after a selection event.
                userPlaylistName.setText(playerPlaylistViews.get(0).getPlaylist_name());
            } else {
                userPlaylistCoverflow.setVisibility(View.GONE);
                userPlaylistName.setVisibility(View.GONE);
                noPlayListsText.setVisibility(View.VISIBLE);
            }
        }
    }

    private void fetchUpdateFavoritesFromCache() {
        if (getActivity() != null) {
            // fetch user favourites from local storage
            SharedPreferences favsPreferences = requireActivity().getSharedPreferences("BhaavSamadhiAppData", Context.MODE_PRIVATE);
            // Favorites are cached as a JSON array of track id strings. A missing entry gives a
            // null array and hides the favorites section.
            String favs = favsPreferences.getString("PersonalFavorites", null);
            String[] userFavs = gson.fromJson(favs, String[].class);

            // fetch all tracks
            String jsonTrackData = favsPreferences.getString("BhaavSamadhiAudioTracks", null);
            BhaavSamadhiAudioTrack[] tracks = gson.fromJson(jsonTrackData, BhaavSamadhiAudioTrack[].class);
            // A missing track cache gives an empty list, so no favorite can match and no adapter
            // is set.
            List<BhaavSamadhiAudioTrack> trackList = tracks != null ? Arrays.asList(tracks) : new ArrayList<>();
            final List<BhaavSamadhiAudioTrack> allTracks = new ArrayList<>(trackList);

            if (userFavs != null) {
                userFavoritesCoverflow.setVisibility(View.VISIBLE);
                userFavoritesName.setVisibility(View.VISIBLE);
                List<String> favoriteList = Arrays.asList(userFavs);
                ArrayList<String> favoritesList = new ArrayList<>(favoriteList);

                final ArrayList<BhaavSamadhiAudioTrack> userFavoritesTracks = new ArrayList<>();
                // fetch the tracks
                for (BhaavSamadhiAudioTrack bhaavSamadhiAudioTrack : allTracks) {
                    // Matching uses the string form of track_id. The carousel follows allTracks
                    // order, not the order in which favorites were stored.
                    if (favoritesList.contains(String.valueOf(bhaavSamadhiAudioTrack.getTrack_id()))) {
                        userFavoritesTracks.add(bhaavSamadhiAudioTrack);
                    }
                }

                // When favorites exist but none match a cached track, the carousel and label stay
                // visible without an adapter.
                if (userFavoritesTracks.size() > 0) {
                    TracksCarouselAdapter userFavoritesAdapter = new TracksCarouselAdapter(userFavoritesTracks, requireActivity());
                    userFavoritesCoverflow.setAdapter(userFavoritesAdapter);
                    userFavoritesCoverflow.set3DItem(true);
                    userFavoritesCoverflow.setInfinite(true);
                    userFavoritesCoverflow.setFlat(false);

                    userFavoritesCoverflow.setItemSelectListener(i -> {
                        userFavoritesName.setText(userFavoritesTracks.get(i).getTrack_name());
                        userFavoritesName.setOnClickListener(v -> {
                            ArrayList<BhaavSamadhiAudioTrack> bhaavSamadhiAudioTracks = new ArrayList<>();
                            bhaavSamadhiAudioTracks.add(userFavoritesTracks.get(i));
                            // Play the track
                            ((MainActivity) Objects.requireNonNull(requireActivity())).playAudio(0, bhaavSamadhiAudioTracks);
                        });
                    });
                    userFavoritesCoverflow.scrollToPosition(0);
                    userFavoritesName.setText(userFavoritesTracks.get(0).getTrack_name());
                }
            } else {
                userFavoritesCoverflow.setVisibility(View.GONE);
                userFavoritesName.setVisibility(View.GONE);
            }
        }
    }
}

/*
 * Searches the stored track catalogue as the user types. onCreateView reads the tracks saved as
 * JSON in shared preferences, sorts them by album name and groups them into albums. Each query
 * change or submit then filters tracks by name or tags and albums by name, ignoring case, and puts
 * a fresh adapter into each of the two result lists. A search term passed in the arguments is
 * applied once the data is loaded.
 */
package org.torneza.bhaavsamadhi.ui.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.torneza.bhaavsamadhi.R;
import org.torneza.bhaavsamadhi.models.BhaavSamadhiAlbum;
import org.torneza.bhaavsamadhi.models.BhaavSamadhiAudioTrack;
import org.torneza.bhaavsamadhi.ui.adapters.AlbumsListAdapter;
import org.torneza.bhaavsamadhi.ui.adapters.TracksListAdapter;

public class SearchFragment extends Fragment {

    private RecyclerView searchResultsView;
    private RecyclerView albumsSearchResultsView;
    private SearchView searchField;
    /**
     * Optional starting query from the SEARCH_PARAM argument; null when none was given.
     */
    private String dynamicSearchParam;

    /**
     * Whole catalogue sorted by album name; it stays null when nothing is stored, and the search
     * methods treat that as no results.
     */
    private ArrayList<BhaavSamadhiAudioTrack> allAudioTracks;
    /**
     * Rebuilt from scratch on every search, so results never carry over between keystrokes.
     */
    private ArrayList<BhaavSamadhiAudioTrack> finalAudioTracks;
    /**
     * Albums built from allAudioTracks by populateAlbums, each holding its own tracks.
     */
    private ArrayList<BhaavSamadhiAlbum> albums;
    private ArrayList<BhaavSamadhiAlbum> finalAlbums;

    public SearchFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            dynamicSearchParam = getArguments().getString("SEARCH_PARAM");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_search, container, false);

        this.searchField = view.findViewById(R.id.searchField);
        this.searchResultsView = view.findViewById(R.id.searchResultsView);
        this.albumsSearchResultsView = view.findViewById(R.id.albumsSearchResultsView);

        // The listener is attached before the stored query is applied at the end of this method,
        // so setQuery there runs both searches. Submit also takes focus off the field; typing
        // keeps it.
        searchField.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                searchAudioTracks(s);
                searchAlbums(s);
                searchField.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                searchAudioTracks(s);
                searchAlbums(s);
                return true;
            }
        });

        SharedPreferences sharedPreferences = requireActivity().getSharedPreferences("BhaavSamadhiAppData", Context.MODE_PRIVATE);
        String jsonAudioTracks = sharedPreferences.getString("BhaavSamadhiAudioTracks", null);
        // With nothing stored the key yields null, and Gson returns null for null input, so the
        // block below is skipped and both catalogues stay null.
        BhaavSamadhiAudioTrack[] bhaavSamadhiAudioTracksArray = new Gson().fromJson(jsonAudioTracks, BhaavSamadhiAudioTrack[].class);

        if (bhaavSamadhiAudioTracksArray != null) {
            List<BhaavSamadhiAudioTrack> bhaavSamadhiAudioTracksList = Arrays.asList(bhaavSamadhiAudioTracksArray);
            allAudioTracks = new ArrayList<>(bhaavSamadhiAudioTracksList);
            // String.compareTo is case-sensitive, so for example "Zen" sorts before "aarti".
            allAudioTracks.sort((a, b) -> a.getAlbum_name().compareTo(b.getAlbum_name()));
            populateAlbums();
        }

        if(dynamicSearchParam!=null) {
            // Passing true submits the query, which runs both searches through the listener above
            // with the catalogue already loaded.
            searchField.setQuery(dynamicSearchParam, true);
            searchField.clearFocus();

        }

        return view;
    }

    /**
     * Needs allAudioTracks to be non-null. The first pass keeps one album per distinct value under
     * BhaavSamadhiAlbum.equals, as contains judges it. The second pass gives each album the tracks
     * whose album name matches its name, ignoring case. That list is never empty, because each
     * album was created from one of its own tracks.
     */
    private void populateAlbums() {
        this.albums = new ArrayList<>();
        for (BhaavSamadhiAudioTrack audio : allAudioTracks) {
            BhaavSamadhiAlbum album = new BhaavSamadhiAlbum(audio.getAlbum_name(), audio.getAlbum_type());
            if (!albums.contains(album)) {
                albums.add(album);
            }
        }
        for (BhaavSamadhiAlbum album : albums) {
            ArrayList<BhaavSamadhiAudioTrack> albumTracks = new ArrayList<>();
            for (BhaavSamadhiAudioTrack audio : allAudioTracks) {
                if (album.getAlbumName().equalsIgnoreCase(audio.getAlbum_name())) {
                    albumTracks.add(audio);
                }
            }
            // Subtraction gives ascending order, e.g. track orders 3, 1, 2 become 1, 2, 3, so art
            // URL and album order below come from the lowest-ordered track.
            albumTracks.sort((o1, o2) -> (o1.getTrack_order() - o2.getTrack_order()));
            album.setAlbumArtUrl(albumTracks.get(0).getAlbum_art_url());
            album.setAlbumOrder(albumTracks.get(0).getAlbum_order());
            album.setAudioTracks(albumTracks);
        }

        albums.sort((o1, o2) -> o1.getAlbumName().compareTo(o2.getAlbumName()));

    }

    /**
     * An empty keyword or a missing catalogue leaves the result list empty, so clearing the field
     * clears the shown tracks. A match is a substring found ignoring case in the name or, when
     * present, the tags: keyword "om" matches a track named "Morning Om".
     */
    private void searchAudioTracks(String keyword) {
        this.finalAudioTracks = new ArrayList<>();
        if (!keyword.isEmpty() && allAudioTracks != null && !allAudioTracks.isEmpty()) {
            for (BhaavSamadhiAudioTrack audio : allAudioTracks) {
                if (audio.getTrack_name().toLowerCase().contains(keyword.toLowerCase()) ||
                        (audio.getTrack_tags() != null && audio.getTrack_tags().toLowerCase().contains(keyword.toLowerCase()))) {
                    finalAudioTracks.add(audio);
                }
            }
        }
        populateRecyclerView();
    }

    /**
     * Same rules as track search, but on album name only; the keyword is also handed to the
     * adapter.
     */
    private void searchAlbums(String keyword) {
        this.finalAlbums = new ArrayList<>();
        if (!keyword.isEmpty() && albums != null && !albums.isEmpty()) {
            for (BhaavSamadhiAlbum album : albums) {
                if (album.getAlbumName().toLowerCase().contains(keyword.toLowerCase())) {
                    finalAlbums.add(album);
                }
            }
        }
        populateAlbumRecyclerView(keyword);
    }

    /**
     * A new adapter and layout manager are created on every call, that is on every keystroke,
     * rather than updating the existing list.
     */
    private void populateRecyclerView() {
        final TracksListAdapter adapter = new TracksListAdapter(finalAudioTracks, this.requireActivity());
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        searchResultsView.setLayoutManager(mLayoutManager);
        searchResultsView.setItemAnimator(new DefaultItemAnimator());
        searchResultsView.setAdapter(adapter);
        // Returning false lets the list still handle the touch, for scrolling, while the search
        // field loses focus.
        searchResultsView.setOnTouchListener((v, event) -> {
            searchField.clearFocus();
            return false;
        });
    }

    private void populateAlbumRecyclerView(String keyword) {
        AlbumsListAdapter albumsAdapter = new AlbumsListAdapter(finalAlbums, this.requireActivity(), keyword, true);
        RecyclerView.LayoutManager albumsLayoutManager = new LinearLayoutManager(getActivity());
        albumsSearchResultsView.setLayoutManager(albumsLayoutManager);
        albumsSearchResultsView.setItemAnimator(new DefaultItemAnimator());
        albumsSearchResultsView.setAdapter(albumsAdapter);
        albumsSearchResultsView.setOnTouchListener((v, event) -> {
            searchField.clearFocus();
            return false;
        });
    }

}

/*
 * Builds the library screen from the cached track list. Each time the view is created, it reads a
 * JSON array of tracks from SharedPreferences and sorts every track into one of four categories:
 * bhajans, katha varta, paaraayan or others. It then groups each category into album objects that
 * carry their own tracks. A top TabLayout picks the category, and each category has its own
 * sub-tab bar and RecyclerView, with exactly one pair shown at a time. Sub-tabs swap the list's
 * adapter between albums, all tracks, favorites and, for katha varta only, albums grouped by track
 * artist. Fragment arguments can reopen the screen on a given category and sub-tab.
 */
package org.torneza.bhaavsamadhi.ui.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.torneza.bhaavsamadhi.R;
import org.torneza.bhaavsamadhi.models.BhaavSamadhiAlbum;
import org.torneza.bhaavsamadhi.models.BhaavSamadhiAudioTrack;
import org.torneza.bhaavsamadhi.ui.adapters.AlbumsListAdapter;
import org.torneza.bhaavsamadhi.ui.adapters.TracksListAdapter;
import org.torneza.bhaavsamadhi.utils.ConstantsNUtils;

/**
 * All state lives in instance fields. The lists are filled once per onCreateView and then read by
 * the tab listeners, which build a new adapter on every selection rather than updating an existing
 * one.
 */
public class LibraryFragment extends Fragment {

    /** These are the various top level tabs of different content categories. */
    private TabLayout             topTabBar, bhajanContentTabs, kathaVartaContentTabs, othersContentTabs,
            paaraayanContentTabs;
    /**
     * These are the recyclerviews to dynamically populate the list of available content as per the above categories.
     */
    private RecyclerView          bhajanContents, kathaVartaContents, othersContents, paaraayanContents;

    /**
     * All the cached content is stored here.
     */
    private  ArrayList<BhaavSamadhiAudioTrack> allServiceTracks = new ArrayList<>();

    /**
     * All the various tracks of different categories are stored here for further consumption.
     */
    private final ArrayList<BhaavSamadhiAudioTrack>    allBhajanTracks, allKathaVartaTracks, allOtherTracks, allPaaraayanTracks;
    /** This array shall be used to populate the favorites portion. */
    private ArrayList<BhaavSamadhiAudioTrack>          bhajanFavs, kathaVartaFavs, othersFavs, paaraayansFavs;

    /** For each type of the categories lists of unique names. */
    private final ArrayList<BhaavSamadhiAlbum>         bhajans, kathaVarta, kathaVartaSwaroop, others, paaraayans;

    /**
     * Category and sub-tab positions to open on. Both stay 0 unless arguments supply them.
     * topLevelTabIndex always picks the initial top tab, while nextLevelTabIndex is read only in
     * the restore path of onCreateView.
     */
    private int                        topLevelTabIndex = 0, nextLevelTabIndex = 0;
    /**
     * Only whether this is null matters: non-null selects the restore path in onCreateView, and
     * its text is never read.
     */
    private String                     returnedFromList = null;

    /**
     * Allocates the category lists here so the final fields exist before fetchDataFromCache
     * appends to them. The favorites lists are allocated too, but refreshFavorites replaces them
     * wholesale, which is why those fields are not final.
     */
    public LibraryFragment () {
        allBhajanTracks = new ArrayList<>();
        allKathaVartaTracks = new ArrayList<>();
        allOtherTracks = new ArrayList<>();
        allPaaraayanTracks = new ArrayList<>();

        bhajanFavs = new ArrayList<>();
        kathaVartaFavs = new ArrayList<>();
        othersFavs = new ArrayList<>();
        paaraayansFavs = new ArrayList<>();

        bhajans = new ArrayList<>();
        kathaVarta = new ArrayList<>();
        kathaVartaSwaroop = new ArrayList<>();
        others = new ArrayList<>();
        paaraayans = new ArrayList<>();
    }

    /**
     * Bundle.getInt gives 0 for a missing key and getString gives null, so a bundle without
     * RETURNED takes the default layout in onCreateView.
     */
    @Override
    public void onCreate (@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(this.getArguments() != null) {
            topLevelTabIndex = this.getArguments().getInt("TOP");
            nextLevelTabIndex = this.getArguments().getInt("SECOND");
            // RETURNED is the only key that switches the layout path; TOP and SECOND on their own
            // only feed the index fields.
            returnedFromList = this.getArguments().getString("RETURNED");
        }
    }

    /**
     * Looks up all views, loads the cache, sets the initial category, and only then attaches the
     * tab listeners. The initial select() calls happen while no listener is attached, so they fire
     * no callbacks. That is why each branch below sets visibility, layout manager and adapter
     * itself instead of relying on the listeners.
     */
    @Override
    public View onCreateView (@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container,
                              @Nullable final Bundle savedInstanceState) {

        // Inflate the layout for this fragment.
        View v = inflater.inflate(R.layout.fragment_library, container, false);
        // The four sub-tab bars and four lists, one pair per category, all come from the same
        // inflated layout and are switched by visibility rather than replaced.
        topTabBar = v.findViewById(R.id.topTabBar);
        bhajanContentTabs = v.findViewById(R.id.bhajanContentTabs);
        kathaVartaContentTabs = v.findViewById(R.id.kathaVartaContentTabs);
        othersContentTabs = v.findViewById(R.id.othersContentTabs);
        paaraayanContentTabs = v.findViewById(R.id.paaraayanContentTabs);

        bhajanContents = v.findViewById(R.id.bhajanContents);
        kathaVartaContents = v.findViewById(R.id.kathaVartaContents);
        othersContents = v.findViewById(R.id.othersContents);
        paaraayanContents = v.findViewById(R.id.paaraayanContents);

        //These are some common operations that both if else part gotta run, so putting it here only.

        fetchDataFromCache();

        // This runs after fetchDataFromCache, so every list is filled before any adapter below
        // wraps it. getTabAt returns null for a position outside the bar, so topLevelTabIndex must
        // be a valid top-tab position.
        topTabBar.getTabAt(topLevelTabIndex).select();

        // Restore path: shows the category given by topLevelTabIndex and selects its sub-tab
        // nextLevelTabIndex, which must be a valid position in that category's sub-tab bar or
        // getTabAt yields null.
        if(returnedFromList != null) {
            //This happens when one of the lists of album, when clicked, wants to take the user back to the list of albums.
            switch (topLevelTabIndex) {
                // Exactly one sub-tab bar and one list are made VISIBLE. The other three pairs are
                // set INVISIBLE, so they keep whatever adapter they had but are not drawn.
                case 0: //Bhajans
                    bhajanContentTabs.setVisibility(View.VISIBLE);
                    kathaVartaContentTabs.setVisibility(View.INVISIBLE);
                    othersContentTabs.setVisibility(View.INVISIBLE);
                    paaraayanContentTabs.setVisibility(View.INVISIBLE);

                    bhajanContents.setVisibility(View.VISIBLE);
                    kathaVartaContents.setVisibility(View.INVISIBLE);
                    othersContents.setVisibility(View.INVISIBLE);
                    paaraayanContents.setVisibility(View.INVISIBLE);

                    //Update the UI as per requirement.
                    bhajanContentTabs.getTabAt(nextLevelTabIndex).select();

                    // The list is given a vertical LinearLayoutManager, a default animator and a
                    // new adapter together, so each branch rebuilds it from scratch.
                    LinearLayoutManager bhajanLayoutManager = new LinearLayoutManager(getActivity());
                    bhajanContents.setLayoutManager(bhajanLayoutManager);
                    bhajanContents.setItemAnimator(new DefaultItemAnimator());

                    // The third argument is the category's top-tab position. Every album adapter
                    // in this class passes 0 for bhajans, 1 for katha varta, 2 for others and 3
                    // for paaraayan.
                    AlbumsListAdapter bhajansAdapter = new AlbumsListAdapter(bhajans, getActivity(), 0);
                    bhajanContents.setAdapter(bhajansAdapter);
                    break;

                // Katha varta has two album groupings, so the restore path must choose between
                // them.
                case 1: //Katha Varta
                    bhajanContentTabs.setVisibility(View.INVISIBLE);
                    kathaVartaContentTabs.setVisibility(View.VISIBLE);
                    othersContentTabs.setVisibility(View.INVISIBLE);
                    paaraayanContentTabs.setVisibility(View.INVISIBLE);

                    bhajanContents.setVisibility(View.INVISIBLE);
                    kathaVartaContents.setVisibility(View.VISIBLE);
                    othersContents.setVisibility(View.INVISIBLE);
                    paaraayanContents.setVisibility(View.INVISIBLE);

                    //Update the UI as per requirement.
                    kathaVartaContentTabs.getTabAt(nextLevelTabIndex).select();

                    LinearLayoutManager kathaVartaLayoutManager = new LinearLayoutManager(getActivity());
                    kathaVartaContents.setLayoutManager(kathaVartaLayoutManager);
                    kathaVartaContents.setItemAnimator(new DefaultItemAnimator());

                    AlbumsListAdapter kathaVartaAdapter;
                    // Sub-tab 0 restores albums grouped by album name; any other index restores
                    // albums grouped by track artist. The fourth argument passes the matching
                    // sub-tab position, 0 or 2, which the three-argument form used elsewhere
                    // leaves out.
                    if(nextLevelTabIndex == 0) //Represents Katha Varta list
                        kathaVartaAdapter = new AlbumsListAdapter(kathaVarta, getActivity(), 1, 0);
                    else
                        kathaVartaAdapter = new AlbumsListAdapter(kathaVartaSwaroop, getActivity(), 1, 2);
                    kathaVartaContents.setAdapter(kathaVartaAdapter);
                    break;

                // Others and paaraayan follow the bhajan pattern, differing only in which views
                // and album list they use.
                case 2: //Others
                    bhajanContentTabs.setVisibility(View.INVISIBLE);
                    kathaVartaContentTabs.setVisibility(View.INVISIBLE);
                    othersContentTabs.setVisibility(View.VISIBLE);
                    paaraayanContentTabs.setVisibility(View.INVISIBLE);

                    bhajanContents.setVisibility(View.INVISIBLE);
                    kathaVartaContents.setVisibility(View.INVISIBLE);
                    othersContents.setVisibility(View.VISIBLE);
                    paaraayanContents.setVisibility(View.INVISIBLE);

                    //Update the UI as per requirement.
                    othersContentTabs.getTabAt(nextLevelTabIndex).select();

                    LinearLayoutManager othersLayoutManager = new LinearLayoutManager(getActivity());
                    othersContents.setLayoutManager(othersLayoutManager);
                    othersContents.setItemAnimator(new DefaultItemAnimator());

                    AlbumsListAdapter othersAdapter = new AlbumsListAdapter(others, getActivity(), 2);
                    othersContents.setAdapter(othersAdapter);
                    break;

                case 3: //Paaraayan
                    bhajanContentTabs.setVisibility(View.INVISIBLE);
                    kathaVartaContentTabs.setVisibility(View.INVISIBLE);
                    othersContentTabs.setVisibility(View.INVISIBLE);
                    paaraayanContentTabs.setVisibility(View.VISIBLE);

                    bhajanContents.setVisibility(View.INVISIBLE);
                    kathaVartaContents.setVisibility(View.INVISIBLE);
                    othersContents.setVisibility(View.INVISIBLE);
                    paaraayanContents.setVisibility(View.VISIBLE);

                    //Update the UI as per requirement.
                    paaraayanContentTabs.getTabAt(nextLevelTabIndex).select();

                    LinearLayoutManager paaraayanLayoutManager = new LinearLayoutManager(getActivity());
                    paaraayanContents.setLayoutManager(paaraayanLayoutManager);
                    paaraayanContents.setItemAnimator(new DefaultItemAnimator());

                    // Paaraayan albums are tagged with category number 3.
                    AlbumsListAdapter paaraayanAdapter = new AlbumsListAdapter(paaraayans, getActivity(), 3);
                    paaraayanContents.setAdapter(paaraayanAdapter);
                    break;
            }
        } else {
            //Default creation settings.
            bhajanContentTabs.setVisibility(View.VISIBLE);
            kathaVartaContentTabs.setVisibility(View.INVISIBLE);
            othersContentTabs.setVisibility(View.INVISIBLE);
            paaraayanContentTabs.setVisibility(View.INVISIBLE);

            bhajanContents.setVisibility(View.VISIBLE);
            kathaVartaContents.setVisibility(View.INVISIBLE);
            othersContents.setVisibility(View.INVISIBLE);
            paaraayanContents.setVisibility(View.INVISIBLE);

            //Update the UI as per requirement.
            bhajanContentTabs.getTabAt(0).select();

            // This repeats the restore path's bhajan setup because the listeners that would
            // normally do it are not attached yet.
            LinearLayoutManager bhajanLayoutManager = new LinearLayoutManager(getActivity());
            bhajanContents.setLayoutManager(bhajanLayoutManager);
            bhajanContents.setItemAnimator(new DefaultItemAnimator());
            AlbumsListAdapter bhajansAdapter = new AlbumsListAdapter(bhajans, getActivity(), 0);
            bhajanContents.setAdapter(bhajansAdapter);
        }

        // Switching category shows that category's pair of views, moves its sub-tab bar back to
        // position 0, and rebuilds its album list. The sub-tab listeners are attached below, so
        // they exist by the time a user taps here. The select() call therefore also fires the
        // sub-tab listener when tab 0 was not already selected, and the adapter set later in this
        // switch is the one left showing.
        topTabBar.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected (TabLayout.Tab tab) {
                // Positions follow the top bar's tab order: 0 bhajans, 1 katha varta, 2 others, 3
                // paaraayan. Any other position changes nothing.
                int position = tab.getPosition();

                switch (position) {
                    case 0: //Bhajans
                        bhajanContentTabs.setVisibility(View.VISIBLE);
                        kathaVartaContentTabs.setVisibility(View.INVISIBLE);
                        othersContentTabs.setVisibility(View.INVISIBLE);
                        paaraayanContentTabs.setVisibility(View.INVISIBLE);

                        bhajanContents.setVisibility(View.VISIBLE);
                        kathaVartaContents.setVisibility(View.INVISIBLE);
                        othersContents.setVisibility(View.INVISIBLE);
                        paaraayanContents.setVisibility(View.INVISIBLE);

                        //Update the UI as per requirement.
                        bhajanContentTabs.getTabAt(0).select();

                        LinearLayoutManager bhajanLayoutManager = new LinearLayoutManager(getActivity());
                        bhajanContents.setLayoutManager(bhajanLayoutManager);
                        bhajanContents.setItemAnimator(new DefaultItemAnimator());
                        AlbumsListAdapter bhajansAdapter = new AlbumsListAdapter(bhajans, getActivity(), 0);
                        bhajanContents.setAdapter(bhajansAdapter);
                        break;
                    case 1: //Katha Varta
                        bhajanContentTabs.setVisibility(View.INVISIBLE);
                        kathaVartaContentTabs.setVisibility(View.VISIBLE);
                        othersContentTabs.setVisibility(View.INVISIBLE);
                        paaraayanContentTabs.setVisibility(View.INVISIBLE);

                        bhajanContents.setVisibility(View.INVISIBLE);
                        kathaVartaContents.setVisibility(View.VISIBLE);
                        othersContents.setVisibility(View.INVISIBLE);
                        paaraayanContents.setVisibility(View.INVISIBLE);

                        //Update the UI as per requirement.
                        kathaVartaContentTabs.getTabAt(0).select();

                        LinearLayoutManager kathaVartaLayoutManager = new LinearLayoutManager(getActivity());
                        kathaVartaContents.setLayoutManager(kathaVartaLayoutManager);
                        kathaVartaContents.setItemAnimator(new DefaultItemAnimator());
                        // Uses the album-name grouping, which matches sub-tab 0 selected just
                        // above.
                        AlbumsListAdapter kathaVartaAdapter = new AlbumsListAdapter(kathaVarta, getActivity(), 1);
                        kathaVartaContents.setAdapter(kathaVartaAdapter);
                        break;
                    case 2: //Others
                        bhajanContentTabs.setVisibility(View.INVISIBLE);
                        kathaVartaContentTabs.setVisibility(View.INVISIBLE);
                        othersContentTabs.setVisibility(View.VISIBLE);
                        paaraayanContentTabs.setVisibility(View.INVISIBLE);

                        bhajanContents.setVisibility(View.INVISIBLE);
                        kathaVartaContents.setVisibility(View.INVISIBLE);
                        othersContents.setVisibility(View.VISIBLE);
                        paaraayanContents.setVisibility(View.INVISIBLE);

                        //Update the UI as per requirement.
                        othersContentTabs.getTabAt(0).select();

                        LinearLayoutManager othersLayoutManager = new LinearLayoutManager(getActivity());
                        othersContents.setLayoutManager(othersLayoutManager);
                        othersContents.setItemAnimator(new DefaultItemAnimator());
                        AlbumsListAdapter othersAdapter = new AlbumsListAdapter(others, getActivity(), 2);
                        othersContents.setAdapter(othersAdapter);
                        break;
                    case 3: //Paaraayan
                        bhajanContentTabs.setVisibility(View.INVISIBLE);
                        kathaVartaContentTabs.setVisibility(View.INVISIBLE);
                        othersContentTabs.setVisibility(View.INVISIBLE);
                        paaraayanContentTabs.setVisibility(View.VISIBLE);

                        bhajanContents.setVisibility(View.INVISIBLE);
                        kathaVartaContents.setVisibility(View.INVISIBLE);
                        othersContents.setVisibility(View.INVISIBLE);
                        paaraayanContents.setVisibility(View.VISIBLE);

                        //Update the UI as per requirement.
                        paaraayanContentTabs.getTabAt(0).select();

                        LinearLayoutManager paaraayanLayoutManager = new LinearLayoutManager(getActivity());
                        paaraayanContents.setLayoutManager(paaraayanLayoutManager);
                        paaraayanContents.setItemAnimator(new DefaultItemAnimator());
                        AlbumsListAdapter paaraayanAdapter = new AlbumsListAdapter(paaraayans, getActivity(), 3);
                        paaraayanContents.setAdapter(paaraayanAdapter);
                        break;
                }
            }

            // Leaving a tab needs no cleanup, because the next selection rebuilds everything it
            // shows.
            @Override
            public void onTabUnselected (TabLayout.Tab tab) {

            }

            // Tapping the current category again does nothing, so its sub-tab and list stay as
            // they are.
            @Override
            public void onTabReselected (TabLayout.Tab tab) {

            }
        });

        // Bhajan sub-tabs are 0 albums, 1 all tracks and 2 favorites. Each selection replaces the
        // adapter rather than updating it.
        bhajanContentTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected (TabLayout.Tab tab) {
                int position = tab.getPosition();

                switch (position) {
                    case 0: //Albums
                        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
                        bhajanContents.setLayoutManager(layoutManager);
                        bhajanContents.setItemAnimator(new DefaultItemAnimator());
                        AlbumsListAdapter bhajansAdapter = new AlbumsListAdapter(bhajans, getActivity(), 0);
                        bhajanContents.setAdapter(bhajansAdapter);
                        break;
                    case 1: //All Tracks
                        LinearLayoutManager allTracksLayoutManager = new LinearLayoutManager(getActivity());
                        bhajanContents.setLayoutManager(allTracksLayoutManager);
                        bhajanContents.setItemAnimator(new DefaultItemAnimator());
                        // allBhajanTracks is passed directly, so the adapter shows tracks in the
                        // album-name order set in fetchDataFromCache, not grouped by track order.
                        TracksListAdapter allTracksAdapter = new TracksListAdapter(allBhajanTracks, getActivity());
                        bhajanContents.setAdapter(allTracksAdapter);
                        break;
                    case 2: //Favorites
                        // refreshFavorites must run before the adapter is built. It assigns a new
                        // list to bhajanFavs, so reading the field first would show the old list
                        // without favorites changed since the screen opened.
                        refreshFavorites();

                        LinearLayoutManager favoritesLayoutManager = new LinearLayoutManager(getActivity());
                        bhajanContents.setLayoutManager(favoritesLayoutManager);
                        bhajanContents.setItemAnimator(new DefaultItemAnimator());
                        TracksListAdapter favoritesAdapter = new TracksListAdapter(bhajanFavs, getActivity());
                        bhajanContents.setAdapter(favoritesAdapter);
                        break;
                }
            }

            @Override
            public void onTabUnselected (TabLayout.Tab tab) {

            }

            // Reselecting a sub-tab keeps the current adapter, so favorites changed meanwhile
            // appear only after switching to another sub-tab and back.
            @Override
            public void onTabReselected (TabLayout.Tab tab) {

            }
        });

        // Katha varta has four sub-tabs: 0 albums by album name, 1 all its tracks, 2 albums
        // grouped by track artist, and 3 favorites. Favorites here sits at position 3, not 2 as in
        // the other categories.
        kathaVartaContentTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected (TabLayout.Tab tab) {
                int position = tab.getPosition();

                switch (position) {
                    case 0: //Albums
                        LinearLayoutManager kathaVartaLayoutManager = new LinearLayoutManager(getActivity());
                        kathaVartaContents.setLayoutManager(kathaVartaLayoutManager);
                        kathaVartaContents.setItemAnimator(new DefaultItemAnimator());
                        AlbumsListAdapter kathaVartaAdapter = new AlbumsListAdapter(kathaVarta, getActivity(), 1);
                        kathaVartaContents.setAdapter(kathaVartaAdapter);
                        break;

                    case 1: //Katha Varta
                        LinearLayoutManager allTracksLayoutManager = new LinearLayoutManager(getActivity());
                        kathaVartaContents.setLayoutManager(allTracksLayoutManager);
                        kathaVartaContents.setItemAnimator(new DefaultItemAnimator());
                        TracksListAdapter allTracksAdapter = new TracksListAdapter(allKathaVartaTracks, getActivity());
                        kathaVartaContents.setAdapter(allTracksAdapter);
                        break;

                    case 2: //Swaroop
                        LinearLayoutManager swaroopLayoutManager = new LinearLayoutManager(getActivity());
                        kathaVartaContents.setLayoutManager(swaroopLayoutManager);
                        kathaVartaContents.setItemAnimator(new DefaultItemAnimator());
                        // The artist grouping comes from kathaVartaSwaroop, which is built only
                        // from tracks with a non-empty artist. The fourth argument 2 is this
                        // sub-tab's position.
                        AlbumsListAdapter swaroopAdapter = new AlbumsListAdapter(kathaVartaSwaroop, getActivity(), 1, 2);
                        kathaVartaContents.setAdapter(swaroopAdapter);
                        break;

                    case 3: //Favorites
                        // Rebuilds all four favorites lists, although only kathaVartaFavs is read
                        // here.
                        refreshFavorites();

                        LinearLayoutManager favoritesLayoutManager = new LinearLayoutManager(getActivity());
                        kathaVartaContents.setLayoutManager(favoritesLayoutManager);
                        kathaVartaContents.setItemAnimator(new DefaultItemAnimator());
                        TracksListAdapter favoritesAdapter = new TracksListAdapter(kathaVartaFavs, getActivity());
                        kathaVartaContents.setAdapter(favoritesAdapter);

                        break;
                }
            }

            @Override
            public void onTabUnselected (TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected (TabLayout.Tab tab) {

            }
        });

        // Others has the same three sub-tabs as bhajans. It holds every track whose type matched
        // none of the named categories.
        othersContentTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected (TabLayout.Tab tab) {
                int position = tab.getPosition();

                switch (position) {
                    case 0: //Albums
                        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
                        othersContents.setLayoutManager(layoutManager);
                        othersContents.setItemAnimator(new DefaultItemAnimator());
                        AlbumsListAdapter othersAdapter = new AlbumsListAdapter(others, getActivity(), 2);
                        othersContents.setAdapter(othersAdapter);
                        break;

                    case 1: //All Tracks
                        LinearLayoutManager allTracksLayoutManager = new LinearLayoutManager(getActivity());
                        othersContents.setLayoutManager(allTracksLayoutManager);
                        othersContents.setItemAnimator(new DefaultItemAnimator());
                        TracksListAdapter allTracksAdapter = new TracksListAdapter(allOtherTracks, getActivity());
                        othersContents.setAdapter(allTracksAdapter);
                        break;

                    case 2: //Favorites
                        refreshFavorites();

                        LinearLayoutManager favoritesLayoutManager = new LinearLayoutManager(getActivity());
                        othersContents.setLayoutManager(favoritesLayoutManager);
                        othersContents.setItemAnimator(new DefaultItemAnimator());
                        TracksListAdapter favoritesAdapter = new TracksListAdapter(othersFavs, getActivity());
                        othersContents.setAdapter(favoritesAdapter);
                        break;
                }
            }

            @Override
            public void onTabUnselected (TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected (TabLayout.Tab tab) {

            }
        });

        // Paaraayan has the same three sub-tabs as bhajans and others.
        paaraayanContentTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected (TabLayout.Tab tab) {
                int position = tab.getPosition();

                switch (position) {
                    case 0: //Albums
                        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
                        paaraayanContents.setLayoutManager(layoutManager);
                        paaraayanContents.setItemAnimator(new DefaultItemAnimator());
                        AlbumsListAdapter paaraayanAdapter = new AlbumsListAdapter(paaraayans, getActivity(), 3);
                        paaraayanContents.setAdapter(paaraayanAdapter);
                        break;

                    case 1: //All Tracks
                        LinearLayoutManager allTracksLayoutManager = new LinearLayoutManager(getActivity());
                        paaraayanContents.setLayoutManager(allTracksLayoutManager);
                        paaraayanContents.setItemAnimator(new DefaultItemAnimator());
                        TracksListAdapter allTracksAdapter = new TracksListAdapter(allPaaraayanTracks, getActivity());
                        paaraayanContents.setAdapter(allTracksAdapter);
                        break;

                    case 2: //Favorites
                        refreshFavorites();

                        LinearLayoutManager favoritesLayoutManager = new LinearLayoutManager(getActivity());
                        paaraayanContents.setLayoutManager(favoritesLayoutManager);
                        paaraayanContents.setItemAnimator(new DefaultItemAnimator());
                        TracksListAdapter favoritesAdapter = new TracksListAdapter(paaraayansFavs, getActivity());
                        paaraayanContents.setAdapter(favoritesAdapter);
                        break;
                }
            }

            @Override
            public void onTabUnselected (TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected (TabLayout.Tab tab) {

            }
        });

        // The listeners capture this fragment's fields, so they read the lists as
        // fetchDataFromCache left them, and favorites as refreshFavorites last replaced them.
        return v;
    }

    /**
     * Loads the cached JSON array and splits it by album type into per-category track lists,
     * favorites lists and unique album lists. It then sorts the tracks and calls populateAlbums.
     * It only appends to the lists and never clears them first.
     */
    private void fetchDataFromCache() {

        // requireActivity throws IllegalStateException when the fragment is not attached, so this
        // must run while attached, as it does from onCreateView.
        SharedPreferences prefs = requireActivity().getSharedPreferences("BhaavSamadhiAppData", Context.MODE_PRIVATE);
        // A missing key gives null, and Gson.fromJson returns null for null input. With no cached
        // data, everything below is skipped and all lists stay empty.
        String json = prefs.getString("BhaavSamadhiAudioTracks", null);
        Gson gson = new Gson();

        BhaavSamadhiAudioTrack[] albumItems = gson.fromJson(json, BhaavSamadhiAudioTrack[].class);
        if(albumItems != null) {
            // Arrays.asList returns a fixed-size view, so it is copied into a growable ArrayList.
            List<BhaavSamadhiAudioTrack> trackList = Arrays.asList(albumItems);
            allServiceTracks = new ArrayList<>(trackList);

            // An empty JSON array yields an empty list, which also skips the sorting and
            // populateAlbums.
            if(!allServiceTracks.isEmpty()) {
                for(BhaavSamadhiAudioTrack temp: allServiceTracks) {
                    // Categories are matched case-insensitively: bhajans and paaraayan against
                    // string resources, katha varta against a literal. For example, a type of
                    // "KATHA VARTA" takes the second branch. equalsIgnoreCase(null) is false, so a
                    // track with no type falls through to others.
                    if(getResources().getString(R.string.title_tab_bhajans).equalsIgnoreCase(temp.getAlbum_type())) {
                        allBhajanTracks.add(temp);

                        // isSongInFavorites is checked once per track at load. refreshFavorites
                        // repeats the same test later to pick up changes.
                        if(ConstantsNUtils.isSongInFavorites(requireContext(), temp)) bhajanFavs.add(temp);

                        BhaavSamadhiAlbum tempAlbum = new BhaavSamadhiAlbum(temp.getAlbum_name(), temp.getAlbum_type());

                        // contains relies on BhaavSamadhiAlbum.equals to decide whether two tracks
                        // share an album. The first track seen for an album creates its entry, and
                        // later ones are skipped.
                        if(!bhajans.contains(tempAlbum)) bhajans.add(tempAlbum);
                    } else if("Katha Varta".equalsIgnoreCase(temp.getAlbum_type())) {
                        allKathaVartaTracks.add(temp);

                        if(ConstantsNUtils.isSongInFavorites(requireContext(), temp)) kathaVartaFavs.add(temp);

                        BhaavSamadhiAlbum tempAlbum = new BhaavSamadhiAlbum(temp.getAlbum_name(), temp.getAlbum_type());

                        if(!kathaVarta.contains(tempAlbum)) kathaVarta.add(tempAlbum);

                        // Only tracks with a non-null, non-empty artist feed the artist grouping.
                        // The album's name field holds the artist, and populateAlbums matches
                        // tracks against it by artist.
                        if(temp.getTrack_artist() != null && !temp.getTrack_artist().isEmpty()) {
                            BhaavSamadhiAlbum swaroopAlbum = new BhaavSamadhiAlbum(temp.getTrack_artist(),
                                    temp.getAlbum_type());

                            if(!kathaVartaSwaroop.contains(swaroopAlbum)) kathaVartaSwaroop.add(swaroopAlbum);
                        }

                    } else if(getResources().getString(R.string.title_tab_paaraayan).equalsIgnoreCase(temp.getAlbum_type())) {
                        // Paaraayan is tested after katha varta; each track lands in exactly one
                        // category, the first branch that matches.
                        allPaaraayanTracks.add(temp);

                        if(ConstantsNUtils.isSongInFavorites(requireContext(), temp)) paaraayansFavs.add(temp);

                        BhaavSamadhiAlbum tempAlbum = new BhaavSamadhiAlbum(temp.getAlbum_name(), temp.getAlbum_type());

                        if(!paaraayans.contains(tempAlbum)) paaraayans.add(tempAlbum);
                    } else {
                        // Fallback for every type not matched above, including a null type.
                        allOtherTracks.add(temp);

                        if(ConstantsNUtils.isSongInFavorites(requireContext(), temp)) othersFavs.add(temp);

                        BhaavSamadhiAlbum tempAlbum = new BhaavSamadhiAlbum(temp.getAlbum_name(), temp.getAlbum_type());

                        if(!others.contains(tempAlbum)) others.add(tempAlbum);
                    }
                }

                // Sorts each category's full track list by album name with String.compareTo, which
                // is case-sensitive, so "Zeta" sorts before "alpha". List.sort is stable, so
                // tracks within one album keep their cached order.
                allBhajanTracks.sort((o1, o2) -> o1.getAlbum_name().compareTo(o2.getAlbum_name()));

                allKathaVartaTracks.sort((o1, o2) -> o1.getAlbum_name().compareTo(o2.getAlbum_name()));

                allPaaraayanTracks.sort((o1, o2) -> o1.getAlbum_name().compareTo(o2.getAlbum_name()));

                allOtherTracks.sort((o1, o2) -> o1.getAlbum_name().compareTo(o2.getAlbum_name()));

                // populateAlbums must run after both the album lists and the track lists are
                // complete, because it gathers each album's tracks from them.
                populateAlbums();
            }
        }
    }

    /**
     * For each album list: collects the matching tracks, orders them by track order, copies album
     * art URL and album order from the first of them, attaches the tracks, and finally sorts the
     * albums by name. Each album scans its category's whole track list, so the work grows with
     * albums times tracks.
     */
    private void populateAlbums () {
        for (BhaavSamadhiAlbum album : bhajans) {
            ArrayList<BhaavSamadhiAudioTrack> tempTracks = new ArrayList<>();
            for(BhaavSamadhiAudioTrack tt: allBhajanTracks) {
                // Names are compared case-insensitively here, while albums were deduplicated by
                // BhaavSamadhiAlbum.equals. The track that created an album carries the same name,
                // so tempTracks holds at least that track when get(0) reads it.
                if(album.getAlbumName().equalsIgnoreCase(tt.getAlbum_name())) {
                    tempTracks.add(tt);
                }
            }
            // Ascending track order by int subtraction. For example, orders 3, 1, 2 become 1, 2,
            // 3, and the album takes its art and order from the track with order 1.
            tempTracks.sort((o1, o2) -> o1.getTrack_order() - o2.getTrack_order());
            album.setAlbumArtUrl(tempTracks.get(0).getAlbum_art_url());
            album.setAlbumOrder(tempTracks.get(0).getAlbum_order());
            album.setAudioTracks(tempTracks);
        }

        // Albums are sorted by name, case-sensitively, after their tracks are attached. The album
        // order copied above is stored but plays no part in this sort.
        bhajans.sort((o1, o2) -> o1.getAlbumName().compareTo(o2.getAlbumName()));

        for (BhaavSamadhiAlbum album : kathaVarta) {
            ArrayList<BhaavSamadhiAudioTrack> tempTracks = new ArrayList<>();
            for(BhaavSamadhiAudioTrack tt: allKathaVartaTracks) {
                if(album.getAlbumName().equalsIgnoreCase(tt.getAlbum_name())) {
                    tempTracks.add(tt);
                }
            }
            tempTracks.sort((o1, o2) -> o1.getTrack_order() - o2.getTrack_order());
            album.setAlbumArtUrl(tempTracks.get(0).getAlbum_art_url());
            album.setAlbumOrder(tempTracks.get(0).getAlbum_order());
            album.setAudioTracks(tempTracks);
        }

        kathaVarta.sort((o1, o2) -> o1.getAlbumName().compareTo(o2.getAlbumName()));

        // Artist albums are filled from the katha varta tracks by matching track artist instead of
        // album name, so one artist album can span tracks from several named albums.
        for (BhaavSamadhiAlbum album : kathaVartaSwaroop) {
            ArrayList<BhaavSamadhiAudioTrack> tempTracks = new ArrayList<>();
            for(BhaavSamadhiAudioTrack tt: allKathaVartaTracks) {
                if(album.getAlbumName().equalsIgnoreCase(tt.getTrack_artist())) {
                    tempTracks.add(tt);
                }
            }
            tempTracks.sort((o1, o2) -> o1.getTrack_order() - o2.getTrack_order());
            // Art and album order come from the artist's lowest-ordered track, whichever named
            // album that track belongs to.
            album.setAlbumArtUrl(tempTracks.get(0).getAlbum_art_url());
            album.setAlbumOrder(tempTracks.get(0).getAlbum_order());
            album.setAudioTracks(tempTracks);
        }

        kathaVartaSwaroop.sort((o1, o2) -> o1.getAlbumName().compareTo(o2.getAlbumName()));

        // Others and paaraayan repeat the same steps over their own album and track lists.
        for (BhaavSamadhiAlbum album : others) {
            ArrayList<BhaavSamadhiAudioTrack> tempTracks = new ArrayList<>();
            for(BhaavSamadhiAudioTrack tt: allOtherTracks) {
                if(album.getAlbumName().equalsIgnoreCase(tt.getAlbum_name())) {
                    tempTracks.add(tt);
                }
            }
            tempTracks.sort((o1, o2) -> o1.getTrack_order() - o2.getTrack_order());
            album.setAlbumArtUrl(tempTracks.get(0).getAlbum_art_url());
            album.setAlbumOrder(tempTracks.get(0).getAlbum_order());
            album.setAudioTracks(tempTracks);
        }

        others.sort((o1, o2) -> o1.getAlbumName().compareTo(o2.getAlbumName()));

        for (BhaavSamadhiAlbum album : paaraayans) {
            ArrayList<BhaavSamadhiAudioTrack> tempTracks = new ArrayList<>();
            for(BhaavSamadhiAudioTrack tt: allPaaraayanTracks) {
                if(album.getAlbumName().equalsIgnoreCase(tt.getAlbum_name())) {
                    tempTracks.add(tt);
                }
            }
            tempTracks.sort((o1, o2) -> o1.getTrack_order() - o2.getTrack_order());
            album.setAlbumArtUrl(tempTracks.get(0).getAlbum_art_url());
            album.setAlbumOrder(tempTracks.get(0).getAlbum_order());
            album.setAudioTracks(tempTracks);
        }
        paaraayans.sort((o1, o2) -> o1.getAlbumName().compareTo(o2.getAlbumName()));
    }

    /**
     * Rebuilds the four favorites lists so a track favorited or removed since the screen loaded is
     * reflected. New lists are assigned instead of clearing the old ones, so an adapter already
     * holding an old list keeps showing it. Each favorites tab therefore builds a new adapter
     * right after calling this.
     */
    private void refreshFavorites () {
        bhajanFavs = new ArrayList<>();
        kathaVartaFavs = new ArrayList<>();
        othersFavs = new ArrayList<>();
        paaraayansFavs = new ArrayList<>();

        // Iterates allServiceTracks, the full cached list. Its category tests run in the same
        // order as in fetchDataFromCache, so each track lands in the same category's favorites
        // list both times.
        for(BhaavSamadhiAudioTrack temp: allServiceTracks) {
            if(getResources().getString(R.string.title_tab_bhajans).equalsIgnoreCase(temp.getAlbum_type())) {
                if(ConstantsNUtils.isSongInFavorites(requireContext(), temp)) bhajanFavs.add(temp);

            } else if("Katha Varta".equalsIgnoreCase(temp.getAlbum_type())) {
                if(ConstantsNUtils.isSongInFavorites(requireContext(), temp)) kathaVartaFavs.add(temp);

            } else if(getResources().getString(R.string.title_tab_paaraayan).equalsIgnoreCase(temp.getAlbum_type())) {
                if(ConstantsNUtils.isSongInFavorites(requireContext(), temp)) paaraayansFavs.add(temp);

            } else {

                // Catch-all for unmatched or null types, mirroring the others branch of
                // fetchDataFromCache.
                if(ConstantsNUtils.isSongInFavorites(requireContext(), temp)) othersFavs.add(temp);
            }
        }
    }

}

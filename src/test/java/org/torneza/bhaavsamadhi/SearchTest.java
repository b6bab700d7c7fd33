/*
 * Checks the search screen through its SearchView: each query updates two result lists, one of
 * tracks and one of albums, which are read row by row with Screen.texts. A tapped album result
 * opens a TracksListFragment in the navigation host. Back must then restore the search fragment
 * with its query and album results intact.
 */
package org.torneza.bhaavsamadhi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.SearchView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.torneza.bhaavsamadhi.ui.fragments.SearchFragment;
import org.torneza.bhaavsamadhi.ui.fragments.partials.TracksListFragment;

import java.util.Arrays;
import java.util.Collections;

import host.StartApp;

/** Search finds tracks by name or tags and albums by name; an album opens and Back returns to the query. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Rule
    public final StartApp.Running running = new StartApp.Running();

    @Test
    public void typingFindsTracksByTagsAndAlbumsByNameAndBackReturnsToTheQuery() {
        MainActivity main = StartApp.launch();
        View search = Screen.nav(main, R.id.navigation_search, "SEARCH").getView();
        SearchView field = search.findViewById(R.id.searchField);
        // setQuery with submit false relies on the fragment reacting to text changes rather than
        // to a submit.
        field.setQuery("kirtan", false);
        // Neither track name contains the query, so both tracks are found by their tags, and no
        // album name contains it.
        assertEquals(Arrays.asList("Govind Bolo", "Radhe Radhe"), Screen.texts(search, R.id.searchResultsView, R.id.trackListTrackName));
        assertEquals(Collections.emptyList(), Screen.texts(search, R.id.albumsSearchResultsView, R.id.albumListAlbumName));

        // Matching ignores case: the lower-case query finds Shyam Sundar.
        field.setQuery("sundar", false);
        assertEquals(Arrays.asList("Shyam Sundar"), Screen.texts(search, R.id.searchResultsView, R.id.trackListTrackName));

        field.setQuery("Sangrah", false);
        assertEquals(Arrays.asList("Aarti Sangrah"), Screen.texts(search, R.id.albumsSearchResultsView, R.id.albumListAlbumName));
        // Clicks the clickable item of the first album row, which replaces the search fragment in
        // the navigation host.
        Screen.click(Screen.row(search, R.id.albumsSearchResultsView, 0), R.id.albumListClickableItem);
        assertTrue(Screen.shown(main) instanceof TracksListFragment);
        assertEquals(Arrays.asList("Sandhya Aarti", "Mangal Aarti"),
                Screen.texts(Screen.shown(main).getView(), R.id.tracksListRecyclerView, R.id.trackListTrackName));

        // After Back the search fragment's view is a new one, so the field and list are looked up
        // again instead of reusing search.
        Screen.back(main);
        assertTrue(Screen.shown(main) instanceof SearchFragment);
        View back = Screen.shown(main).getView();
        assertEquals("Sangrah", ((SearchView) back.findViewById(R.id.searchField)).getQuery().toString());
        assertEquals(Arrays.asList("Aarti Sangrah"), Screen.texts(back, R.id.albumsSearchResultsView, R.id.albumListAlbumName));
    }
}

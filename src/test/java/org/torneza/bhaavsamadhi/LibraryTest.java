/*
 * Drives the Library screen through the Screen helper: it navigates there, selects the top tab bar
 * and each category's content tabs by index, and reads the names in a list's rows. One test opens
 * an album from the Katha Varta category into a TracksListFragment and goes Back. It then checks
 * that both tab selections, the list's visibility and its contents survive the return. The other
 * test walks the category tabs and the favorites filter.
 */
package org.torneza.bhaavsamadhi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.torneza.bhaavsamadhi.ui.fragments.LibraryFragment;
import org.torneza.bhaavsamadhi.ui.fragments.partials.TracksListFragment;

import java.util.Arrays;

import host.StartApp;

/** The library splits the catalogue by album type; an album opens its list and Back restores the tabs. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    @Rule
    public final StartApp.Running running = new StartApp.Running();

    @Test
    public void swaroopAlbumOpensItsTracksAndBackRestoresTheTabs() {
        MainActivity main = StartApp.launch();
        View library = Screen.nav(main, R.id.navigation_library, "LIBRARY").getView();
        // Before any tab is touched, the first category lists its bhajan albums by name, in this
        // order.
        assertEquals(Arrays.asList("Bhaav Dhara", "Prem Sudha"), Screen.texts(library, R.id.bhajanContents, R.id.albumListAlbumName));

        Screen.tab(library, R.id.topTabBar, 1);
        // Top tab 1 and then content tab 2 show the Katha Varta album list, ordered Sant Vivek,
        // Swami Anand.
        Screen.tab(library, R.id.kathaVartaContentTabs, 2);
        assertEquals(Arrays.asList("Sant Vivek", "Swami Anand"), Screen.texts(library, R.id.kathaVartaContents, R.id.albumListAlbumName));
        // Row 1 is the second album, Swami Anand, and its clickable item replaces the library with
        // that album's track list.
        Screen.click(Screen.row(library, R.id.kathaVartaContents, 1), R.id.albumListClickableItem);

        View list = Screen.shown(main).getView();
        assertTrue(Screen.shown(main) instanceof TracksListFragment);
        assertEquals(Arrays.asList("Katha Pravah", "Bhakti Marg"), Screen.texts(list, R.id.tracksListRecyclerView, R.id.trackListTrackName));

        // Back pops the track list. The asserts that follow need the library rebuilt with the same
        // tabs, not reset to the first ones.
        Screen.back(main);
        assertTrue(Screen.shown(main) instanceof LibraryFragment);
        View back = Screen.shown(main).getView();
        assertEquals(1, Screen.selectedTab(back, R.id.topTabBar));
        assertEquals(2, Screen.selectedTab(back, R.id.kathaVartaContentTabs));
        assertEquals(View.VISIBLE, back.findViewById(R.id.kathaVartaContents).getVisibility());
        assertEquals(Arrays.asList("Sant Vivek", "Swami Anand"), Screen.texts(back, R.id.kathaVartaContents, R.id.albumListAlbumName));
    }

    @Test
    public void eachCategoryListsItsTracksAndFavorites() {
        MainActivity main = StartApp.launch();
        View library = Screen.nav(main, R.id.navigation_library, "LIBRARY").getView();
        Screen.tab(library, R.id.topTabBar, 2);
        Screen.tab(library, R.id.othersContentTabs, 1);
        assertEquals(Arrays.asList("Sandhya Aarti", "Mangal Aarti"), Screen.texts(library, R.id.othersContents, R.id.trackListTrackName));
        // Marking row 1, Mangal Aarti, as a favorite is what makes it the only entry once content
        // tab 2 is chosen.
        Screen.click(Screen.row(library, R.id.othersContents, 1), R.id.trackListFavButton);
        Screen.tab(library, R.id.othersContentTabs, 2);
        assertEquals(Arrays.asList("Mangal Aarti"), Screen.texts(library, R.id.othersContents, R.id.trackListTrackName));
        // Top tab 3, content tab 1, lists tracks rather than albums, as the trackListTrackName row
        // id read here shows.
        Screen.tab(library, R.id.topTabBar, 3);
        Screen.tab(library, R.id.paaraayanContentTabs, 1);
        assertEquals(Arrays.asList("Adhyay Ek", "Adhyay Do"), Screen.texts(library, R.id.paaraayanContents, R.id.trackListTrackName));
    }
}

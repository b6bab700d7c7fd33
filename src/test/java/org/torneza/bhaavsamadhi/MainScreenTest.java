/*
 * Checks the main activity after a normal launch. The bottom navigation swaps the fragment in
 * nav_host_fragment, Back asks before finishing, and Home builds its new-release and featured rows
 * from the cached data. shown() idles the main looper first, so it must be called after each
 * change before the hosted fragment is read. One test edits the cached playlists and then leaves
 * Home and returns, so that Home is rebuilt from the edit.
 */
package org.torneza.bhaavsamadhi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.torneza.bhaavsamadhi.services.MediaPlayerService;
import org.torneza.bhaavsamadhi.ui.fragments.DownloadsFragment;
import org.torneza.bhaavsamadhi.ui.fragments.HomeFragment;
import org.torneza.bhaavsamadhi.ui.fragments.LibraryFragment;
import org.torneza.bhaavsamadhi.ui.fragments.SearchFragment;
import org.torneza.bhaavsamadhi.ui.fragments.partials.TracksListFragment;

import host.StartApp;

/** The main screen's navigation and exit, and what Home makes of the fetched data. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Rule
    public final StartApp.Running running = new StartApp.Running();
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        main = StartApp.launch();
    }

    private Fragment shown() {
        // Fragment transactions commit on a later looper turn. Without idling, the previous screen
        // would still be returned.
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
    }

    @Test
    public void eachNavigationItemShowsItsScreen() {
        BottomNavigationView navigation = main.findViewById(R.id.nav_view);
        assertTrue(shown() instanceof HomeFragment);
        navigation.setSelectedItemId(R.id.navigation_library);
        assertTrue(shown() instanceof LibraryFragment);
        navigation.setSelectedItemId(R.id.navigation_search);
        assertTrue(shown() instanceof SearchFragment);
        navigation.setSelectedItemId(R.id.navigation_settings);
        assertTrue(shown() instanceof DownloadsFragment);
        // The settings item is served by DownloadsFragment, so the tag is what tells this screen
        // apart.
        assertEquals("SETTINGS", shown().getTag());
        navigation.setSelectedItemId(R.id.navigation_home);
        assertTrue(shown() instanceof HomeFragment);
    }

    @Test
    public void backAsksBeforeLeaving() {
        main.onBackPressed();
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(main.getString(R.string.app_exit_confirm_message), shadowOf(ask).getMessage().toString());
        // The negative button dismisses the prompt and leaves the activity running.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!ask.isShowing() && !main.isFinishing());
        main.onBackPressed();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the positive button's click is handled on the looper, the activity is finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void homeOpensWhenNoCachedPlaylistIsFeatured() {
        SharedPreferences cache = main.getSharedPreferences("BhaavSamadhiAppData", 0);
        // MainActivity fetches the default and featured playlists again after launch, and caches
        // them in place of the launch's list, which also held a new_release one. The edit below
        // has to come after that, or the fetch overwrites it.
        StartApp.runUntil(() -> !cache.getString("BhaavSamadhiPlaylists", "").contains("\"new_release\""));
        // Read after the wait, this is the post-launch list, which holds featured playlists.
        String playlists = cache.getString("BhaavSamadhiPlaylists", null);
        assertTrue(playlists.contains("\"featured\""));
        // Relabeling every featured playlist as user leaves Home nothing to feature. commit writes
        // synchronously, so the rebuilt Home reads the edit.
        cache.edit().putString("BhaavSamadhiPlaylists", playlists.replace("\"featured\"", "\"user\"")).commit();
        BottomNavigationView navigation = main.findViewById(R.id.nav_view);
        navigation.setSelectedItemId(R.id.navigation_library);
        // Leaving Home and returning rebuilds it from the edited cache.
        navigation.setSelectedItemId(R.id.navigation_home);
        assertTrue(shown() instanceof HomeFragment);
        // With no featured playlist, Home still opens and the featured name view is simply empty.
        assertEquals("", ((TextView) main.findViewById(R.id.featuredPlaylIstName)).getText().toString());
    }

    @Test
    public void homeShowsNewReleaseAlbumsAndFeaturedPlaylistsAndOpensAnAlbum() {
        // New releases are the albums with new_album > 0, by name; featured playlists keep their order.
        assertEquals("Aarti Sangrah", ((TextView) main.findViewById(R.id.newReleasedAlbumName)).getText().toString());
        assertEquals("Morning Prayers", ((TextView) main.findViewById(R.id.featuredPlaylIstName)).getText().toString());
        RecyclerView newReleases = main.findViewById(R.id.newReleaseCoverflow);
        // Two albums qualify as new releases, and Aarti Sangrah comes first because they are
        // ordered by name.
        assertEquals(2, newReleases.getAdapter().getItemCount());
        // No track has been played yet, so the recently played title stays hidden.
        assertEquals(View.GONE, main.findViewById(R.id.titleRecentlyPlayed).getVisibility());

        // Position 0 is Aarti Sangrah, and tapping its cover opens that album's track list.
        newReleases.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.albumCoverFlowImage).performClick();
        Fragment list = shown();
        assertTrue(list instanceof TracksListFragment);
        RecyclerView tracks = list.getView().findViewById(R.id.tracksListRecyclerView);
        // The RecyclerView binds view holders only after a layout pass, so it is measured and laid
        // out by hand before row 0 is read.
        tracks.measure(0, 0);
        tracks.layout(0, 0, 1000, 2000);
        View first = tracks.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Sandhya Aarti", ((TextView) first.findViewById(R.id.trackListTrackName)).getText().toString());

        // Nothing was queued at launch, so the small player shows only once a track plays.
        assertEquals(View.GONE, main.findViewById(R.id.audioPlayerFrame).getVisibility());
        // Bound only now, after launch, because the frame is checked as hidden first and playing
        // the track needs the service.
        StartApp.bindService(MediaPlayerService.class);
        first.findViewById(R.id.trackListClickableContainer).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.audioPlayerFrame).getVisibility());
    }
}

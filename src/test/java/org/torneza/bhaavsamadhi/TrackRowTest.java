/*
 * Exercises rows of the Library's Bhajans track list, which setUp reaches by binding the player
 * service, launching, opening the Library and selecting tab 1. queue reads the cached
 * currently-playing list as names, and menu opens a row's context popup and returns its content
 * view, so each test can act and then compare the cache. The tests cover tapping a row to queue
 * its album, toggling favourites, adding and removing queue entries including the playing one,
 * lyrics visibility, sharing and the album dialog.
 */
package org.torneza.bhaavsamadhi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.torneza.bhaavsamadhi.services.MediaPlayerService;
import org.torneza.bhaavsamadhi.ui.dialogs.ShowAlbumDialog;
import org.torneza.bhaavsamadhi.utils.ConstantsNUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.StartApp;

/** A track row plays its album from that track, toggles a favourite, and its menu acts on the track. */
@RunWith(RobolectricTestRunner.class)
public class TrackRowTest {

    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final StartApp.Running running = new StartApp.Running();
    /**
     * Both are set again in setUp before each test; favouriteToggleShowsOnHome reassigns library
     * after going back to the Library tab.
     */
    private MainActivity main;
    private View library;

    @Before
    public void setUp() throws Exception {
        StartApp.bindService(MediaPlayerService.class);
        main = StartApp.launch();
        library = Screen.nav(main, R.id.navigation_library, "LIBRARY").getView();
        // All row positions used below refer to this tab's list.
        Screen.tab(library, R.id.bhajanContentTabs, 1);
    }

    /**
     * Maps the cached queue to track names in queue order, for list comparisons.
     */
    private List<String> queue() {
        List<String> names = new ArrayList<>();
        for (var track : ConstantsNUtils.getCurrentlyPlaying(app)) {
            names.add(track.getTrack_name());
        }
        return names;
    }

    /** Opens the menu of a row of the Bhajans' All Tracks list. */
    private View menu(int position) {
        Screen.click(Screen.row(library, R.id.bhajanContents, position), R.id.trackListContextMenu);
        // Reads the most recent popup the application showed, so it must run right after the menu
        // click.
        return shadowOf(app).getLatestPopupWindow().getContentView();
    }

    @Test
    public void tapPlaysTheAlbumFromThatTrack() {
        // Row 3 is expected to queue its whole album starting from that track: the queue holds the
        // album's two tracks and index 1 points at the tapped one, the second in album order.
        Screen.click(Screen.row(library, R.id.bhajanContents, 3), R.id.trackListClickableContainer);
        assertEquals(Arrays.asList("Shyam Sundar", "Radhe Radhe"), queue());
        assertEquals(1, ConstantsNUtils.getIntFromCache(app, "AudioIndex"));
    }

    @Test
    public void favouriteToggleShowsOnHome() {
        // Row 1 is expected to be Govind Bolo; after it is favourited, Home shows it as the user's
        // favourite.
        Screen.click(Screen.row(library, R.id.bhajanContents, 1), R.id.trackListFavButton);
        View home = Screen.nav(main, R.id.navigation_home, "HOME").getView();
        assertEquals("Govind Bolo", ((TextView) home.findViewById(R.id.userFavoritesName)).getText().toString());

        library = Screen.nav(main, R.id.navigation_library, "LIBRARY").getView();
        Screen.tab(library, R.id.bhajanContentTabs, 2);
        // The favourite button of tab 2's first row is tapped again, and t10002 is then expected
        // to be out of favourites, so the toggle also works from that list.
        Screen.click(Screen.row(library, R.id.bhajanContents, 0), R.id.trackListFavButton);
        assertFalse(ConstantsNUtils.isSongInFavorites(app, ConstantsNUtils.getAudioTrackFromID(app, "t10002")));
    }

    @Test
    public void menuAddsToAndRemovesFromTheQueue() {
        // The same menu item adds and removes: its label switches to the remove text once the
        // track is queued.
        Screen.click(menu(2), R.id.cmAddToCurrentlyPlaying);
        assertEquals(Arrays.asList("Hari Sharanam"), queue());
        View again = menu(2);
        assertEquals(main.getString(R.string.label_text_remove_from_current),
                ((TextView) again.findViewById(R.id.cmAddToCurrentlyPlayingLabel)).getText().toString());
        Screen.click(again, R.id.cmAddToCurrentlyPlaying);
        assertEquals(Arrays.asList(), queue());
        // Removing from the queue must not remove the row from the library list, which still has
        // five tracks.
        assertEquals("the list keeps its tracks", 5, Screen.texts(library, R.id.bhajanContents, R.id.trackListTrackName).size());
        // The direct calls check removeSongFromCurrentlyPlaying without the UI, first on an empty
        // queue and then on a queue holding only a different track.
        ConstantsNUtils.removeSongFromCurrentlyPlaying(app, ConstantsNUtils.getAudioTrackFromID(app, "t10003"));
        assertEquals("removing from an empty queue removes nothing", Arrays.asList(), queue());
        Screen.click(menu(1), R.id.cmAddToCurrentlyPlaying);
        ConstantsNUtils.removeSongFromCurrentlyPlaying(app, ConstantsNUtils.getAudioTrackFromID(app, "t10003"));
        assertEquals("nor does a track that is not queued", Arrays.asList("Govind Bolo"), queue());
    }

    @Test
    public void thePlayingTrackStaysQueuedAndAnEarlierOneGoesWithoutMovingIt() {
        // Tapping row 3 queues its album at index 1, so the tapped track is the playing one and
        // its own menu must refuse to remove it.
        Screen.click(Screen.row(library, R.id.bhajanContents, 3), R.id.trackListClickableContainer);
        Screen.click(menu(3), R.id.cmAddToCurrentlyPlaying);
        assertEquals(main.getString(R.string.message_cannot_delete),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastText)).getText().toString());
        assertEquals(Arrays.asList("Shyam Sundar", "Radhe Radhe"), queue());
        // The earlier queued track's row is found by name; removing it moves the playing track
        // from index 1 to 0, and the cached index must follow it.
        int earlier = Screen.texts(library, R.id.bhajanContents, R.id.trackListTrackName).indexOf("Shyam Sundar");
        Screen.click(menu(earlier), R.id.cmAddToCurrentlyPlaying);
        assertEquals(Arrays.asList("Radhe Radhe"), queue());
        assertEquals(0, ConstantsNUtils.getIntFromCache(app, "AudioIndex"));
    }

    @Test
    public void menuShowsLyricsOnlyWhenThereAreSome() {
        // Row 1 has no lyrics and row 0 has some; the lyrics item shows only for row 0, and
        // tapping it opens a dialog under the tag dialog.
        assertEquals(View.GONE, menu(1).findViewById(R.id.cmShowLyrics).getVisibility());
        View menu = menu(0);
        assertEquals(View.VISIBLE, menu.findViewById(R.id.cmShowLyrics).getVisibility());
        Screen.click(menu, R.id.cmShowLyrics);
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("dialog") != null);
    }

    @Test
    public void menuSharesALinkToTheTrack() {
        // Share is expected to wrap an ACTION_SEND intent in a chooser, whose text is a link with
        // the encoded target ending in the track id t10003, so row 2 holds that track.
        Screen.click(menu(2), R.id.cmShare);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("https://share.songs.example") && text.contains("songs.example%2Ft10003"));
    }

    @Test
    public void menuShowsTheAlbumByTrackOrderAndATapPlaysOneTrack() {
        // Row 3's album opens in a ShowAlbumDialog that lists the tracks in track order, and
        // tapping a row there queues only that track rather than the album.
        Screen.click(menu(3), R.id.cmShowAlbum);
        ShowAlbumDialog dialog = (ShowAlbumDialog) main.getSupportFragmentManager().findFragmentByTag("dialog");
        View view = dialog.getView();
        assertEquals("Prem Sudha", ((TextView) view.findViewById(R.id.showAlbumDialogAlbumName)).getText().toString());
        assertEquals(Arrays.asList("Shyam Sundar", "Radhe Radhe"),
                Screen.texts(view, R.id.showAlbumDialogRecyclerView, R.id.dialogTrackListTrackName));
        Screen.click(Screen.row(view, R.id.showAlbumDialogRecyclerView, 1), R.id.dialogClickableContainer);
        assertEquals(Arrays.asList("Radhe Radhe"), queue());
    }
}

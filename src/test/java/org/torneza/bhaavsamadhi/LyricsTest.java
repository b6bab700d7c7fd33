/*
 * Opens the lyrics dialog, either from a track row's context popup in the Library or from the full
 * player's menu, and checks which lyric tabs it keeps and what each one shows. tabs() reduces the
 * tab chooser to its count and first title, so a dropped tab shows up as a count of 1 and a
 * changed first title. The player and the lyrics dialog are both found under the tag "dialog".
 * That is why the player test waits on the type of that fragment to see which one is showing.
 */
package org.torneza.bhaavsamadhi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupMenu;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.torneza.bhaavsamadhi.services.MediaPlayerService;
import org.torneza.bhaavsamadhi.ui.dialogs.AudioPlayerDialog;
import org.torneza.bhaavsamadhi.ui.dialogs.ShowLyricsDialog;

import host.StartApp;

/** The lyrics dialog shows the HTML and the image it has, drops an empty tab, and returns to the player. */
@RunWith(RobolectricTestRunner.class)
public class LyricsTest {

    @Rule
    public final StartApp.Running running = new StartApp.Running();
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Bound before launch so that playing a track from the library can reach the service.
        StartApp.bindService(MediaPlayerService.class);
        main = StartApp.launch();
    }

    /**
     * Returns whichever dialog currently holds the tag, or null once it has closed.
     */
    private Fragment dialog() {
        return main.getSupportFragmentManager().findFragmentByTag("dialog");
    }

    /** Opens the lyrics of a row of a library category's All Tracks list from the row's menu. */
    private View lyrics(int top, int tabs, int list, int position) {
        View library = Screen.nav(main, R.id.navigation_library, "LIBRARY").getView();
        Screen.tab(library, R.id.topTabBar, top);
        // Content tab 1 is the category's All Tracks list, and position counts rows within it.
        Screen.tab(library, tabs, 1);
        Screen.click(Screen.row(library, list, position), R.id.trackListContextMenu);
        // The row menu is a popup window rather than a PopupMenu, so its item is found in the
        // content view of the latest popup window.
        Screen.click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), R.id.cmShowLyrics);
        assertTrue(dialog() instanceof ShowLyricsDialog);
        return dialog().getView();
    }

    private static String tabs(View lyrics) {
        TabLayout tabs = lyrics.findViewById(R.id.lyricsTypeChooser);
        // The count and the first title together tell which tab survived. "2 Transliteration"
        // means both tabs, and "1 Hindi" means only the image tab is left.
        return tabs.getTabCount() + " " + tabs.getTabAt(0).getText();
    }

    @Test
    public void showsTheHtmlThenTheImageAndCloses() {
        View lyrics = lyrics(0, R.id.bhajanContentTabs, R.id.bhajanContents, 0);
        assertEquals("2 Transliteration", tabs(lyrics));
        WebView html = lyrics.findViewById(R.id.transliterationLyrics);
        // The HTML is loaded with loadDataWithBaseURL, so the shadow's last such call holds the
        // lyric text.
        assertTrue(shadowOf(html).getLastLoadDataWithBaseURL().data.contains("Jai Jai Ram"));
        // Choosing tab 1 swaps the views: the image view becomes visible and the WebView is
        // hidden.
        Screen.tab(lyrics, R.id.lyricsTypeChooser, 1);
        assertEquals(View.VISIBLE, lyrics.findViewById(R.id.hindiLyrics).getVisibility());
        assertEquals(View.GONE, html.getVisibility());
        Screen.click(lyrics, R.id.lyricsClose);
        assertNull(dialog());
    }

    @Test
    public void aTabWithNothingIsRemoved() {
        View htmlOnly = lyrics(1, R.id.kathaVartaContentTabs, R.id.kathaVartaContents, 1);
        // The second Katha Varta track has HTML only, so just its Transliteration tab remains.
        assertEquals("1 Transliteration", tabs(htmlOnly));
        Screen.click(htmlOnly, R.id.lyricsClose);

        // The first Others track has only an image. With Transliteration gone, Hindi is the first
        // tab and its view is shown without any tab change.
        View imageOnly = lyrics(2, R.id.othersContentTabs, R.id.othersContents, 0);
        assertEquals("1 Hindi", tabs(imageOnly));
        assertEquals(View.VISIBLE, imageOnly.findViewById(R.id.hindiLyrics).getVisibility());
        assertEquals(View.GONE, imageOnly.findViewById(R.id.transliterationLyrics).getVisibility());
    }

    @Test
    public void closeAndBackReturnToThePlayerWhenOpenedFromIt() {
        View library = Screen.nav(main, R.id.navigation_library, "LIBRARY").getView();
        Screen.tab(library, R.id.bhajanContentTabs, 1);
        // Playing the first bhajan makes the small player appear in audioPlayerFrame, which is
        // where the loop opens the full player from.
        Screen.click(Screen.row(library, R.id.bhajanContents, 0), R.id.trackListClickableContainer);
        // Pass 0 closes the lyrics with its button and pass 1 with the Back key. Both must lead
        // back to the player.
        for (int i = 0; i < 2; i++) {
            Screen.click(main.findViewById(R.id.audioPlayerFrame), R.id.smallPlayerFullClickable);
            Screen.click(dialog().getView(), R.id.bigContextMenu);
            PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
            // The menu item is handed straight to the menu's registered listener, as a tap on it
            // would.
            shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menuShowLyrics));
            // The player gives way to the lyrics dialog only after later looper turns, so the test
            // waits until the tag resolves to it.
            StartApp.runUntil(() -> dialog() instanceof ShowLyricsDialog);
            View lyrics = dialog().getView();
            if (i == 0) {
                Screen.click(lyrics, R.id.lyricsClose);
            } else {
                ((ShowLyricsDialog) dialog()).getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            }
            // Back goes to the dialog's own window. Closing it must bring the player back under
            // the tag, not just dismiss the lyrics.
            StartApp.runUntil(() -> dialog() instanceof AudioPlayerDialog);
            // Coming back twice must not stack players: there is exactly one AudioPlayerDialog
            // among the fragments on each pass.
            assertEquals("one player", 1, main.getSupportFragmentManager().getFragments().stream()
                    .filter(f -> f instanceof AudioPlayerDialog).count());
        }
    }
}

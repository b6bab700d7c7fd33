/*
 * Drives the settings dialog through Robolectric: a local playlist is created, a profile is
 * connected through the sync dialog, and the test checks that the server's playlists join the
 * cached user playlists and that disconnecting clears them and the cached user again. shown waits
 * for a tagged dialog fragment to have a view, and openSettings reaches the settings dialog
 * through the settings tab and its button. The StartApp.Running rule supplies the server the
 * connect step talks to. The second test stops that server to check the failure path, and the
 * third recreates the activity while the dialog is open.
 */
package org.torneza.bhaavsamadhi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.torneza.bhaavsamadhi.models.BhaavSamadhiPlaylistView;
import org.torneza.bhaavsamadhi.utils.ConstantsNUtils;

import java.util.ArrayList;
import java.util.List;

import host.StartApp;

/** The settings dialog connects a profile, whose playlists come down, and disconnects it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartApp.JobWork.class)
public class ProfileTest {

    /**
     * A new rule instance is made for each test; the failure test stops its server field before
     * connecting.
     */
    @Rule
    public final StartApp.Running running = new StartApp.Running();
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Returns the root view of the tagged fragment once it exists and has created its view, since
     * a fragment found right after a click can still have a null view; the lookup is done again
     * after the wait because the lambda's result is not kept.
     */
    private static View shown(MainActivity main, String tag) {
        StartApp.runUntil(() -> {
            Fragment dialog = main.getSupportFragmentManager().findFragmentByTag(tag);
            return dialog != null && dialog.getView() != null;
        });
        return main.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    /**
     * Turns each cached playlist into name/track-count text so that one list comparison checks
     * order and contents together, e.g. an empty playlist called Road Songs becomes Road Songs/0.
     */
    private List<String> playlistNames() {
        List<String> names = new ArrayList<>();
        for (BhaavSamadhiPlaylistView playlist : ConstantsNUtils.getUserPlaylists(context)) {
            names.add(playlist.getPlaylist_name() + "/" + playlist.getPlayListsTracks().size());
        }
        return names;
    }

    @Test
    public void connectSavesTheKnownUserWithTheirPlaylistsAndDisconnectKeepsOnlyLocalOnes() {
        MainActivity main = StartApp.launch();
        // A local playlist is made first so the later assertions can tell local playlists from the
        // ones the connect step brings down.
        main.findViewById(R.id.addToPlaylist).performClick();
        View create = shown(main, "dialog");
        ((TextView) create.findViewById(R.id.editTextPlaylistName)).setText("Road Songs");
        create.findViewById(R.id.savePlaylist).performClick();

        View settings = openSettings(main);
        settings.findViewById(R.id.profileConnectButton).performClick();
        View sync = shown(main, "sync_profile_dialog");
        ((TextView) sync.findViewById(R.id.profileLoginEditTextFullName)).setText("Asha");
        ((TextView) sync.findViewById(R.id.profileLoginEditTextEmailAddress)).setText("asha@example");
        // The first email entry is expected to be refused before any request: an alert with the
        // empty-details message appears and the progress indicator stays hidden.
        sync.findViewById(R.id.profileLogin).performClick();
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.user_details_empty_error_message), shadowOf(refused).getMessage().toString());
        assertEquals(View.GONE, sync.findViewById(R.id.profileLoginSavingProgress).getVisibility());
        // Dismissing the alert leaves the sync dialog open for a second try with a complete email
        // address.
        refused.dismiss();
        ((TextView) sync.findViewById(R.id.profileLoginEditTextEmailAddress)).setText("asha@example.com");
        sync.findViewById(R.id.profileLogin).performClick();
        // Each pass runs pending jobs and then checks whether the settings dialog shows the
        // profile name, which only happens once the sync has finished; the checked exception from
        // runJobs is rethrown as an AssertionError because the lambda cannot throw it.
        StartApp.runUntil(() -> {
            try {
                StartApp.runJobs();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return settings.findViewById(R.id.profileFullName).getVisibility() == View.VISIBLE;
        });
        assertEquals("Asha Devi", ((TextView) settings.findViewById(R.id.profileFullName)).getText().toString());
        // The first cached playlist carries the server user's id u1, and the server playlist comes
        // before the local one.
        assertEquals("u1", ConstantsNUtils.getUserPlaylists(context).get(0).getPlaylist_user_id());
        assertEquals(List.of("Asha's Kirtan/2", "Road Songs/0"), playlistNames());

        // Disconnecting is expected to take effect without running any jobs: the connect button
        // returns, the cached user object is gone, and only the local playlist remains.
        settings.findViewById(R.id.profileDisconnectButton).performClick();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.profileConnectButton).getVisibility());
        assertNull(ConstantsNUtils.getObjectFromCache(context, "BhaavSamadhiUser"));
        assertEquals(List.of("Road Songs/0"), playlistNames());

        // A sideways swipe past a third of its width dismisses the dialog.
        View decor = settings.getRootView();
        // All events share the down time t, and each row gives an action and an offset; the offset
        // serves as both the event time and the x coordinate, so the finger moves from x 5 to x
        // 200 at y 5 within 200 ms.
        long t = SystemClock.uptimeMillis();
        for (int[] touch : new int[][] {{MotionEvent.ACTION_DOWN, 5}, {MotionEvent.ACTION_MOVE, 100}, {MotionEvent.ACTION_UP, 200}}) {
            decor.dispatchTouchEvent(MotionEvent.obtain(t, t + touch[1], touch[0], touch[1], 5, 0));
        }
        // The swipe is judged by the dialog being removed from the fragment manager, not by its
        // view going away.
        StartApp.runUntil(() -> main.getSupportFragmentManager().findFragmentByTag("settings_dialog") == null);
    }

    /**
     * Opens the settings dialog from the settings tab; settingButton is looked for repeatedly
     * because the tab's fragment may not be in place right after the click.
     */
    private static View openSettings(MainActivity main) {
        main.findViewById(R.id.navigation_settings).performClick();
        StartApp.runUntil(() -> main.findViewById(R.id.settingButton) != null);
        main.findViewById(R.id.settingButton).performClick();
        return shown(main, "settings_dialog");
    }

    @Test
    public void connectThatCannotReachTheServerSaysSoAndCanBeTriedAgain() {
        MainActivity main = StartApp.launch();
        openSettings(main).findViewById(R.id.profileConnectButton).performClick();
        View sync = shown(main, "sync_profile_dialog");
        ((TextView) sync.findViewById(R.id.profileLoginEditTextFullName)).setText("Asha");
        ((TextView) sync.findViewById(R.id.profileLoginEditTextEmailAddress)).setText("asha@example.com");
        // Stopping the rule's server before the click makes the connect request fail, so the test
        // can check the failure toast and that the dialog resets for another try.
        running.server.stop();
        sync.findViewById(R.id.profileLogin).performClick();
        // The toast text is read from the toastText view inside the toast's own view, so the app
        // is expected to use a custom toast layout.
        StartApp.runUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(main.getString(R.string.message_request_failed),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastText)).getText().toString());
        assertEquals(View.GONE, sync.findViewById(R.id.profileLoginSavingProgress).getVisibility());
        // A hidden progress indicator and an enabled login button mean the attempt can be made
        // again.
        assertTrue(sync.findViewById(R.id.profileLogin).isEnabled());
    }

    @Test
    public void settingsStayOpenWhenTheScreenTurns() {
        // Builds the activity directly instead of through StartApp.launch, so the controller can
        // recreate it as happens when the screen turns.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        openSettings(screen.get());
        // After recreate, screen.get() returns the new activity, and the fragment manager must
        // have restored the dialog under the same tag.
        screen.recreate();
        assertEquals(View.VISIBLE, shown(screen.get(), "settings_dialog").findViewById(R.id.profileConnectButton).getVisibility());
    }
}

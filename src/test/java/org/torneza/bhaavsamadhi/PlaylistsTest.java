/*
 * Drives the playlist dialogs from Home and checks the outcome both on screen and in the list that
 * ConstantsNUtils.getUserPlaylists reads from the cache. Every dialog is shown under the fragment
 * tag "dialog". dialog() waits until that fragment has a view, and dialogGone() tells when it has
 * closed. Saves, adds and synced deletes run as JobIntentService work, which the JobWork shadow
 * keeps queued until runJobsUntil hands it over. That is why each of those steps is followed by
 * runJobsUntil rather than a plain wait. A synced playlist also goes to
 * ConstantsNUtils.SERVER_ADDRESS, and serverTrackIds queries that address directly to see what was
 * stored.
 */
package org.torneza.bhaavsamadhi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.torneza.bhaavsamadhi.models.BhaavSamadhiPlaylistView;
import org.torneza.bhaavsamadhi.models.BhaavSamadhiUser;
import org.torneza.bhaavsamadhi.utils.ConstantsNUtils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import host.StartApp;

/** Playlists are created, filled, edited and deleted, locally and synced with the server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartApp.JobWork.class)
public class PlaylistsTest {

    /**
     * The rule owns the server the synced tests reach. One test stops it to force a failed
     * request.
     */
    @Rule
    public final StartApp.Running running = new StartApp.Running();
    private final Context context = RuntimeEnvironment.getApplication();
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        main = StartApp.launch();
    }

    @Test
    public void localPlaylistIsCreatedFilledRenamedTrimmedAndDeleted() {
        // With a null email, sync stays off and the playlist is kept only in the cache.
        createPlaylist("Road Songs", null);
        // The save runs as queued work, so the dialog closes only once the jobs have run.
        runJobsUntil(this::dialogGone);
        assertEquals("Road Songs", ((TextView) main.findViewById(R.id.userPlaylistName)).getText().toString());

        // The first featured playlist supplies the tracks that are added below.
        openPlaylist(R.id.featuredCoverflow);
        addToFirstPlaylist(0);
        addToFirstPlaylist(1);
        // Rows 0 and 1 both went into the single user playlist, giving it two tracks.
        assertEquals(2, playlists().get(0).getPlayListsTracks().size());

        main.findViewById(R.id.playlistBackButton).performClick();
        openPlaylist(R.id.userPlaylistCoverflow);
        main.findViewById(R.id.playlistEditButton).performClick();
        // The swipe takes the row out of the edit dialog's list at once. Backing out without
        // saving must leave the stored playlist at two tracks.
        swipe(dialog().findViewById(R.id.editPlaylistRecyclerView));
        ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog")).requireDialog().onBackPressed();
        StartApp.runUntil(this::dialogGone);
        assertEquals("a swipe given up leaves the playlist", 2,
                ((RecyclerView) main.findViewById(R.id.playlistRecyclerView)).getAdapter().getItemCount());
        main.findViewById(R.id.playlistEditButton).performClick();
        View edit = dialog();
        RecyclerView tracks = edit.findViewById(R.id.editPlaylistRecyclerView);
        // Recorded before swiping, so that the saved result can prove the first track was the one
        // removed.
        String swiped = playlists().get(0).getPlayListsTracks().get(0).get_id();
        swipe(tracks);
        // Undo in the snackbar puts the swiped row back, so the count returns to 2 before the
        // swipe that is kept.
        edit.getRootView().findViewById(R.id.snackbar_action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, tracks.getAdapter().getItemCount());
        swipe(tracks);
        ((TextView) edit.findViewById(R.id.editPlaylistPlaylistName)).setText("Long Drive");
        edit.findViewById(R.id.editPlaylistSaveButton).performClick();
        // The rename and the removal are saved together as queued work, and the asserts need it to
        // have run.
        runJobsUntil(this::dialogGone);
        assertEquals("Long Drive", ((TextView) main.findViewById(R.id.playlistListName)).getText().toString());
        assertEquals(1, ((RecyclerView) main.findViewById(R.id.playlistRecyclerView)).getAdapter().getItemCount());
        BhaavSamadhiPlaylistView saved = playlists().get(0);
        assertEquals("Long Drive", saved.getPlaylist_name());
        // The remaining track is not the one recorded earlier, so the removed row was the first.
        assertNotEquals(swiped, saved.getPlayListsTracks().get(0).get_id());
        BhaavSamadhiPlaylistView oldName = new BhaavSamadhiPlaylistView();
        oldName.setPlaylist_name("Road Songs");
        // Only the name is set on this object. The stored playlist, now called Long Drive, must
        // survive the call.
        ConstantsNUtils.removePlaylist(context, oldName);
        assertEquals("a name that is no longer there removes nothing", 1, playlists().size());
        main.findViewById(R.id.playlistEditButton).performClick();
        // Swiping the last track away and saving keeps an empty playlist rather than deleting it.
        swipe(dialog().findViewById(R.id.editPlaylistRecyclerView));
        dialog().findViewById(R.id.editPlaylistSaveButton).performClick();
        runJobsUntil(this::dialogGone);
        assertFalse("an emptied playlist has nothing to play", main.findViewById(R.id.playlistPlayAllButton).isEnabled());

        main.findViewById(R.id.playlistEditButton).performClick();
        dialog().findViewById(R.id.editPlaylistDialogDeleteButton).performClick();
        // Deleting a local playlist needs no job run. The empty Home state appears from looper
        // turns alone.
        StartApp.runUntil(() -> main.findViewById(R.id.noPlayListsText) != null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.noPlayListsText).getVisibility());
        assertTrue(playlists().isEmpty());
    }

    /** Each change is sent to the server, and the list that UserPlaylistsDownloaderService brings back shows it. */
    @Test
    public void syncedPlaylistOfANewUserGoesToTheServerAndComesBack() throws IOException {
        // Giving an email turns sync on. The name and email go to the server, and the user record
        // that comes back is cached.
        createPlaylist("Shared Kirtan", "ravi@example.com");
        runJobsUntil(this::dialogGone);
        BhaavSamadhiUser user = (BhaavSamadhiUser) ConstantsNUtils.getObjectFromCache(context, "BhaavSamadhiUser");
        assertEquals("Ravi Kumar", user.getFull_name());
        assertEquals("Shared Kirtan", ((TextView) main.findViewById(R.id.userPlaylistName)).getText().toString());
        BhaavSamadhiPlaylistView synced = playlists().get(0);
        // The synced playlist is tied to the cached user's id and receives a server _id.
        assertEquals(user.get_id(), synced.getPlaylist_user_id());
        assertNotNull(synced.get_id());

        openPlaylist(R.id.featuredCoverflow);
        addToFirstPlaylist(0);
        // Tracks are kept in the cache by their string id, t prefix included.
        assertEquals("t10001", playlists().get(0).getPlayListsTracks().get(0).get_id());
        main.findViewById(R.id.playlistBackButton).performClick();
        openPlaylist(R.id.userPlaylistCoverflow);
        main.findViewById(R.id.playlistEditButton).performClick();
        ((TextView) dialog().findViewById(R.id.editPlaylistPlaylistName)).setText("Kirtan Together");
        dialog().findViewById(R.id.editPlaylistSaveButton).performClick();
        runJobsUntil(this::dialogGone);
        assertEquals("Kirtan Together", playlists().get(0).getPlaylist_name());
        assertEquals(1, playlists().get(0).getPlayListsTracks().size());
        // The server keeps the ids as one string without the t prefix. With one track, that string
        // is just 10001.
        assertEquals("10001", serverTrackIds(playlists().get(0).get_id()));

        main.findViewById(R.id.playlistEditButton).performClick();
        dialog().findViewById(R.id.editPlaylistDialogDeleteButton).performClick();
        // Deleting a synced playlist goes through queued work, unlike the local delete in the
        // first test.
        runJobsUntil(() -> main.findViewById(R.id.noPlayListsText) != null);
        assertTrue(playlists().isEmpty());
    }

    @Test
    public void aSyncedPlaylistThatCannotReachTheServerSaysSoAndCanBeSavedAgain() {
        // A cached user holding only an _id makes the next save a synced one, even though no email
        // is typed.
        ConstantsNUtils.storeObjectToCache(context, "BhaavSamadhiUser", new JsonParser().parse("{\"_id\":\"u1\"}"));
        // With the server stopped, the request fails. The dialog must stay open with its progress
        // hidden and Save enabled, so the save can be tried again.
        running.server.stop();
        createPlaylist("Road Songs", null);
        // The failure is reported in a custom toast whose text sits in toastText.
        StartApp.runUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(main.getString(R.string.message_request_failed),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastText)).getText().toString());
        assertEquals(View.GONE, dialog().findViewById(R.id.savingProgress).getVisibility());
        assertTrue(dialog().findViewById(R.id.savePlaylist).isEnabled());
    }

    @Test
    public void emptyOrDuplicateNameOrBadEmailIsRefused() {
        createPlaylist("Road Songs", null);
        StartApp.runUntil(this::dialogGone);
        // A name of spaces only counts as empty.
        createPlaylist("  ", null);
        assertRefused(R.string.playlist_name_empty_error_message);
        View create = dialog();
        ((TextView) create.findViewById(R.id.editTextPlaylistName)).setText(" road songs ");
        create.findViewById(R.id.savePlaylist).performClick();
        assertRefused(R.string.playlist_name_duplicate_error_message);
        ((TextView) create.findViewById(R.id.editTextPlaylistName)).setText("Trip");
        // Turning sync on requires a full name and a valid email. An email with no domain is
        // refused, and neither the playlist nor a user is stored.
        create.findViewById(R.id.syncAcrossDevicesSwitch).performClick();
        ((TextView) create.findViewById(R.id.editTextFullName)).setText("Ravi Kumar");
        ((TextView) create.findViewById(R.id.editTextEmailAddress)).setText("ravi@");
        create.findViewById(R.id.savePlaylist).performClick();
        assertRefused(R.string.user_details_empty_error_message);
        assertEquals(1, playlists().size());
        assertNull(ConstantsNUtils.getObjectFromCache(context, "BhaavSamadhiUser"));

        // Turning sync off again lets the same name, Trip, save as a local playlist.
        create.findViewById(R.id.syncAcrossDevicesSwitch).performClick();
        create.findViewById(R.id.savePlaylist).performClick();
        StartApp.runUntil(this::dialogGone);
        openPlaylist(R.id.userPlaylistCoverflow);
        // The first user cover opens Road Songs, the playlist that is renamed below.
        assertEquals("Road Songs", ((TextView) main.findViewById(R.id.playlistListName)).getText().toString());
        main.findViewById(R.id.playlistEditButton).performClick();
        ((TextView) dialog().findViewById(R.id.editPlaylistPlaylistName)).setText(" trip ");
        dialog().findViewById(R.id.editPlaylistSaveButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.playlist_name_duplicate_error_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("Road Songs", playlists().get(0).getPlaylist_name());
    }

    /**
     * Shared check for a refused save: the error alert is showing with the given message, and
     * after it is dismissed the dialog is still there with its progress hidden.
     */
    private void assertRefused(int message) {
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        assertEquals(View.GONE, dialog().findViewById(R.id.savingProgress).getVisibility());
    }

    /** Opens the create dialog from Home and saves the name, synced under that e-mail when one is given. */
    private void createPlaylist(String name, String email) {
        // The addToPlaylist control on Home opens the create dialog.
        main.findViewById(R.id.addToPlaylist).performClick();
        View create = dialog();
        ((TextView) create.findViewById(R.id.editTextPlaylistName)).setText(name);
        if (email != null) {
            // Sync is switched on before the full name and email fields are filled.
            create.findViewById(R.id.syncAcrossDevicesSwitch).performClick();
            ((TextView) create.findViewById(R.id.editTextFullName)).setText("Ravi Kumar");
            ((TextView) create.findViewById(R.id.editTextEmailAddress)).setText(email);
        }
        create.findViewById(R.id.savePlaylist).performClick();
    }

    /** Adds the track in the given row of the open playlist to the user's first playlist, through the row's menu. */
    private void addToFirstPlaylist(int index) {
        // The row must already be laid out for findViewByPosition to return it.
        View trackRow = ((RecyclerView) main.findViewById(R.id.playlistRecyclerView)).getLayoutManager().findViewByPosition(index);
        // The row's menu listener is set when the row is bound, which can come after it appears,
        // so the test waits for the listener.
        StartApp.runUntil(() -> trackRow.findViewById(R.id.trackListContextMenu).hasOnClickListeners());
        trackRow.findViewById(R.id.trackListContextMenu).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.cmAddToPlaylist).performClick();
        RecyclerView choices = dialog().findViewById(R.id.addToPlaylistRecyclerView);
        StartApp.runUntil(() -> choices.getChildCount() > 0);
        // Child 0 is the user's first playlist. Picking it queues the add, which runJobsUntil
        // carries out until the dialog closes.
        choices.getChildAt(0).performClick();
        runJobsUntil(this::dialogGone);
    }

    /** Drags the first row of a list sideways past half its width, as a finger would. */
    private static void swipe(RecyclerView list) {
        // The item count before the swipe. The wait below ends only when exactly one row is gone.
        int count = list.getAdapter().getItemCount();
        View item = list.getChildAt(0);
        // Every touch uses the vertical middle of the row, so the drag stays on that row.
        float y = item.getTop() + item.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        // x takes 23 values, 10, 50, … up to 890, and each move is stamped x ms after the down.
        // The up at 900 px and 1000 ms ends the drag past half the width.
        for (int x = 10; x <= 900; x += 40) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + x, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 900, y, 0));
        // The removal settles over time, so the clock is advanced 100 ms per turn until the
        // adapter holds one item fewer.
        StartApp.runUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return list.getAdapter().getItemCount() == count - 1;
        });
    }

    /** Taps the first cover of a Home carousel, which opens its playlist. */
    private void openPlaylist(int carouselId) {
        // Home's carousels appear only after data is bound, so the test waits for the view before
        // tapping.
        StartApp.runUntil(() -> main.findViewById(carouselId) != null);
        ((RecyclerView) main.findViewById(carouselId)).getLayoutManager().findViewByPosition(0).performClick();
        // Callers read playlistRecyclerView next, so the test waits until the playlist screen has
        // built it.
        StartApp.runUntil(() -> main.findViewById(R.id.playlistRecyclerView) != null);
    }

    /** The view of the dialog shown under the tag "dialog", once it has one. */
    private View dialog() {
        // Both checks are needed, because the fragment can be added before its view exists.
        StartApp.runUntil(() -> !dialogGone() && main.getSupportFragmentManager().findFragmentByTag("dialog").getView() != null);
        return main.getSupportFragmentManager().findFragmentByTag("dialog").getView();
    }

    private boolean dialogGone() {
        return main.getSupportFragmentManager().findFragmentByTag("dialog") == null;
    }

    /** The track ids that the stand-in keeps for a playlist. */
    private static String serverTrackIds(String playlistId) throws IOException {
        // Posting a query straight to the server address shows what was stored there, apart from
        // the app's cache.
        HttpURLConnection find = (HttpURLConnection) new URL(ConstantsNUtils.SERVER_ADDRESS).openConnection();
        find.setDoOutput(true);
        try (OutputStream out = find.getOutputStream()) {
            // An $eq filter on _id with the playlist id asks for that single playlist document.
            out.write(("{\"collectionName\":\"bhaav_samadhi_playlists\",\"filter\":{\"operator\":\"$eq\","
                    + "\"fieldName\":\"_id\",\"value\":\"" + playlistId + "\"}}").getBytes(StandardCharsets.UTF_8));
        }
        try (Reader in = new InputStreamReader(find.getInputStream(), StandardCharsets.UTF_8)) {
            // The first element of the items array is the playlist. If nothing matched, get(0)
            // throws instead of returning.
            return new JsonParser().parse(in).getAsJsonObject().getAsJsonArray("items").get(0)
                    .getAsJsonObject().get("playlist_track_ids").getAsString();
        }
    }

    private List<BhaavSamadhiPlaylistView> playlists() {
        return ConstantsNUtils.getUserPlaylists(context);
    }

    /** Hands queued JobIntentService work to its service, as Android would, until the condition holds. */
    private static void runJobsUntil(BooleanSupplier condition) {
        // Jobs are handed over on every turn, not once, so work queued by an earlier job or by the
        // screen it updates also runs before the condition is checked.
        StartApp.runUntil(() -> {
            try {
                StartApp.runJobs();
            } catch (Exception e) {
                // runJobs can throw checked exceptions, which the lambda cannot, so they fail the
                // test as an AssertionError.
                throw new AssertionError(e);
            }
            return condition.getAsBoolean();
        });
    }
}

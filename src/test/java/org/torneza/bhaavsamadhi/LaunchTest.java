/*
 * Launches the app under three network states and checks what the launch leaves behind: the tracks
 * and playlists cached in the "BhaavSamadhiAppData" preferences, and the alert dialog it shows.
 * Each test changes connectivity through the Robolectric shadow of ConnectivityManager before
 * calling StartApp.launch. It then reads the cache back through ConstantsNUtils or straight from
 * the preferences.
 */
package org.torneza.bhaavsamadhi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.torneza.bhaavsamadhi.utils.ConstantsNUtils;

import host.StartApp;

/** The launch screen caches the catalogue when online and opens the main screen. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * JUnit applies this rule around each test method, so every launch below happens inside it.
     */
    @Rule
    public final StartApp.Running running = new StartApp.Running();
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void onlineLaunchCachesTracksAndPlaylistsThenOpensMain() {
        StartApp.launch();
        // Cached tracks are looked up by their string id, and "t10012" must carry the numeric
        // track_id 10012. Subtracting 10000 leaves 12.
        assertEquals(12, ConstantsNUtils.getAudioTrackFromID(context, "t10012").getTrack_id() - 10000);
        String playlists = context.getSharedPreferences("BhaavSamadhiAppData", 0).getString("BhaavSamadhiPlaylists", "");
        assertTrue(playlists.contains("Morning Prayers") && playlists.contains("Daily Bhajans"));
        // Only the default and featured playlists belong in the launch cache. A playlist named
        // Kirtan appearing here would mean user playlists were fetched as well.
        assertTrue("user playlists are not fetched at launch", !playlists.contains("Kirtan"));
    }

    @Test
    public void offlineLaunchOpensMainAtOnceAndSaysSo() {
        // A null active network is how the shadow reports being offline. It is set before launch
        // so the launch sees no connection.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        MainActivity main = StartApp.launch();
        // Offline, nothing is fetched, so the tracks key was never written and getString returns
        // its null default.
        assertNull(context.getSharedPreferences("BhaavSamadhiAppData", 0).getString("BhaavSamadhiAudioTracks", null));
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(main.getString(R.string.no_internet_message), shadowOf(alert).getMessage().toString());
    }

    @Test
    public void launchOnAMeteredNetworkWarnsAndStillFetches() {
        // A connected, available TYPE_MOBILE network, which the test name calls metered.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        MainActivity main = StartApp.launch();
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(main.getString(R.string.slow_internet_message), shadowOf(alert).getMessage().toString());
        // There is exactly one dialog, the slow-network warning, with no offline message beside
        // it. The next assert shows that the fetch still ran.
        assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
        assertTrue(ConstantsNUtils.getAudioTrackFromID(context, "t10001") != null);
    }
}

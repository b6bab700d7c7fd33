/*
 * Tests downloads end to end against DataServer and against a local socket server that sends
 * broken replies. Each test starts through the Running rule and launches the app. It then either
 * clicks through the library and settings screens or calls FileDownloaderService directly with a
 * ServiceResultReceiver that records every result code. The JobWork shadow holds enqueued work, so
 * a download starts only when runJobs is called, and runUntil then waits for the results posted to
 * the main looper. Files are checked in the external files dir, where a finished download keeps
 * its name and a partial one has a .temp suffix.
 */
package org.torneza.bhaavsamadhi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.downloader.PRDownloader;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.torneza.bhaavsamadhi.models.BhaavSamadhiAudioTrack;
import org.torneza.bhaavsamadhi.services.FileDownloaderService;
import org.torneza.bhaavsamadhi.services.ServiceResultReceiver;
import org.torneza.bhaavsamadhi.utils.ConstantsNUtils;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import host.StartApp;

/** Downloads through FileDownloaderService, the Downloads screen, and remove download. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartApp.JobWork.class)
public class DownloadsTest {

    @Rule
    public final StartApp.Running running = new StartApp.Running();
    /**
     * Created by slowServer and closed in tearDown, and closing it also ends the accept thread.
     */
    private ServerSocket slow;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main looper by the listener set up in download, in the order the service
     * reports its codes.
     */
    private final List<Integer> results = new ArrayList<>();
    /**
     * Taken from DOWNLOAD_STARTED so the cancel test can hand it to PRDownloader.
     */
    private int downloadId;

    @After
    public void tearDown() throws Exception {
        if (slow != null) {
            slow.close();
        }
    }

    @Test
    public void downloadButtonStoresTheFileAndDownloadsScreenListsIt() throws Exception {
        MainActivity main = StartApp.launch();
        BottomNavigationView nav = main.findViewById(R.id.nav_view);
        nav.setSelectedItemId(R.id.navigation_library);
        StartApp.runUntil(() -> main.findViewById(R.id.bhajanContentTabs) != null);
        ((TabLayout) main.findViewById(R.id.bhajanContentTabs)).getTabAt(1).select();
        RecyclerView list = main.findViewById(R.id.bhajanContents);
        StartApp.runUntil(() -> list.findViewHolderForAdapterPosition(0) != null);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        String name = ((TextView) row.findViewById(R.id.trackListTrackName)).getText().toString();

        // The click only enqueues work, and runJobs runs it; the wait ends when the row's button
        // loses its click listener, which is how the row shows a finished download.
        row.findViewById(R.id.trackListDownloadButton).performClick();
        StartApp.runJobs();
        StartApp.runUntil(() -> !list.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.trackListDownloadButton).hasOnClickListeners());
        // Exactly one stored file shows that only the clicked row's track was downloaded.
        assertEquals(1, ConstantsNUtils.getAllSongsFromStorageDir(context).size());
        assertEquals("Download completed", latestNotificationText());

        nav.setSelectedItemId(R.id.navigation_settings);
        // The settings item holds the Downloads list, and the helper waits until the list has laid
        // out a row.
        RecyclerView downloads = rowsOfDownloadsScreen(main);
        assertEquals(1, downloads.getAdapter().getItemCount());
        assertEquals(name, ((TextView) downloads.getChildAt(0).findViewById(R.id.trackListTrackName)).getText().toString());
    }

    @Test
    public void removeDownloadDeletesTheFileButNotThePlayingTracks() throws Exception {
        MainActivity main = StartApp.launch();
        BhaavSamadhiAudioTrack first = ConstantsNUtils.getAudioTrackFromID(context, "t10001");
        BhaavSamadhiAudioTrack playing = ConstantsNUtils.getAudioTrackFromID(context, "t10002");
        // An empty file named after the URL's last segment is enough for the Downloads screen to
        // list the track, as the count of 2 below shows.
        File firstFile = storedFile(first);
        File playingFile = storedFile(playing);
        // Index 1 makes the second track the playing one, whose removal the app must refuse.
        ConstantsNUtils.storeObjectToCache(context, "CurrentlyPlaying", new ArrayList<>(List.of(first, playing)));
        ConstantsNUtils.storeIntToCache(context, "AudioIndex", 1);

        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_settings);
        RecyclerView downloads = rowsOfDownloadsScreen(main);
        assertEquals(2, downloads.getAdapter().getItemCount());
        removeDownloadOfRow(downloads, 1);
        // Removing the playing track is refused with the cannot-delete toast, and its file stays.
        assertEquals(main.getString(R.string.message_cannot_delete), ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastText)).getText().toString());
        assertTrue(playingFile.exists());

        // Removing row 0 deletes the other file and drops its row, while the playing file is still
        // left untouched.
        removeDownloadOfRow(downloads, 0);
        assertFalse(firstFile.exists());
        assertEquals(1, downloads.getAdapter().getItemCount());
        assertTrue(playingFile.exists());
    }

    private File storedFile(BhaavSamadhiAudioTrack track) throws Exception {
        String url = track.getTrack_url();
        // Uses the same naming as the stored downloads: a URL ending in /files/a.mp3 gives a.mp3.
        File file = new File(context.getExternalFilesDir(null), url.substring(url.lastIndexOf('/') + 1));
        // createNewFile returns false when the name already exists, so a leftover file fails the
        // test here.
        assertTrue(file.createNewFile());
        return file;
    }

    private void removeDownloadOfRow(RecyclerView rows, int position) {
        // Waits for both the row and its menu button's listener, so the click below does not land
        // on a row that is not yet bound.
        StartApp.runUntil(() -> rows.findViewHolderForAdapterPosition(position) != null
                && rows.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.trackListContextMenu).hasOnClickListeners());
        rows.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.trackListContextMenu).performClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // In the Downloads list this entry removes the download, as the tests below check through
        // the files.
        menu.getContentView().findViewById(R.id.cmDownloadSong).performClick();
    }

    private RecyclerView rowsOfDownloadsScreen(MainActivity main) {
        StartApp.runUntil(() -> main.findViewById(R.id.downloadedSongsView) != null);
        RecyclerView downloads = main.findViewById(R.id.downloadedSongsView);
        StartApp.runUntil(() -> downloads.getChildCount() > 0);
        return downloads;
    }

    private String latestNotificationText() {
        List<Notification> all = shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
        // The big text of the most recent notification holds the download state, such as Download
        // completed.
        return all.get(all.size() - 1).extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString();
    }

    private void download(String url) throws Exception {
        // Bound to the main looper, so results arrive where runUntil idles.
        ServiceResultReceiver receiver = new ServiceResultReceiver(new Handler(Looper.getMainLooper()));
        receiver.setReceiver((code, data) -> {
            results.add(code);
            if (code == FileDownloaderService.DOWNLOAD_STARTED) {
                downloadId = data.getInt("DOWNLOAD_ID");
            }
        });
        FileDownloaderService.enqueueWork(context, receiver, Uri.parse(url));
        // Runs the enqueued job now; the results still arrive later, so callers wait for them with
        // runUntil.
        StartApp.runJobs();
    }

    private void assertNoFile(String name) {
        File dir = context.getExternalFilesDir(null);
        // Neither the finished file nor its .temp partial may remain.
        assertFalse(new File(dir, name).exists() || new File(dir, name + ".temp").exists());
    }

    /** Serves "/stall" (headers and 1000 of 100000 bytes, then nothing) and "/short" (the same, then closes). */
    private String slowServer() throws Exception {
        // Port 0 lets the system pick a free loopback port, and the returned URL includes it.
        slow = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = slow.accept();
                    // The first 10 bytes of the request line, such as GET /short, are enough to
                    // tell the two paths apart; the rest is never read.
                    String request = new String(socket.getInputStream().readNBytes(10), "UTF-8");
                    OutputStream out = socket.getOutputStream();
                    // The header promises 100000 bytes while only 1000 follow, so the client never
                    // receives a complete body.
                    out.write("HTTP/1.1 200 OK\r\nContent-Length: 100000\r\n\r\n".getBytes("UTF-8"));
                    out.write(new byte[1000]);
                    out.flush();
                    // /stall keeps the socket open with nothing more to send, so that download
                    // hangs until it is cancelled; /short ends with a truncated body.
                    if (request.contains("short")) {
                        socket.close();
                    }
                }
            } catch (Exception ended) {
                // closed by tearDown
            }
        });
        // Daemon, so a thread still blocked in accept cannot keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
        return "http://127.0.0.1:" + slow.getLocalPort();
    }

    @Test
    public void httpErrorOrBrokenDownloadFailsAndLeavesNoPartialFile() throws Exception {
        StartApp.launch();
        // A file that DataServer does not have must end as DOWNLOAD_FAILED and leave nothing on
        // disk.
        download(running.server.address() + "/files/missing.mp3");
        StartApp.runUntil(() -> results.contains(FileDownloaderService.DOWNLOAD_FAILED));
        assertNoFile("missing.mp3");
        assertEquals("Download failed", latestNotificationText());

        results.clear();
        download(slowServer() + "/short.mp3");
        StartApp.runUntil(() -> results.contains(FileDownloaderService.DOWNLOAD_FAILED));
        assertNoFile("short.mp3");
        // The truncated body must count as failed and never as complete, even though the
        // connection closed normally.
        assertFalse(results.contains(FileDownloaderService.DOWNLOAD_COMPLETE));
    }

    @Test
    public void cancelEndsAsCancelledAndDeletesThePartialFile() throws Exception {
        StartApp.launch();
        download(slowServer() + "/stall.mp3");
        // Progress shows that the first bytes arrived, so the .temp partial exists while the
        // server stalls.
        StartApp.runUntil(() -> results.contains(FileDownloaderService.DOWNLOAD_PROGRESS));
        assertTrue(new File(context.getExternalFilesDir(null), "stall.mp3.temp").exists());
        assertTrue("a partial file is not a download", ConstantsNUtils.getAllSongsFromStorageDir(context).isEmpty());

        // Cancelling by the id from DOWNLOAD_STARTED must delete the partial and report the
        // cancellation.
        PRDownloader.cancel(downloadId);
        StartApp.runUntil(() -> results.contains(FileDownloaderService.DOWNLOAD_CANCELLED));
        assertNoFile("stall.mp3");
        assertEquals("Download cancelled", latestNotificationText());
    }
}

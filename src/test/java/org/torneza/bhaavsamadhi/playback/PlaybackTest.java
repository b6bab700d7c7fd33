/*
 * Plays tracks through MediaPlayerService under Robolectric's ShadowMediaPlayer and checks the
 * small player, the full AudioPlayerDialog and the cached queue state. setUp waits until tracks
 * t10001 to t10012 and lyrics are loaded, registers each track URL with ShadowMediaPlayer, and
 * binds the service. The tests then open the first album, tap a row so that the service gets its
 * start command, and move the main looper's clock forward with advance so that preparation,
 * playback and track ends take place. The service's private mediaPlayer is read by reflection to
 * check the source and position, and the cached AudioIndex gives the position in the queue.
 */
package org.torneza.bhaavsamadhi.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.Menu;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.util.DataSource;
import org.torneza.bhaavsamadhi.MainActivity;
import org.torneza.bhaavsamadhi.R;
import org.torneza.bhaavsamadhi.models.BhaavSamadhiAudioTrack;
import org.torneza.bhaavsamadhi.services.MediaPlayerService;
import org.torneza.bhaavsamadhi.ui.dialogs.AudioPlayerDialog;
import org.torneza.bhaavsamadhi.ui.dialogs.ShowLyricsDialog;
import org.torneza.bhaavsamadhi.ui.fragments.partials.TracksListFragment;
import org.torneza.bhaavsamadhi.utils.ConstantsNUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import host.StartApp;

/** A tapped track plays through MediaPlayerService, and the small and full players drive it. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Every registered track lasts LENGTH ms and takes PREPARE ms to prepare, so advancing by
     * PREPARE ends loading and advancing by LENGTH reaches a track's end.
     */
    private static final int LENGTH = 60000, PREPARE = 1000;
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final StartApp.Running running = new StartApp.Running();
    private MainActivity main;
    /**
     * Controller of the bound service; tap delivers onStartCommand through it, and mediaPlayer
     * reads the field from its instance.
     */
    private ServiceController<MediaPlayerService> service;

    @Before
    public void setUp() throws Exception {
        main = StartApp.launch();
        // Tracks and lyrics are loaded after launch, so setUp waits until the last track id and
        // the first lyrics are cached before it reads any track URL.
        StartApp.runUntil(() -> ConstantsNUtils.getAudioTrackFromID(app, "t10012") != null
                && ConstantsNUtils.getLyrics(app, 10001) != null);
        // Each track URL is registered with ShadowMediaPlayer so that setting it as a data source
        // finds its length and preparation delay.
        for (int id = 10001; id <= 10012; id++) {
            playable(ConstantsNUtils.getAudioTrackFromID(app, "t" + id).getTrack_url());
        }
        service = StartApp.bindService(MediaPlayerService.class);
    }

    private static void playable(String source) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(LENGTH, PREPARE));
    }

    /** Opens the first Bhajans album (three tracks, in order) from the Library. */
    private void openAlbum() {
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_library);
        StartApp.runUntil(() -> main.findViewById(R.id.bhajanContents) != null);
        // The list is measured and laid out before child 0 is taken, because a RecyclerView has no
        // children before a layout pass.
        laidOut(R.id.bhajanContents).getChildAt(0).findViewById(R.id.albumListClickableItem).performClick();
        StartApp.runUntil(() -> main.findViewById(R.id.tracksListRecyclerView) != null);
    }

    /** Taps a row of the shown track list; host part: Android then runs a started service's onStartCommand. */
    private void tap(int row) {
        laidOut(R.id.tracksListRecyclerView).getChildAt(row).findViewById(R.id.trackListClickableContainer).performClick();
        idle();
        // Under Robolectric, starting a service only records the intent, so when the tap started
        // one the test calls startCommand itself and clears the record so that the next tap is
        // detected on its own.
        if (shadowOf(app).getNextStartedService() != null) {
            service.startCommand(0, 1);
            shadowOf(app).clearStartedServices();
            idle();
        }
    }

    private void play(int row) {
        openAlbum();
        tap(row);
        // Leaves the tapped row's track playing once its preparation time has passed.
        advance(PREPARE);
    }

    private RecyclerView laidOut(int id) {
        RecyclerView list = main.findViewById(id);
        // Raw sizes passed as measure specs have no mode bits, so each is read as an UNSPECIFIED
        // spec of that size.
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private static void idle() {
        // Runs only the main-looper tasks that are already due; delayed ones wait for advance.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void advance(long millis) {
        // Moves the main looper's clock forward and runs the tasks that fall due in that span,
        // which lets delayed callbacks such as the end of preparation run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private MediaPlayer mediaPlayer() throws Exception {
        // mediaPlayer is a private field of the service reached by reflection, so renaming it
        // there breaks these tests.
        Field field = MediaPlayerService.class.getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        return (MediaPlayer) field.get(service.get());
    }

    private DataSource source() throws Exception {
        return shadowOf(mediaPlayer()).getDataSource();
    }

    /**
     * Builds the DataSource the service is expected to set for a track id, from the track's cached
     * URL.
     */
    private DataSource url(String id) {
        return DataSource.toDataSource(ConstantsNUtils.getAudioTrackFromID(app, id).getTrack_url());
    }

    private int index() {
        return ConstantsNUtils.getIntFromCache(app, "AudioIndex");
    }

    private AudioPlayerDialog openPlayer() {
        // The full player is opened from the small player and then found under the tag dialog.
        main.findViewById(R.id.smallPlayerFullClickable).performClick();
        idle();
        return (AudioPlayerDialog) main.getSupportFragmentManager().findFragmentByTag("dialog");
    }

    private static void click(AudioPlayerDialog player, int id) {
        player.requireView().findViewById(id).performClick();
        idle();
    }

    private static void seekBarTo(AudioPlayerDialog player, int percent) {
        SeekBar bar = player.requireView().findViewById(R.id.bigSeekBar);
        // setProgress alone does not seek, so the listener's onStopTrackingTouch is called as the
        // end of a drag would call it.
        bar.setProgress(percent);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        idle();
    }

    private static Menu menu(AudioPlayerDialog player) {
        click(player, R.id.bigContextMenu);
        // Opens the player's context menu and returns the latest popup's menu, so its titles
        // reflect the current track.
        return ShadowPopupMenu.getLatestPopupMenu().getMenu();
    }

    private static void choose(int item) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's click listener directly with the found item, as a tap on that item
        // would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        idle();
    }

    @Test
    public void tappedTrackLoadsThenPlaysAndIsRecentlyPlayed() throws Exception {
        openAlbum();
        tap(1);
        assertEquals(url("t10002"), source());
        assertEquals("Govind Bolo", ((TextView) main.findViewById(R.id.smallTrackName)).getText().toString());
        // Buffering is reported by calling the service's callback by hand with 40; before PREPARE
        // passes, the loading indicator shows and the small bar's secondary progress is 40.
        service.get().onBufferingUpdate(mediaPlayer(), 40);
        idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.smallTrackIsLoading).getVisibility());
        assertEquals(40, ((ProgressBar) main.findViewById(R.id.smallTrackProgress)).getSecondaryProgress());
        // Once preparation is done, the loading indicator is hidden, the button shows pause, and
        // the track is first in recently played.
        advance(PREPARE);
        assertEquals(View.GONE, main.findViewById(R.id.smallTrackIsLoading).getVisibility());
        ImageView button = main.findViewById(R.id.smallPlayButton);
        assertEquals(R.drawable.ic_pause, shadowOf(button.getDrawable()).getCreatedFromResId());
        assertTrue(main.isPlaying());
        assertEquals("t10002", ConstantsNUtils.getRecentlyPlayed(app).get(0).get_id());
    }

    @Test
    public void mediaKeysPlayPauseAndSkip() throws Exception {
        play(0);
        // Media keys go through the activity's onKeyDown: play/pause pauses, play resumes, and
        // next and previous move between the album's first two tracks.
        main.onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertFalse(main.isPlaying());
        main.onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
        assertTrue(main.isPlaying());
        main.onKeyDown(KeyEvent.KEYCODE_MEDIA_NEXT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
        assertEquals(url("t10002"), source());
        main.onKeyDown(KeyEvent.KEYCODE_MEDIA_PREVIOUS, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
        assertEquals(url("t10001"), source());
    }

    @Test
    public void nextAndPreviousWrapAtTheEnds() throws Exception {
        play(0);
        AudioPlayerDialog player = openPlayer();
        // Repeat is switched on, cached as Repeat true, so previous from the first track goes to
        // the last: index 0 becomes 2 in this three-track album.
        click(player, R.id.bigRepeat);
        assertTrue(ConstantsNUtils.getBooleanFromCache(app, "Repeat"));
        click(player, R.id.bigPrevTrack);
        assertEquals(2, index());
        assertEquals(url("t10003"), source());
        assertEquals("Hari Sharanam", ((TextView) player.requireView().findViewById(R.id.bigTrackName)).getText().toString());
        advance(PREPARE);
        // Next from the last index, 2, wraps back to 0.
        click(player, R.id.bigNextTrack);
        assertEquals(0, index());
        assertEquals(url("t10001"), source());
    }

    /** A queue kept from an earlier run shows in the small player before the player service is bound. */
    @Test
    public void smallPlayerShowsAndSkipsAKeptQueueBeforeThePlayerIsBound() {
        // The queue and index are written to the cache before launch, so the small player has to
        // read them without the service.
        ArrayList<BhaavSamadhiAudioTrack> queue = new ArrayList<>();
        for (String id : new String[] {"t10001", "t10002", "t10003"}) {
            queue.add(ConstantsNUtils.getAudioTrackFromID(app, id));
        }
        ConstantsNUtils.storeObjectToCache(app, "CurrentlyPlaying", queue);
        // -1 lies outside 0 to 2, and the small player is expected to fall back to the first
        // track.
        ConstantsNUtils.storeIntToCache(app, "AudioIndex", -1);
        main = StartApp.launch();
        assertEquals("an index out of range shows the first track", queue.get(0).getTrack_name(),
                ((TextView) main.findViewById(R.id.smallTrackName)).getText().toString());
        // Each row is the stored index, the button to click and the index expected afterwards:
        // next from 2 wraps to 0 and previous from 0 wraps to 2, each on a fresh launch that reads
        // the stored index.
        for (int[] skip : new int[][] {{2, R.id.smallNextTrack, 0}, {0, R.id.smallPreviousTrack, 2}}) {
            ConstantsNUtils.storeIntToCache(app, "AudioIndex", skip[0]);
            main = StartApp.launch();
            main.findViewById(skip[1]).performClick();
            idle();
            assertEquals(skip[2], index());
        }
    }

    @Test
    public void cachedTextReadsBackWhole() {
        // A value with a space is stored and must read back unchanged.
        ConstantsNUtils.storeStringToCache(app, "RepeatMode", "Repeat all");
        assertEquals("Repeat all", ConstantsNUtils.getStringFromCache(app, "RepeatMode"));
    }

    @Test
    public void trackEndFollowsRepeatMode() throws Exception {
        // Starts on row 2, the album's last track, so that the first track end can test the wrap.
        play(2);
        AudioPlayerDialog player = openPlayer();
        // Each click on bigRepeat moves to the next repeat mode: the first gives repeat all, the
        // second repeat single, the third no repeat.
        click(player, R.id.bigRepeat);
        // Advancing by a full LENGTH passes the track's end, which is expected to start the first
        // track.
        advance(LENGTH);
        assertEquals("repeat all wraps to the first", 0, index());
        assertEquals(url("t10001"), source());
        advance(PREPARE);
        click(player, R.id.bigRepeat);
        advance(LENGTH);
        assertEquals("repeat single plays it again", 0, index());
        // Repeating one track loads it again, so the player is back in PREPARING while the index
        // stays 0.
        assertEquals(ShadowMediaPlayer.State.PREPARING, shadowOf(mediaPlayer()).getState());
        advance(PREPARE);
        click(player, R.id.bigRepeat);
        // Without repeat, next moves from 0 to 1; that track plays to its end and moves on to 2,
        // and the end of track 2 leaves the index at 2 with playback stopped.
        click(player, R.id.bigNextTrack);
        advance(PREPARE + LENGTH);
        assertEquals("without repeat the next one", 2, index());
        advance(PREPARE + LENGTH);
        assertEquals("and stop after the last", 2, index());
        assertFalse(main.isPlaying());
    }

    @Test
    public void pauseThenPlayResumes() throws Exception {
        play(0);
        // After 10 seconds of playback the button pauses the player, and the kept position must be
        // at least 10000 ms.
        advance(10000);
        View button = main.findViewById(R.id.smallPlayButton);
        button.performClick();
        idle();
        assertFalse(main.isPlaying());
        int position = mediaPlayer().getCurrentPosition();
        assertTrue(position >= 10000);
        // Five more seconds pass while paused; resuming must go on from the paused position within
        // 100 ms, not from the elapsed time.
        advance(5000);
        button.performClick();
        assertTrue(main.isPlaying());
        assertEquals("goes on where it paused", position, mediaPlayer().getCurrentPosition(), 100);
        idle();
        assertEquals(R.drawable.ic_pause, shadowOf(((ImageView) button).getDrawable()).getCreatedFromResId());
    }

    /** The small player's view, built again on the same fragment (as on a return from the back stack), still follows playback. */
    @Test
    public void rebuiltSmallPlayerStillShowsAPause() {
        play(0);
        Fragment bar = main.getSupportFragmentManager().findFragmentById(R.id.audioPlayerFrame);
        // Detaching and attaching with commitNow destroys and recreates the small player's view on
        // the same fragment instance.
        main.getSupportFragmentManager().beginTransaction().detach(bar).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(bar).commitNow();
        // Pausing after the rebuild must turn the new button's icon to play, so the rebuilt view
        // has to receive playback changes.
        main.onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        idle();
        ImageView button = main.findViewById(R.id.smallPlayButton);
        assertEquals(R.drawable.ic_play, shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void seekAndFiveSecondStepsStayWithinTheTrack() throws Exception {
        play(0);
        AudioPlayerDialog player = openPlayer();
        // This click is expected to pause the playing track, so playback does not move the
        // position between the seeks and the checks.
        click(player, R.id.bigPlayButton);
        seekBarTo(player, 97);
        assertEquals(58000, mediaPlayer().getCurrentPosition());
        // Fast forward from 58000 would go past the end, so it stops at LENGTH, 60000; rewind from
        // 3000 likewise stops at 0.
        click(player, R.id.bigFastForward);
        assertEquals(LENGTH, mediaPlayer().getCurrentPosition());
        seekBarTo(player, 5);
        assertEquals(3000, mediaPlayer().getCurrentPosition());
        click(player, R.id.bigRewindButton);
        assertEquals(0, mediaPlayer().getCurrentPosition());
    }

    @Test
    public void downloadedFileIsPlayedInPlaceOfTheUrl() throws Exception {
        // A one-byte file is placed in the app's external files directory and registered as
        // playable; the second track is then expected to play from this file path.
        File file = new File(app.getExternalFilesDir(null), "govind-bolo.mp3");
        Files.write(file.toPath(), new byte[] {1});
        playable(file.getPath());
        play(0);
        // play(0) loads the first track, then tap(1) switches to the second track, whose file is
        // picked instead of its URL.
        tap(1);
        assertEquals(DataSource.toDataSource(file.getPath()), source());
        advance(PREPARE);
        AudioPlayerDialog player = openPlayer();
        assertEquals(main.getString(R.string.label_text_remove_download), menu(player).findItem(R.id.menuDownloadSong).getTitle());
        // With the file present the menu item offers removal, and choosing it deletes the file.
        choose(R.id.menuDownloadSong);
        assertFalse(file.exists());
    }

    @Test
    public void playerMenuActsOnThePlayingTrack() throws Exception {
        play(0);
        AudioPlayerDialog player = openPlayer();
        // This call only opens the popup, so that choose has a latest popup to act on.
        menu(player);
        choose(R.id.menuAddToFavorites);
        assertTrue(ConstantsNUtils.isSongInFavorites(app, ConstantsNUtils.getAudioTrackFromID(app, "t10001")));
        assertEquals(main.getString(R.string.label_text_remove_from_favorites), menu(player).findItem(R.id.menuAddToFavorites).getTitle());
        choose(R.id.menuAddToFavorites);
        assertFalse(ConstantsNUtils.isSongInFavorites(app, ConstantsNUtils.getAudioTrackFromID(app, "t10001")));
        assertTrue(menu(player).findItem(R.id.menuShowLyrics).isVisible());
        choose(R.id.menuShowLyrics);
        assertTrue(main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof ShowLyricsDialog));
        // Showing lyrics is expected to close the player, so it is opened again for the next
        // steps.
        assertFalse("the player closes under the lyrics", player.isAdded());
        player = openPlayer();
        click(player, R.id.bigNextTrack);
        assertFalse("no lyrics for the second track", menu(player).findItem(R.id.menuShowLyrics).isVisible());
        // The queue opens as a TracksListFragment in the navigation host with the RETURN argument
        // AUDIO_PLAYER and the album's three tracks.
        choose(R.id.menuShowQueue);
        TracksListFragment queue = (TracksListFragment) main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        assertEquals("AUDIO_PLAYER", queue.requireArguments().getString("RETURN"));
        assertEquals(3, laidOut(R.id.tracksListRecyclerView).getAdapter().getItemCount());
    }
}

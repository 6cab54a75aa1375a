/*
 * Robolectric tests for the audio player screens: each test opens a screen with the cache service
 * bound, waits for its track grid, taps a track and checks the title, subtitle and the track-info
 * dialog or toast. Track tags come from ShadowMediaMetadataRetriever, which is keyed by the URL or
 * file path the player reads, so registering tags or exceptions under a key decides what a tap
 * sees. grid, titles and tap are static so StartApp can reuse them. A last test checks
 * ColumnGridLayoutManager's column count against grid widths.
 */
package com.obtavex.terlengkap.novia;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_GENRE;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    /**
     * Both screens are run through the same checks; tests that differ per screen index their
     * expected values by the same position.
     */
    private static final List<Class<? extends AudioPlayerActivity>> SCREENS = asList(AudioPlayerActivity.class, Audioplayer_1598376633_76b3d417f4.class);
    private static final String MORNING = "http://localhost:8080/tracks/morning.mp3";

    private final AndroidSystem system = new AndroidSystem();

    /** Opens a screen as its launcher does, with the audio cache to bind. */
    private AudioPlayerActivity open(Class<? extends AudioPlayerActivity> screen) {
        // The cache service is registered before the activity is built so the screen has it to
        // bind, and run then lets the startup work finish.
        system.service(AudioCacheService.class);
        AudioPlayerActivity activity = Robolectric.buildActivity(screen).setup().get();
        system.run();
        return activity;
    }

    static RecyclerView grid(Activity screen) {
        // Idles the main looper for 100 ms so posted work, such as the grid filling in, has run;
        // the grid is taken to be the first child of the content view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return (RecyclerView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    }

    static List<String> titles(Activity screen) {
        RecyclerView grid = grid(screen);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            titles.add(((TextView) grid.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    /** Taps a track and lets its info be read. */
    static void tap(Activity screen, int track, AndroidSystem system) {
        // Without system.run afterwards the title and dialog would not yet reflect the tap.
        grid(screen).getChildAt(track).performClick();
        system.run();
    }

    private static String dialog() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private void savePlaylist(AudioItem track) throws Exception {
        Playlist playlist = new Playlist(AudioPlayerActivity.PLAYLIST_ID, "Novia");
        playlist.tracks.add(track);
        new Playlist.PlaylistLoader(playlist).save(system.app, AudioPlayerActivity.PLAYLIST_FILENAME);
    }

    @Test
    public void firstStartExpandsAndSavesTrackArraysNextStartLoadsThem() {
        AudioPlayerActivity first = open(AudioPlayerActivity.class);
        assertEquals(asList("Morning", "River", "Night"), titles(first));
        // The first start finds no saved playlist, so its status is SAVED after expanding; the
        // second start loads that file and reports FRESH. Both read status through
        // Audioplayer_1598376633_76b3d417f4_PlaylistManager.
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1598376633_76b3d417f4_PlaylistManager.readStatus(first));
        AudioPlayerActivity next = open(Audioplayer_1598376633_76b3d417f4.class);
        assertEquals(asList("Morning", "River", "Night"), titles(next));
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1598376633_76b3d417f4_PlaylistManager.readStatus(next));
    }

    @Test
    public void tapShowsTrackTagsOrBlankFieldsInDialogTwo() {
        ShadowMediaMetadataRetriever.addMetadata(MORNING, METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(MORNING, METADATA_KEY_GENRE, "Folk");
        // The URL line differs per screen: AudioPlayerActivity shows none, and the other screen
        // appends the URL after a newline; index i into SCREENS picks the line.
        List<String> urlLines = asList("", "\n" + MORNING);
        for (int i = 0; i < SCREENS.size(); i++) {
            AudioPlayerActivity screen = open(SCREENS.get(i));
            tap(screen, 0, system);
            assertEquals("Morning", screen.getTitle());
            assertEquals(MORNING, screen.getActionBar().getSubtitle());
            assertEquals(screen.getString(R.string.track_info, "Ann", "", "Folk", urlLines.get(i)), dialog());
            // River has no tags. (Robolectric prepares a managed dialog only when it creates it,
            // so the next track is tapped on a new screen.)
            screen = open(SCREENS.get(i));
            tap(screen, 1, system);
            assertEquals("River", screen.getTitle());
            // replace turns the Morning URL line into River's and leaves the empty line empty.
            assertEquals(screen.getString(R.string.track_info, "", "", "", urlLines.get(i).replace("morning", "river")), dialog());
        }
    }

    @Test
    public void tapReadsDownloadedCopy() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        LocalServer server = new LocalServer();
        // The body is 100 zero bytes; its content never matters because tags come from the shadow
        // retriever.
        String url = server.serve("/dawn.mp3", "audio/mpeg", new byte[100]);
        savePlaylist(new AudioItem(0, url, "Dawn", "", "music"));
        AudioCacheService cache = system.service(AudioCacheService.class);
        cache.queueDownload(url);
        system.run();
        // Stopping the server first means the tap can only get the track from the cached copy, as
        // the subtitle check confirms.
        server.stop();
        // The album is registered under the cached file path, not the URL, so Early shows only if
        // the player reads the local file.
        ShadowMediaMetadataRetriever.addMetadata(cache.getCachedPath(url), METADATA_KEY_ALBUM, "Early");
        AudioPlayerActivity screen = open(AudioPlayerActivity.class);
        tap(screen, 0, system);
        assertEquals(cache.getCachedPath(url), screen.getActionBar().getSubtitle());
        assertEquals(screen.getString(R.string.track_info, "", "Early", "", ""), dialog());
    }

    @Test
    public void unreadableTrackShowsToast() {
        // Every read of MORNING throws, so the tap must show the toast and leave the title
        // unchanged.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(MORNING), new IllegalArgumentException());
        for (Class<? extends AudioPlayerActivity> screenClass : SCREENS) {
            AudioPlayerActivity screen = open(screenClass);
            tap(screen, 0, system);
            assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            assertNotEquals("Morning", screen.getTitle());
        }
    }

    @Test
    public void trackWithoutUrlShowsResolverMessage() throws Exception {
        // A saved playlist whose only track has an empty URL is loaded at startup, so track 0 is
        // Silence.
        savePlaylist(new AudioItem(0, "", "Silence", "", "music"));
        for (Class<? extends AudioPlayerActivity> screenClass : SCREENS) {
            AudioPlayerActivity screen = open(screenClass);
            tap(screen, 0, system);
            assertEquals(screen.getString(R.string.no_track_url, "Silence"), ShadowToast.getTextOfLatestToast());
            // Clearing the toast keeps the second screen from passing on the first one's message.
            ShadowToast.reset();
        }
    }

    @Test
    public void gridColumnsFollowItsWidth() {
        // Pairs of grid width in pixels and expected columns: 100 and 320 both give 2, 640 gives
        // 4, 1000 gives 6.
        int[][] widthsAndColumns = {{100, 2}, {320, 2}, {640, 4}, {1000, 6}};
        for (int[] widthAndColumns : widthsAndColumns) {
            ColumnGridLayoutManager manager = new ColumnGridLayoutManager(system.app, 2);
            RecyclerView view = new RecyclerView(system.app);
            view.setLayoutManager(manager);
            view.layout(0, 0, widthAndColumns[0], 100);
            // Called after layout so the manager sees the real width when it attaches.
            manager.onAttachedToWindow(view);
            assertEquals(widthAndColumns[1], manager.getSpanCount());
        }
        // A grid not laid out yet picks its columns once it is.
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(system.app, 2);
        RecyclerView view = new RecyclerView(system.app);
        view.setLayoutManager(manager);
        // Attached while its width is still 0; the count is only set when the global layout
        // callback fires after layout.
        manager.onAttachedToWindow(view);
        view.layout(0, 0, 640, 100);
        view.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(4, manager.getSpanCount());
        // Attached again at a narrower width, it goes back to fewer columns.
        view.layout(0, 0, 320, 100);
        // Each attach recomputes from the current width, so 320 returns to 2.
        manager.onAttachedToWindow(view);
        assertEquals(2, manager.getSpanCount());
    }
}

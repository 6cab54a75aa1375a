/*
 * Drives the playlist manager services through intents and checks the broadcasts they send, the
 * status they store and the playlist they leave current. A local broadcast receiver set up before
 * each test records every broadcast as its action's last word plus its STATUS extra, so tests
 * compare ordered string lists. Each start call queues an intent and runs it to completion; one
 * test instead lets a load block on a named pipe to watch status mid-load. The last two tests put
 * the two other manager classes through the same expand, save and load path.
 */
package com.obtavex.terlengkap.novia;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extras share this key prefix across all three managers; the tests build keys by appending
     * the extra's name.
     */
    private static final String EXTRA = "com.obtavex.terlengkap.novia.PlaylistManager.extra.";
    private static final String PREFIX = Audioplayer_1598376633_76b3d417f4_PlaylistManager.getActionPrefix();

    private final AndroidSystem system = new AndroidSystem();
    private final Context app = system.app;
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        // Actions for all three managers are listened for, so whichever manager a test drives is
        // recorded.
        for (String prefix : asList(PREFIX, PlaylistManager.getActionPrefix(), Audioplayer_1598376047_ee06afbc80_PlaylistManager.getActionPrefix())) {
            for (String broadcast : asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR")) {
                filter.addAction(prefix + "broadcast." + broadcast);
            }
        }
        // Filter matching needs every category an intent carries to be in the filter, so intents
        // with the default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // For example, an action ending in broadcast.PLAYLIST_SAVED with no STATUS extra
                // is stored as PLAYLIST_SAVED null.
                broadcasts.add(action.substring(action.lastIndexOf('.') + 1) + " " + intent.getStringExtra(EXTRA + "STATUS"));
            }
        }, filter);
    }

    private void start(Intent intent) {
        app.startService(intent);
        // Starting only queues the intent; system.run lets the service handle it before the test
        // asserts.
        system.run();
    }

    private PlaylistStatus status() {
        return Audioplayer_1598376633_76b3d417f4_PlaylistManager.readStatus(system.app);
    }

    private static Playlist seed() {
        Playlist seed = new Playlist("novia", "Novia");
        // Non-default values that the tests check survive expanding, saving and loading.
        seed.repeatMode = 2;
        seed.shuffle = true;
        seed.sortOrder = 1;
        seed.position = 1;
        return seed;
    }

    private Intent expand(String filename, boolean save) {
        return Audioplayer_1598376633_76b3d417f4_PlaylistManager.createExpandIntent(app, filename,
                R.array.track_files, R.array.track_titles, R.array.track_descriptions, R.array.track_types, save);
    }

    private Intent save(String filename) {
        // Built by hand from the prefix plus action.SAVE and the FILENAME extra.
        return new Intent(PREFIX + "action.SAVE", null, app, Audioplayer_1598376633_76b3d417f4_PlaylistManager.class).putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent load(String filename, long maxAgeMs) {
        // The tests pass 1 to make a file older than 5 ms stale, and 0 where no STALE result is
        // expected.
        return Audioplayer_1598376633_76b3d417f4_PlaylistManager.createLoadIntent(app, filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMs);
    }

    private static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (AudioItem track : playlist.tracks) {
            titles.add(track.title);
        }
        return titles;
    }

    @Test
    public void expandsCurrentPlaylistWithTrackArraysAndSavesIt() {
        Audioplayer_1598376633_76b3d417f4_PlaylistManager.setLoadedPlaylist(seed());
        start(expand("list", true));
        // Expanding with save on sends EXPANDED then SAVED, neither with a STATUS extra.
        assertEquals(asList("PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null"), broadcasts);
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist expanded = Audioplayer_1598376633_76b3d417f4_PlaylistManager.getLoadedPlaylist();
        // The id, name and the seed's settings are kept; only the tracks come from the arrays.
        assertEquals(asList("novia", "Novia", 2, true, 1, 1), asList(expanded.id, expanded.name, expanded.repeatMode, expanded.shuffle, expanded.sortOrder, expanded.position));
        assertEquals(asList("Morning", "River", "Night"), titles(expanded));
        assertSame(expanded, AudioService.playlist);
        AudioItem river = expanded.tracks.get(1);
        // trackId follows array position: River is second, so its id is 1.
        assertEquals(asList(1, "http://localhost:8080/tracks/river.mp3", "Piano by the water", "music"),
                asList(river.trackId, river.url, river.description, river.trackType));
        // The saved file lands in the app's private files under the given name.
        assertTrue(app.getFileStreamPath("list").exists());
    }

    @Test
    public void expandsWithoutSavingAndFailsWithoutCurrentPlaylist() {
        Audioplayer_1598376633_76b3d417f4_PlaylistManager.setLoadedPlaylist(seed());
        start(expand("list", false));
        assertEquals(PlaylistStatus.EXPANDED, status());
        // With save off, status stops at EXPANDED and no file is written.
        assertFalse(app.getFileStreamPath("list").exists());

        Audioplayer_1598376633_76b3d417f4_PlaylistManager.setLoadedPlaylist(null);
        start(expand("list", true));
        // No SAVED broadcast follows the first expand, and with no current playlist the second
        // reports ERROR with ERROR_EXPANDING.
        assertEquals(asList("PLAYLIST_EXPANDED null", "ERROR ERROR_EXPANDING"), broadcasts);
    }

    @Test
    public void savesAndLoadsCurrentPlaylist() {
        Playlist saved = seed();
        saved.tracks.add(new AudioItem(0, "http://localhost:8080/a.mp3", "A", "", "talk"));
        Audioplayer_1598376633_76b3d417f4_PlaylistManager.setLoadedPlaylist(saved);
        start(save("list"));
        assertEquals(PlaylistStatus.SAVED, status());

        Audioplayer_1598376633_76b3d417f4_PlaylistManager.setLoadedPlaylist(null);
        // The current playlist is cleared first, so the loaded one must come from the file.
        start(Audioplayer_1598376633_76b3d417f4_PlaylistManager.createLoadIntent(app, "list"));
        assertEquals(asList("PLAYLIST_SAVED null", "PLAYLIST_LOADED null"), broadcasts);
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist loaded = Audioplayer_1598376633_76b3d417f4_PlaylistManager.getLoadedPlaylist();
        // Loading also hands the same object to AudioService.playlist.
        assertSame(loaded, AudioService.playlist);
        assertEquals(asList("novia", "Novia", 2, true, 1, 1), asList(loaded.id, loaded.name, loaded.repeatMode, loaded.shuffle, loaded.sortOrder, loaded.position));
        AudioItem track = loaded.tracks.get(0);
        assertEquals(asList("http://localhost:8080/a.mp3", "A", "", "talk"), asList(track.url, track.title, track.description, track.trackType));

        Audioplayer_1598376633_76b3d417f4_PlaylistManager.setLoadedPlaylist(null);
        // Saving with no current playlist leaves status ERROR_SAVING.
        start(save("list"));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
    }

    @Test
    public void doesNotLoadStaleMissingOrBrokenFile() throws Exception {
        Audioplayer_1598376633_76b3d417f4_PlaylistManager.setLoadedPlaylist(seed());
        start(save("list"));
        // Waits 5 ms so the file is older than the 1 ms limit passed next, giving STALE.
        Thread.sleep(5);
        start(load("list", 1));
        start(load("missing", 0));
        try (FileOutputStream out = app.openFileOutput("broken", Context.MODE_PRIVATE)) {
            // This content is not a playlist file, and loading it reports ERROR_LOADING.
            out.write("yesterday\n".getBytes());
        }
        start(load("broken", 0));
        assertEquals(asList("PLAYLIST_SAVED null", "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_NOT_LOADED NOT_FOUND",
                "PLAYLIST_NOT_LOADED ERROR_LOADING"), broadcasts);
    }

    @Test
    public void cancelStopsLoadingAndExpanding() {
        Audioplayer_1598376633_76b3d417f4_PlaylistManager.setLoadedPlaylist(seed());
        start(save("list"));
        // After CANCEL both the next load and the next expand report cancelled, so the cancel
        // holds for later intents.
        start(new Intent(PREFIX + "action.CANCEL", null, app, Audioplayer_1598376633_76b3d417f4_PlaylistManager.class));
        start(load("list", 0));
        start(expand("list", true));
        assertEquals(asList("PLAYLIST_SAVED null", "ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), broadcasts);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        // The seed had no tracks, and the cancelled expand added none.
        assertTrue(Audioplayer_1598376633_76b3d417f4_PlaylistManager.getLoadedPlaylist().tracks.isEmpty());
    }

    @Test
    public void statusQueriesSeeLoadInProgress() throws Exception {
        File fifo = app.getFileStreamPath("list");
        fifo.getParentFile().mkdirs();
        // A named pipe at the playlist's path makes the load block until the test writes to it;
        // this needs a mkfifo command on the host.
        assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
        app.startService(load("list", 0));
        // deliver hands over the intent without waiting for it to finish, unlike run, so the test
        // can poll status mid-load; the loop has no timeout.
        system.deliver();
        while (status() != PlaylistStatus.LOADING) {
            Thread.sleep(1);
        }
        // While loading, only the loading query is true.
        assertTrue(Audioplayer_1598376633_76b3d417f4_PlaylistManager.isLoadingOrExpanding(system.app));
        assertFalse(Audioplayer_1598376633_76b3d417f4_PlaylistManager.isSavingOrExpanding(system.app));
        assertFalse(Audioplayer_1598376633_76b3d417f4_PlaylistManager.isExpanding(system.app));
        try (FileOutputStream out = new FileOutputStream(fifo)) {
            // Written in the form the loader reads: current time, id, name, then four
            // tab-separated settings and no tracks. The fresh time keeps it from being stale.
            out.write((System.currentTimeMillis() + "\nid\nname\n0\tfalse\t0\t0\n").getBytes());
        }
        // Closing the pipe ends the file, and run waits for the load to finish.
        system.run();
        assertEquals(PlaylistStatus.FRESH, status());
        assertFalse(Audioplayer_1598376633_76b3d417f4_PlaylistManager.isLoadingOrExpanding(system.app));
    }

    private void expandSaveAndLoad(Class<?> manager, String prefix, Intent load) {
        // The expand intent is built from raw extra names, so the same keys are checked against
        // each manager class.
        start(new Intent(prefix + "action.EXPAND", null, app, manager).putExtra(EXTRA + "FILENAME", "list")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.track_files).putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        assertEquals(asList("Morning", "River", "Night"), titles(AudioService.playlist));
        start(load);
        // Each manager must send the same broadcasts in the same order.
        assertEquals(asList("PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null", "PLAYLIST_LOADED null"), broadcasts);
    }

    @Test
    public void playlistManagerStillLoadsExpandsAndSaves() {
        PlaylistManager.setCurrent(seed());
        expandSaveAndLoad(PlaylistManager.class, PlaylistManager.getActionPrefix(), PlaylistManager.newLoadIntent(app, "list"));
        assertEquals(asList("Morning", "River", "Night"), titles(PlaylistManager.getCurrent()));
        assertEquals(2, PlaylistManager.getCurrent().repeatMode);
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(system.app));
    }

    @Test
    public void ee06afbc80PlaylistManagerStillLoadsExpandsAndSaves() {
        Audioplayer_1598376047_ee06afbc80_PlaylistManager.setCurrentPlaylist(seed());
        expandSaveAndLoad(Audioplayer_1598376047_ee06afbc80_PlaylistManager.class, Audioplayer_1598376047_ee06afbc80_PlaylistManager.getActionPrefix(),
                Audioplayer_1598376047_ee06afbc80_PlaylistManager.createLoadIntent(app, "list"));
        assertEquals(asList("Morning", "River", "Night"), titles(Audioplayer_1598376047_ee06afbc80_PlaylistManager.getCurrentPlaylist()));
        assertEquals(2, Audioplayer_1598376047_ee06afbc80_PlaylistManager.getCurrentPlaylist().repeatMode);
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1598376047_ee06afbc80_PlaylistManager.readStatus(system.app));
    }
}

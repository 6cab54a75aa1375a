/*
 * Runs AudioCacheService under AndroidSystem against a LocalServer that serves a song, records
 * every local broadcast the service sends, and checks the cache's state, its files and its saved
 * indexes. Each test starts from a fresh AndroidSystem. Calling startProcess again mid-test stands
 * for a restarted process whose only memory is what was saved to files.
 */
package com.obtavex.terlengkap.novia;

import static com.obtavex.terlengkap.novia.AudioCacheService.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Body served as the song; downloadsUrlIntoCache compares the cached file with it byte for
     * byte.
     */
    private static final byte[] SONG = new byte[20000];

    private AndroidSystem system;
    private AudioCacheService service;
    private final LocalServer server;
    private final String song;
    private final List<Intent> broadcasts = new ArrayList<>();

    /**
     * JUnit builds a new instance for each test, so each test gets its own LocalServer with the
     * song registered.
     */
    public AudioCacheServiceTest() throws Exception {
        server = new LocalServer();
        song = server.serve("/song.mp3", "audio/mpeg", SONG);
    }

    @Before
    public void startProcess() {
        // Set before AndroidSystem and the service are created; answersBoundClientsQueries expects
        // the cache directory on external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        system = new AndroidSystem();
        service = system.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        for (String action : asList(BROADCAST_STATUS_CHANGE, BROADCAST_SAVED, BROADCAST_LOADED, BROADCAST_DELETED,
                BROADCAST_DOWNLOADING, BROADCAST_DOWNLOADED, BROADCAST_ALREADY_IN_CACHE, BROADCAST_ERROR, BROADCAST_CANCELLED)) {
            filter.addAction(action);
        }
        // A filter without categories matches no intent that carries one, and FileDownloader's
        // broadcasts carry CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Taken after AndroidSystem cleared the singleton, so the receiver listens in the current
        // process. A second startProcess registers another receiver that appends to the same list,
        // which is never cleared.
        LocalBroadcastManager.getInstance(system.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Runs when the main looper is idled, as in system.run, not at the moment of
                // sendBroadcast.
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Starts the service with one string extra and runs until everything is idle, so the request
     * has finished when this returns.
     */
    private void start(String action, String extra, String value) {
        system.app.startService(new Intent(action, null, system.app, AudioCacheService.class).putExtra(extra, value));
        system.run();
    }

    /**
     * Values of one extra from every broadcast with the given action, in the order sent, with null
     * where an intent lacks the extra.
     */
    private List<String> sent(String action, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(action)) {
                values.add(intent.getStringExtra(extra));
            }
        }
        return values;
    }

    @Test
    public void downloadsUrlIntoCache() throws Exception {
        PendingIntent autoplay = PendingIntent.getBroadcast(system.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        system.app.startService(new Intent(ACTION_DOWNLOAD, null, system.app, AudioCacheService.class)
                .putExtra(EXTRA_FROM_URI, song).putExtra(EXTRA_AUTOPLAY, true).putExtra(EXTRA_AUTOPLAY_INTENT, autoplay));
        // Only delivers, without idling, so the foreground notification can be checked while the
        // download is still pending.
        system.deliver();
        assertEquals("audio_cache", shadowOf(service).getLastForegroundNotification().getChannelId());
        system.run();

        // QUEUED, DOWNLOADING and DOWNLOADED must each go out exactly once, in that order.
        assertEquals(asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), sent(BROADCAST_STATUS_CHANGE, EXTRA_STATUS));
        assertEquals(asList(service.getCachedPath(song)), sent(BROADCAST_DOWNLOADED, EXTRA_TO_PATH));
        assertTrue(service.isDownloaded(song));
        assertArrayEquals(SONG, Files.readAllBytes(new File(service.getCachedPath(song)).toPath()));
        // The autoplay PendingIntent must have been sent, as the first broadcast the application
        // recorded.
        assertEquals("autoplay", shadowOf(system.app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void answersUrlAlreadyInCacheWithoutFetchingIt() {
        start(ACTION_DOWNLOAD, EXTRA_FROM_URI, song);
        // The second request for the same URL must be answered from the cache: one server hit,
        // ALREADY_IN_CACHE with the cached path, and the status back at READY.
        start(ACTION_DOWNLOAD, EXTRA_FROM_URI, song);
        assertEquals(asList(service.getCachedPath(song)), sent(BROADCAST_ALREADY_IN_CACHE, EXTRA_TO_PATH));
        assertEquals(1, server.requests.get());
        assertEquals(CacheItem.Status.READY, service.getCacheItem(song).status);
        assertTrue(service.isDownloaded(song));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void unacceptableTypeAndServerFailureEndAsErrors() {
        // A text/html page and a path the server doesn't serve, failing at the type check and at
        // the response code respectively.
        String page = server.serve("/page", "text/html", "<html></html>".getBytes());
        String missing = server.url("/missing.mp3");
        assertTrue(service.queueDownload(page));
        assertTrue(service.queueDownload(missing));
        system.run();
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(page).status);
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(missing).status);
        assertFalse(new File(service.getCachedPath(page)).exists());
        // Messages arrive in queue order: the type failure first, then "URL: 404 Not Found".
        assertEquals(asList(page + ": unacceptable type text/html", missing + ": 404 Not Found"), sent(BROADCAST_ERROR, EXTRA_ERROR_MESSAGE));
    }

    @Test
    public void cancelsRunningDownload() throws Exception {
        // requested shows that the server got the request; answer holds the response back until
        // the cancel is in.
        CountDownLatch requested = new CountDownLatch(1);
        CountDownLatch answer = new CountDownLatch(1);
        String slow = server.handle("/slow.mp3", exchange -> {
            requested.countDown();
            try {
                answer.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            exchange.sendResponseHeaders(200, SONG.length);
            exchange.getResponseBody().write(SONG);
            exchange.close();
        });
        service.queueDownload(slow);
        // Delivering without running lets the download start on its own thread while the test goes
        // on.
        system.deliver();
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        // Cancels while the request waits on the server; the next deliver hands the cancel intent
        // to its service.
        service.cancelDownload(slow);
        system.deliver();
        // Only now can the response arrive, so the download has to notice the cancel after it has
        // connected.
        answer.countDown();
        system.run();
        assertEquals(CacheItem.Status.CANCELLED, service.getCacheItem(slow).status);
        assertFalse(service.isDownloaded(slow));
        assertFalse(new File(service.getCachedPath(slow)).exists());
    }

    @Test
    public void deletesDownloadedFileOrReportsWhyNot() {
        start(ACTION_DOWNLOAD, EXTRA_FROM_URI, song);
        File file = new File(service.getCachedPath(song));
        start(ACTION_DELETE, EXTRA_FROM_URI, song);
        assertEquals(asList(song), sent(BROADCAST_DELETED, EXTRA_FROM_URI));
        assertFalse(file.exists());
        assertFalse(service.isDownloaded(song));

        start(ACTION_DOWNLOAD, EXTRA_FROM_URI, song);
        // Replaces the cached file with a directory that holds an entry, so the delete fails.
        assertTrue(file.delete() && new File(file, "inside").mkdirs());
        start(ACTION_DELETE, EXTRA_FROM_URI, song);
        assertEquals(asList(system.app.getString(R.string.unable_to_delete_file, file.getPath())),
                sent(BROADCAST_ERROR, EXTRA_ERROR_MESSAGE));
        // The failed delete reports unable_to_delete_file with the path and leaves the entry
        // counted as downloaded.
        assertTrue(service.isDownloaded(song));
    }

    @Test
    public void savesIndexToNamedFileAndLoadsItInNextProcess() throws Exception {
        start(ACTION_DOWNLOAD, EXTRA_FROM_URI, song);
        start(ACTION_SAVE_CACHE, EXTRA_FILENAME, "index");
        // Nothing changed since the save just made, so this request must send no second
        // BROADCAST_SAVED.
        system.app.startService(new Intent(ACTION_SAVE_CACHE, null, system.app, AudioCacheService.class)
                .putExtra(EXTRA_FILENAME, "index").putExtra(EXTRA_ONLY_IF_CHANGED, true));
        system.run();
        assertEquals(asList("index"), sent(BROADCAST_SAVED, EXTRA_FILENAME));
        String path = service.getCachedPath(song);

        // A new process: the new service knows nothing of the song until it loads the saved index.
        startProcess();
        assertFalse(service.isDownloaded(song));
        start(ACTION_LOAD_CACHE, EXTRA_FILENAME, "index");
        assertEquals(asList("index"), sent(BROADCAST_LOADED, EXTRA_FILENAME));
        assertTrue(service.isDownloaded(song));
        assertEquals(path, service.getCachedPath(song));
    }

    @Test
    public void switchesBetweenFiles() {
        service.switchToFile("first");
        start(ACTION_DOWNLOAD, EXTRA_FROM_URI, song);
        // The download already finished under first, so second starts without it. Switching back
        // must restore the entry, and first must exist among the app's files.
        service.switchToFile("second");
        system.run();
        assertFalse(service.isDownloaded(song));
        service.switchToFile("first");
        assertTrue(service.isDownloaded(song));
        assertTrue(system.app.getFileStreamPath("first").exists());
    }

    @Test
    public void mergesAnotherFileInAndDeletesIt() {
        start(ACTION_DOWNLOAD, EXTRA_FROM_URI, song);
        start(ACTION_SAVE_CACHE, EXTRA_FILENAME, "other");
        startProcess();
        // Calls loadCache directly; merging must also delete the file the entries came from.
        service.loadCache("other");
        system.run();
        assertTrue(service.isDownloaded(song));
        assertFalse(system.app.getFileStreamPath("other").exists());
        assertEquals(asList("other"), sent(BROADCAST_LOADED, EXTRA_FILENAME));
    }

    @Test
    public void downloadFinishedForAnotherFileIsWrittenIntoIt() throws Exception {
        service.switchToFile("first");
        system.run();
        service.queueDownload(song);
        // Queued under first but run only after the switch to second. The finished download must
        // therefore land in first's map and saved file, not in the current one.
        service.switchToFile("second");
        system.run();
        assertFalse(service.isDownloaded(song));
        assertTrue(AudioCacheService.getCache("first").isDownloaded(song));
        // A separate map reads the saved file, so the check doesn't depend on the service.
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.load(system.app.getFileStreamPath("first"));
        assertTrue(saved.isDownloaded(song));
        assertEquals(CacheItem.Status.DOWNLOADED, saved.getStatus(song));
        assertEquals(1, sent(BROADCAST_DOWNLOADED, EXTRA_FROM_URI).size());
    }

    @Test
    public void answersBoundClientsQueries() {
        // Gets the service the way a bound client does, through the LocalBinder that onBind
        // returns.
        AudioCacheService bound = ((LocalBinder<AudioCacheService>) service.onBind(null)).getService();
        // ERROR status with keep set still counts as downloaded, and the key stays empty because
        // no file was fetched.
        bound.updateItemProgressStatus(song, 60, CacheItem.Status.ERROR);
        bound.setItemKeep(song, true);
        assertTrue(bound.hasItem(song));
        assertEquals(60, bound.getCacheItem(song).progress);
        assertTrue(bound.isDownloaded(song));
        assertEquals("", bound.getCacheKey(song));
        // An unknown URL is not held, and getCacheItem answers for it with a READY item.
        assertFalse(bound.hasItem(server.url("/other.mp3")));
        assertEquals(CacheItem.Status.READY, bound.getCacheItem(server.url("/other.mp3")).status);
        assertTrue(bound.getCacheDirectory().startsWith(Environment.getExternalStorageDirectory().getPath()));
    }

    @Test
    public void dropsLeastRecentlyUsedEntryAndItsFilePastCapacity() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2, with a listener that records each URL dropped and whether its file was
        // deleted.
        AudioCacheMap map = new AudioCacheMap(2, (url, path, actuallyDeleted) -> deleted.add(url + " " + actuallyDeleted));
        new File(map.getDirectory()).mkdirs();
        for (String url : asList("a", "b")) {
            map.setKey(url, url + ".mp3");
            assertTrue(new File(map.getPath(url)).createNewFile());
        }
        // Using a makes b the least recently used, so adding c must drop b and delete b.mp3.
        map.getItem("a");
        map.setStatus("c", CacheItem.Status.QUEUED);
        assertEquals(asList("b true"), deleted);
        assertFalse(map.contains("b"));
        assertFalse(new File(map.getDirectory(), "b.mp3").exists());
        assertTrue(map.contains("a") && map.contains("c"));
    }
}

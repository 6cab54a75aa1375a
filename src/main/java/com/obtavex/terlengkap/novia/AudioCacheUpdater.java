/*
 * Handles only the SET_DOWNLOADED action; any other intent is ignored and nothing is broadcast.
 * For the named cache file it uses the map AudioCacheService has published under that name, or
 * else reads the file into a fresh map, which stays empty if the file doesn't exist. It then
 * records the URL's key, keep flag and DOWNLOADED status, saves the file, and broadcasts SAVED
 * with all the request's extras, or ERROR with just the URL.
 */
package com.obtavex.terlengkap.novia;

import static com.obtavex.terlengkap.novia.AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Marks KEY, a URL, downloaded at PATH in the cache file named by AUDIO_CACHE_FILENAME, which is not
 * the file AudioCacheService has in use, and saves that file. Started with
 * startForegroundService, so it runs in the foreground.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.obtavex.terlengkap.novia.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST = "com.obtavex.terlengkap.novia.AudioCacheUpdater.broadcast.";
    private static final String EXTRA_KEY = "com.obtavex.terlengkap.novia.extra.KEY";
    private static final String EXTRA_PATH = "com.obtavex.terlengkap.novia.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_download_notification, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String url = intent.getStringExtra(EXTRA_KEY);
        Intent done;
        try {
            // The map in memory if AudioCacheService published one, else the file's entries.
            File file = getFileStreamPath(filename);
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                if (file.exists()) {
                    cache.load(file);
                }
            }
            // Only the last segment of PATH is kept, so getPath finds the file only if it lies in
            // the map's cache directory.
            cache.setKey(url, new File(intent.getStringExtra(EXTRA_PATH)).getName());
            cache.setKeep(url, true);
            // The status is set last, so a status listener already sees the key and keep flag.
            cache.setStatus(url, CacheItem.Status.DOWNLOADED);
            cache.save(file);
            done = new Intent(BROADCAST + "SAVED").putExtras(intent);
        } catch (IOException e) {
            e.printStackTrace();
            // A failed read or write saves nothing.
            done = new Intent(BROADCAST + "ERROR").putExtra(EXTRA_KEY, url);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(done.addCategory(Intent.CATEGORY_DEFAULT));
    }
}

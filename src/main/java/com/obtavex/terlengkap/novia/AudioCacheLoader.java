/*
 * Runs on the IntentService worker thread, one request at a time. It reads the cache file named by
 * the FILENAME extra into a fresh map with the default capacity and publishes the map through
 * AudioCacheService.putCache only if the whole file was read. It then reports the outcome in a
 * local broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR.
 */
package com.obtavex.terlengkap.novia;

import static com.obtavex.terlengkap.novia.AudioCacheService.EXTRA_FILENAME;
import static com.obtavex.terlengkap.novia.AudioCacheService.EXTRA_MERGE_AND_DELETE;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME of the app's files into a new map and publishes it with
 * AudioCacheService.putCache.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST = "com.obtavex.terlengkap.novia.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A file with more lines than the capacity keeps only its latest entries, and the files of
        // evicted entries may be deleted, with no listener told.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        String result;
        try {
            cache.load(getFileStreamPath(filename));
            AudioCacheService.putCache(filename, cache);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent done = new Intent(BROADCAST + result).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FILENAME, filename)
                .putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}

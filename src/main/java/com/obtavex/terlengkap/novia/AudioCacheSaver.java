/*
 * Runs on the IntentService worker thread. It takes the map AudioCacheService holds under the
 * FILENAME extra, writes it under that name in the app's private files, and broadcasts an action
 * ending in SAVED, or in ERROR when no map is held or the write fails. AudioCacheUpdater shares
 * the notification built here.
 */
package com.obtavex.terlengkap.novia;

import static com.obtavex.terlengkap.novia.AudioCacheService.EXTRA_FILENAME;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService holds for FILENAME to that file in the app's files.
 * Started with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST = "com.obtavex.terlengkap.novia.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of the cache's foreground services, on AudioCacheService's channel.
     */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called in onCreate, before any request is handled, because a service started with
        // startForegroundService must enter the foreground shortly after it starts.
        startForeground(R.id.audio_download_notification, notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        // Starts as ERROR, so a missing map and a failed write send the same broadcast.
        String result = "ERROR";
        if (cache != null) {
            try {
                cache.save(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent done = new Intent(BROADCAST + result).addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}

/*
 * Runs as an Android service that owns the current audio cache map, keyed by URL, and coordinates
 * four helper services around it: a file downloader, a cache loader, a cache saver and a cache
 * updater. Commands arrive either as start intents or as direct calls through a local binder. For
 * each command the service updates item status in the map, starts the matching helper with an
 * intent, then handles that helper's local broadcasts in one of four inner receivers and
 * re-announces the results with its own BROADCAST_ actions. A static registry of cache filename to
 * map lets the same map objects be found by name across the saver, the loader and this service.
 * Downloads keep the service in the foreground through a counter that each queued download raises
 * and reported outcomes lower; at zero the cache is saved if its change time is later than its
 * save time, and the notification is removed.
 */
package com.obtavex.terlengkap.novia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheProvider, so bound clients and onStartCommand both act on the same
 * currentCache. Each public item accessor returns an empty value, false or nothing when
 * currentCache is null, which is the state after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheProvider {
    /**
     * Set in onCreate. Every receiver registration and every outgoing broadcast goes through this
     * in-process manager.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Holds the URLs handed to the downloader whose outcome has not yet been handled. It is
     * created lazily by addActiveUrl and set back to null whenever it empties, so null means no
     * active URLs. download checks it through isActive and returns early for a URL already in
     * flight.
     */
    private Set<String> activeUrls;
    /**
     * Counts outstanding foreground downloads. It is raised only in startForegroundNotification
     * and lowered by the receivers, which clamp it at zero so an extra report cannot leave it
     * negative.
     */
    private int activeDownloads;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Wall-clock millis of the last status change or of the last completed load or merge.
     * hasChangedSinceSave compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set only when the saver reports SAVED for the file being saved. A cancelled or failed save
     * leaves it unchanged, so the cache still counts as changed afterwards.
     */
    private long lastSaveTime;
    /**
     * Name of the file the current map belongs to. It stays empty until switchCache sets it, and
     * an empty name makes startSaver and startLoader do nothing.
     */
    private String currentFilename = "";
    /**
     * Name of the save in flight, or empty when none is running. startSaver skips a repeat request
     * for this name, and the saver receiver ignores reports for any other name.
     */
    private String savingFilename;
    /**
     * Name of the plain load in flight, or empty when none is running. startLoader skips a repeat
     * request for this name, and the loader receiver acts on non-merge reports only when they
     * match it.
     */
    private String loadingFilename;
    /**
     * Names a file to load once the running save ends. Every saver outcome starts the loader for
     * it and then clears it, and startLoader also clears it when it loads that name directly.
     */
    private String pendingFilename = "";
    /**
     * Given to every map this service adopts, so deletions performed inside a map reach clients. A
     * successful deletion becomes a DELETED broadcast with the URL and path; a failed one becomes
     * an error broadcast carrying the formatted message.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String url, String path, boolean actuallyDeleted) {
            if (actuallyDeleted) {
                AudioCacheService.this.broadcastDeleted(url, path);
            } else {
                AudioCacheService.this.broadcastErrorMessage(url, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * First built in the constructor. It is later replaced by switchCache or by the merge branch
     * of the loader receiver, and it is set to null in onDestroy.
     */
    private AudioCacheMap currentCache;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Built in the constructor and attached to each map this service adopts. Every status change
     * stamps lastChangeTime, which is what later makes saveIfChanged write the cache.
     */
    private AudioCacheProvider.StatusListener cacheListener;
    /**
     * If set, receives each status change after the local broadcast has been sent.
     */
    private AudioCacheProvider.StatusListener listener;

    /**
     * Capacity used for every new map made here: in the constructor, in onCreate, and in
     * switchCache when no map is registered for the filename.
     */
    static int getDefaultCapacity() {
        return 1024;
    }

    /**
     * mapListener is a field initializer, so it is already assigned when passed to the first map
     * here. The status listener is attached to that map only later, in onCreate.
     */
    public AudioCacheService() {

        this.currentCache = new AudioCacheMap(getDefaultCapacity(), this.mapListener);
        this.cacheListener = new AudioCacheProvider.StatusListener() {
            @Override
            public final void onStatusChanged(String url, CacheItem.Status status) {
                // The change time is stamped before broadcasting, so hasChangedSinceSave is
                // already true by the time any receiver reacts to the broadcast.
                AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                AudioCacheService.this.broadcastStatusChange(url, status);
                if (AudioCacheService.this.listener != null) {
                    AudioCacheService.this.listener.onStatusChanged(url, status);
                }
            }
        };
    }

    /**
     * Raises the counter, then calls startForeground with the same notification id every time.
     * Repeated downloads therefore update a single notification instead of adding new ones. The
     * receivers call stopForeground only once the count is back to zero.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O onward. The channel id "audio_cache"
        // must match the id used in getNotificationBuilder. Low importance, no lights, no
        // vibration, no badge and hidden on the lock screen keep the progress notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        // Replace a missing cache or the shared empty placeholder with a fresh one.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(getDefaultCapacity(), mapListener);
        }
        // The status listener is attached here rather than in the constructor. Until this line
        // runs, status changes on the initial map do not reach cacheListener.
        currentCache.statusListener = cacheListener;
        // Each receiver is registered at most once, guarded by its null field. onDestroy
        // unregisters each receiver and nulls its field, so a later creation registers it again.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.obtavex.terlengkap.novia.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.obtavex.terlengkap.novia.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.obtavex.terlengkap.novia.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.obtavex.terlengkap.novia.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.obtavex.terlengkap.novia.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.obtavex.terlengkap.novia.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.obtavex.terlengkap.novia.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.obtavex.terlengkap.novia.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // An empty savingFilename means no save is in flight; startSaver compares new
                // requests against it.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.obtavex.terlengkap.novia.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.obtavex.terlengkap.novia.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.obtavex.terlengkap.novia.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.obtavex.terlengkap.novia.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // An empty loadingFilename means no plain load is in flight; startLoader compares
                // new requests against it.
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.obtavex.terlengkap.novia.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.obtavex.terlengkap.novia.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.obtavex.terlengkap.novia.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Dispatches on the intent action. Every branch ends in START_NOT_STICKY, so the system does
     * not recreate the service on its own after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // Do nothing.
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing or empty EXTRA_FILENAME falls back to currentFilename. If both are empty,
            // saveCache receives an empty name and startSaver does nothing.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // With EXTRA_ONLY_IF_CHANGED set, a save is requested only when lastChangeTime is
            // later than lastSaveTime. Without that extra, a save is always requested.
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasChangedSinceSave()) {
                saveCache(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Uses the same fallback to currentFilename. startLoader ignores an empty name and any
            // name that is already loading.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                startLoader(currentFilename);
            } else {
                startLoader(filename);
            }
        } else if (action.equals(ACTION_SET_ITEM)) {
        } else if (action.equals(ACTION_DOWNLOAD)) {
            // EXTRA_OVERWRITE defaults to false. A cached file that still exists on disk is
            // therefore reported as already in cache rather than fetched again.
            download(intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                    intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        } else if (action.equals(ACTION_DELETE)) {
            // The return value is dropped here. deleteCache reports its outcome through DELETED or
            // error broadcasts instead.
            deleteCache(intent.getStringExtra(EXTRA_FROM_URI));
        }

        return START_NOT_STICKY;
    }

    /**
     * Receivers are unregistered first, so helper reports arriving afterwards are not handled. A
     * final save is then requested while currentCache is still set. Detaching both listeners stops
     * the map, which the static registry may still hold, from calling back into this destroyed
     * service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder constructed with this service instance.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    public final String getCacheDirectory() {
        // Returns an empty string once onDestroy has cleared currentCache.
        return currentCache != null ? currentCache.getDirectory() : "";
    }

    /**
     * Like the setters below, this is a no-op when currentCache is null.
     */
    public final void setItemProgress(final String url, final int progress) {
        if (currentCache != null) {
            currentCache.setProgress(url, progress);
        }
    }

    public final void updateItemProgressStatus(final String url, final int progress,
    final CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setProgressAndStatus(url, progress, status);
        }
    }

    public final void updateItemStatus(final String url, final CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setStatus(url, status);
        }
    }

    public final void setItemKeep(final String url, final boolean keep) {
        if (currentCache != null) {
            currentCache.setKeep(url, keep);
        }
    }

    /**
     * Merges another saved cache into the current one rather than switching to it. The loader is
     * started directly with EXTRA_MERGE_AND_DELETE, which bypasses startLoader, so loadingFilename
     * is not set and repeat requests are not filtered. A file already merged or reported missing
     * is flagged in shared preferences under "notfound_" plus its name and is skipped from then
     * on, as is the current file itself. filename must not be null.
     */
    public final void loadCache(String filename) {
        if (filename.length() > 0) {
            boolean isNotFound = false;
            SharedPreferences settings = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (settings != null) {
                isNotFound = settings.getBoolean("notfound_" + filename, false);
            }
            if (!isNotFound && !filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(intent);
            }
        }
    }

    /**
     * Makes filename the current file and returns at once if it already is. When a file is
     * current, its map is registered and saved first, then switchCache(filename, false) runs. When
     * no file is current yet, switchCache runs with pending true, so the unnamed map is merged
     * into a map already registered for that name. filename must not be null.
     */
    public final void switchToFile(final String filename) {
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename != null && currentFilename.length() > 0) {
                    putCache(currentFilename, currentCache);
                    saveCache(currentFilename);
                } else {
                    switchCache(filename, true);
                    return;
                }
            }
            switchCache(filename, false);
        }
    }

    public final boolean queueDownload(final String url) {
        return download(url, false, false, null);
    }

    /**
     * Returns true when the URL is already in flight, already cached on disk, or newly queued.
     * Returns false when there is no map, the URL is null or empty, or storage is not writable and
     * no cached file exists.
     */
    public final boolean download(final String url, final boolean overwrite, final boolean autoplay,
        final PendingIntent autoplayIntent) {

        if (isActive(url)) {
            return true;
        }
        if (currentCache == null || url == null || url.length() <= 0) {
            return false;
        }
        boolean already = false;
        // Without overwrite, an entry marked downloaded still needs its file on disk. If the file
        // is gone, the URL falls through and is downloaded again.
        if (!overwrite && currentCache.isDownloaded(url)) {
            String path = currentCache.getPath(url);
            File file = new File(path);
            if (file.exists()) {
                already = true;
                currentCache.setStatus(url, CacheItem.Status.READY);
                broadcastAlreadyInCache(url, path);
            }
        }
        // Status becomes QUEUED before the downloader starts. The cache directory is created in
        // case it does not exist yet.
        if (!already && StorageUtils.isWritable()) {
            currentCache.setStatus(url, CacheItem.Status.QUEUED);
            File d = new File(currentCache.getDirectory());
            d.mkdirs();
            // The new key is stored on the item before the target path is read for the intent.
            String cacheKey = currentCache.createKey(url);
            currentCache.setKey(url, cacheKey);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra(EXTRA_FROM_URI, url);
            intent.putExtra(EXTRA_TO_PATH, currentCache.getPath(url));
            intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
            intent.putExtra(EXTRA_AUTOPLAY, autoplay);
            // The current filename travels with the request. The downloader receiver reads the
            // same extra from each report and compares it with currentFilename to decide whether
            // the report belongs to the map in use.
            intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
            intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
            if (autoplayIntent != null) {
                intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
            }
            // The downloader always receives false here, even when the caller passed true. The
            // caller's flag only decides whether the cached-file check above is skipped.
            intent.putExtra(EXTRA_OVERWRITE, false);
            ArrayList<String> unacceptableTypes = new ArrayList<>();
            unacceptableTypes.add("text/html");
            intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableTypes);
            // The shared builder starts with empty text; PROGRESS reports later fill in the file
            // name and the progress bar.
            Notification notification = getNotificationBuilder().setContentText("").build();
            // Each queued download adds one. Only the downloader and updater receivers lower the
            // count, and the foreground state ends only when it reaches zero.
            startForegroundNotification(notification);
            startService(intent);
            // The URL is added after the downloader is started, so a second request for the same
            // URL returns early at isActive.
            addActiveUrl(url);
            return true;
        }
        return already;
    }

    /**
     * Sends a cancel request only for QUEUED or DOWNLOADING items and changes nothing locally. The
     * downloader's CANCELLED report is what sets the status and lowers the download count.
     */
    public final void cancelDownload(final String url) {
        if (currentCache != null && url != null && url.length() > 0) {
            CacheItem.Status status = currentCache.getStatus(url);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.obtavex.terlengkap.novia.FileDownloader.action.CANCEL", null, getApplicationContext(),
                        FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, url);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Returns true once a delete has been started or a missing file has been reset, and also when
     * the path is empty, in which case nothing happens. Returns false when there is no map, no
     * URL, storage is not writable, or the item is not downloaded.
     */
    public final boolean deleteCache(final String url) {
        if (currentCache != null && url != null && url.length() > 0 && StorageUtils.isWritable()
                && currentCache.isDownloaded(url)) {
            final String path = currentCache.getPath(url);
            // The map the URL is in; the service may clear or switch currentCache before the delete
            // finishes.
            final AudioCacheMap cache = currentCache;
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // Deletion runs in a DeleteFileTask. Only after a real delete does the
                    // callback mark the item not kept, set it READY and broadcast DELETED;
                    // otherwise it broadcasts the formatted error.
                    DeleteFileTask deleter =
                            new DeleteFileTask(new DeleteFileTask.Callback() {
                        @Override
                        public final void onFinished(boolean actuallyDeleted) {
                            if (actuallyDeleted) {
                                cache.setKeep(url, false);
                                cache.setStatus(url, CacheItem.Status.READY);
                                broadcastDeleted(url, path);
                            } else {
                                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleter.execute(path);
                } else {
                    // The file is already gone, so the entry is reset immediately and no broadcast
                    // is sent.
                    currentCache.setKeep(url, false);
                    currentCache.setStatus(url, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    public final CacheItem getCacheItem(String url) {
        // Returns CacheItem.empty() rather than null when there is no map.
        return currentCache != null ? currentCache.getItem(url) : CacheItem.empty();
    }

    public final boolean hasItem(String url) {
        return currentCache != null ? currentCache.contains(url) : false;
    }

    public final boolean isDownloaded(String url) {
        return currentCache != null ? currentCache.isDownloaded(url) : false;
    }

    public final String getCachedPath(String url) {
        return currentCache != null ? currentCache.getPath(url) : "";
    }

    public final String getCacheKey(String url) {
        return currentCache != null ? currentCache.getKey(url) : "";
    }

    /**
     * The status is sent as its enum name string, with the URL in EXTRA_FILE.
     */
    private void broadcastStatusChange(String url, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, url);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Error broadcast with an empty EXTRA_FILE and no message text, used when a helper reports a
     * failure without details.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Error broadcast carrying the URL in EXTRA_FILE together with a readable message.
     */
    final void broadcastErrorMessage(String url, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, url);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries a cache filename, not a URL; it is sent for cancelled saves and cancelled loads.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when a download finishes, either through the downloader receiver or through the updater
     * receiver.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a plain load is adopted and after a successful merge.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by download when the cached file still exists and no new fetch is started.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Registry of maps keyed by cache filename, created on the first put. Being static, it
     * outlives any single service instance. startSaver registers a map here and then sends only
     * the filename in its intent.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Ignores a null or empty filename. ConcurrentHashMap does not accept null values, so a null
     * map removes the entry instead of storing it.
     */
    public static void putCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(filename, cache);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    public static AudioCacheMap getCache(String filename) {
        // Returns null for a null or empty name, or before anything has been registered.
        return (filename != null && filename.length() > 0 && caches != null) ? caches.get(filename) : null;
    }

    /**
     * Written with apply, so the flag is stored asynchronously. loadCache reads the same key to
     * skip the file in later requests.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Starts a plain load with no merge flag and records the name in loadingFilename; a second
     * call for the same name while it loads is ignored. The map switches only when the loader
     * reports LOADED for that name.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    /**
     * Registers the map under filename, then starts the saver as a foreground service. On Android
     * O and later this obliges the saver to call startForeground promptly. A save for the name
     * already in savingFilename is skipped until SAVED, CANCELLED or ERROR clears it.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCache(filename, cache);
            intent.putExtra(EXTRA_FILENAME, filename);
            savingFilename = filename;

            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Example: lastChangeTime 5000 and lastSaveTime 4000 gives true; after a SAVED report stamped
     * at 6000 it gives false until the next change. Equal times count as unchanged.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    private void saveIfChanged() {
        // With an empty currentFilename, startSaver does nothing, so an unnamed map is never saved
        // from here.
        if (hasChangedSinceSave()) {
            startSaver(currentFilename, currentCache);
        }
    }

    private void saveCache(String filename) {
        // Always saves currentCache, even when filename names a different file.
        startSaver(filename, currentCache);
    }
    /**
     * When no map is registered for filename, a fresh empty map becomes current, is registered
     * under that name, and the loader is started to fill it; the old map is not merged. When a map
     * is registered, listeners move to it and, if pending is true, the old current map is merged
     * into it first. currentFilename changes at once, before any load completes.
     */
    private void switchCache(String filename, boolean pending) {
        AudioCacheMap newCache = getCache(filename);
        if (newCache == null) {
            currentCache = new AudioCacheMap(getDefaultCapacity(), mapListener);
            currentCache.statusListener = cacheListener;
            putCache(filename, currentCache);
            startLoader(filename);
        } else {
            newCache.deleteListener = mapListener;
            newCache.statusListener = cacheListener;
            if (pending && currentCache != null && newCache != currentCache) {
                newCache.merge(currentCache);
            }
            currentCache = newCache;
        }
        currentFilename = filename;
    }

    /**
     * ArraySet keeps duplicates out, so a URL added twice needs only one removal.
     */
    private void addActiveUrl(String url) {
        if (activeUrls == null) {
            activeUrls = new ArraySet<>();
        }
        activeUrls.add(url);
    }

    final boolean isActive(String url) {
        // A null URL or an empty set gives false.
        return (activeUrls != null && url != null && activeUrls.contains(url));
    }

    /**
     * Built once and reused, so text and progress set by one update remain until overwritten by
     * the next. setOnlyAlertOnce keeps repeated updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Examples: "/data/cache/a.mp3" gives "a.mp3"; "dir\\b.mp3" has no '/', so the backslash is
     * used and the result is "b.mp3"; "c.mp3" is returned unchanged.
     */
    private static String getFileNameFromPath(String path) {
        if (path == null) {
            return "";
        }
        int slash = path.lastIndexOf('/');
        if (slash < 0) {
            // The backslash is tried only when the path contains no forward slash at all.
            slash = path.lastIndexOf('\\');
        }
        if (slash >= 0) {
            path = path.substring(slash + 1);
        }
        return path;
    }

    /**
     * Handles downloader reports. A report is current when its cache filename equals
     * currentFilename; otherwise it still updates the current map if that map contains the URL. A
     * DOWNLOADED report from another file is also forwarded to the updater service.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action  = intent.getAction();
            boolean isCurrent = false;
            String filenameExtra = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            if (filenameExtra != null && filenameExtra.equals(currentFilename)) {
                isCurrent = true;
            }
            // Marks the item DOWNLOADING, re-adds it to activeUrls and rebroadcasts. The download
            // count is not raised here; only download raises it.
            if ("com.obtavex.terlengkap.novia.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || currentCache.contains(fromUri))) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    addActiveUrl(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction(BROADCAST_DOWNLOADING);
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
                    downloadingIntent.putExtra(EXTRA_TO_PATH, toPath);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.obtavex.terlengkap.novia.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {

                    if (isCurrent || currentCache.contains(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // The item is marked kept and DOWNLOADED before the autoplay intent is
                        // sent. A cancelled PendingIntent is ignored.
                        currentCache.setKeep(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent pendingIntent =
                                    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (pendingIntent != null) {
                                try { pendingIntent.send(); } catch (PendingIntent.CanceledException cex) {}
                            }
                        }
                        // wasCurrent must be read before the URL is removed below, because
                        // isActive would be false afterwards.
                        boolean wasCurrent = false;
                        if (isCurrent || isActive(fromUri)) {
                            wasCurrent = true;
                        }
                        if (activeUrls != null) {
                            activeUrls.remove(fromUri);
                            if (activeUrls.isEmpty()) {
                                activeUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Worked count: with two downloads queued the count is 2. The first report
                        // brings it to 1 and the service stays in the foreground. The second
                        // brings it to 0, which saves the cache if it changed and removes the
                        // notification.
                        if (wasCurrent) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Also runs when the current map held the URL and was updated above. The
                    // updater receives all of the downloader's extras plus the file name, the URL
                    // as KEY and the path as PATH. Its SAVED report lowers the count only if the
                    // URL is still active.
                    if (!isCurrent) {
                        String updateToPath = intent.getStringExtra(EXTRA_TO_PATH);
                        if (filenameExtra != null && filenameExtra.length() > 0 &&
                                fromUri != null && fromUri.length() > 0 &&
                                updateToPath != null && updateToPath.length() > 0) {
                            Intent updateIntent = new Intent("com.obtavex.terlengkap.novia.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filenameExtra);
                            updateIntent.putExtra("com.obtavex.terlengkap.novia.extra.KEY", fromUri);
                            updateIntent.putExtra("com.obtavex.terlengkap.novia.extra.PATH", updateToPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.obtavex.terlengkap.novia.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || currentCache.contains(fromUri))) {
                    // Missing byte counts default to 0. Both counts are cast to int for
                    // setProgress.
                    long loaded = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                    long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    String filename = toPath != null ? getFileNameFromPath(toPath) : "";
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int)total, (int)loaded, false)
                            .build();
                    // Uses the same id as startForeground, so the foreground notification is
                    // replaced in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.obtavex.terlengkap.novia.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || currentCache.contains(fromUri))) {
                    // Like ERROR below, a cancellation releases the URL and lowers the count only
                    // when the report is current or the URL is still active.
                    currentCache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    if (isCurrent || isActive(fromUri)) {
                        if (activeUrls != null) {
                            activeUrls.remove(fromUri);
                            if (activeUrls.isEmpty()) {
                                activeUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.obtavex.terlengkap.novia.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || currentCache.contains(fromUri))) {
                    // Forwards the downloader's message when it has one; otherwise sends the
                    // generic error broadcast.
                    currentCache.setStatus(fromUri, CacheItem.Status.ERROR);
                    String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (message != null && message.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(BROADCAST_ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
                        errorIntent.putExtra(EXTRA_FILE, fromUri);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    if (isCurrent || isActive(fromUri)) {
                        if (activeUrls != null) {
                            activeUrls.remove(fromUri);
                            if (activeUrls.isEmpty()) {
                                activeUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    /**
     * Acts only on reports for savingFilename. Each outcome clears savingFilename so the next save
     * can start, then starts the loader for any pending file. Only SAVED moves lastSaveTime
     * forward and sends BROADCAST_SAVED.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action  = intent.getAction();
            if ("com.obtavex.terlengkap.novia.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.obtavex.terlengkap.novia.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.obtavex.terlengkap.novia.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }
    /**
     * Handles two modes, chosen by EXTRA_MERGE_AND_DELETE on the report. Merge reports come from
     * loadCache and fold another file into the current map. Plain reports come from startLoader
     * and count only when they match loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action  = intent.getAction();
            if ("com.obtavex.terlengkap.novia.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    // The loaded map for another file absorbs the current map and becomes current
                    // under currentFilename. That other file is then deleted, flagged as not found
                    // and dropped from the registry, so loadCache never requests it again.
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        boolean fileUpdated = false;
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap newCache = getCache(filename);
                            if (newCache != null) {
                                newCache.deleteListener = mapListener;
                                newCache.statusListener = cacheListener;
                                if (newCache != currentCache && currentCache != null) {
                                    newCache.merge(currentCache);
                                }
                                currentCache = newCache;
                                putCache(currentFilename, currentCache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    DeleteFileTask deleter = new DeleteFileTask(new DeleteFileTask.Callback() {
                                        @Override
                                        public final void onFinished(boolean actuallyDeleted) {
                                            // The merged file is no longer needed; the outcome is ignored.
                                        }
                                    });
                                    deleter.execute(path);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && caches != null) {
                                    caches.remove(filename);
                                }
                                fileUpdated = true;
                            }
                        }
                        // Only a successful merge stamps a change, so the next saveIfChanged
                        // writes the merged result under currentFilename.
                        if (fileUpdated) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(loadingFilename)) {
                        // Adopts the map registered for the name and merges the previous current
                        // map into it. When the registered map is the current one, the merge is
                        // skipped.
                        switchCache(filename, true);
                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.obtavex.terlengkap.novia.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.obtavex.terlengkap.novia.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // In merge mode a missing file is flagged so loadCache skips it later. In plain
                // mode an error is broadcast and loadingFilename is cleared.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.obtavex.terlengkap.novia.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Errors in merge mode are dropped without a broadcast.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }
    /**
     * Handles updater reports for downloads recorded into a cache file other than the current one.
     * SAVED sends the autoplay intent when requested and broadcasts DOWNLOADED; CANCELLED and
     * ERROR send nothing. All three release a still-active URL and lower the count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action  = intent.getAction();
            if ("com.obtavex.terlengkap.novia.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.obtavex.terlengkap.novia.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.obtavex.terlengkap.novia.extra.PATH");
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent p = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (p != null) {
                            try {
                                p.send();
                            } catch (PendingIntent.CanceledException cex) {}
                        }
                    }
                    // If the downloader receiver already released this URL, the count is not
                    // lowered a second time here.
                    if (isActive(key)) {
                        activeUrls.remove(key);
                        if (activeUrls.isEmpty()) {
                            activeUrls = null;
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.obtavex.terlengkap.novia.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.obtavex.terlengkap.novia.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isActive(key)) {
                        activeUrls.remove(key);
                        if (activeUrls.isEmpty()) {
                            activeUrls = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.obtavex.terlengkap.novia.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.obtavex.terlengkap.novia.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isActive(key)) {
                        activeUrls.remove(key);
                        if (activeUrls.isEmpty()) {
                            activeUrls = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Start-intent actions read by onStartCommand. ACTION_START and ACTION_SET_ITEM lead to no
     * cache work there.
     */
    public final static String ACTION_START = "com.obtavex.terlengkap.novia.AudioCache.action.START";
    public final static String ACTION_SAVE_CACHE = "com.obtavex.terlengkap.novia.AudioCache.action.SAVE_CACHE";
    public final static String ACTION_LOAD_CACHE = "com.obtavex.terlengkap.novia.AudioCache.action.LOAD_CACHE";
    public final static String ACTION_SET_ITEM = "com.obtavex.terlengkap.novia.AudioCache.action.SET_ITEM";
    public final static String ACTION_DOWNLOAD = "com.obtavex.terlengkap.novia.AudioCache.action.DOWNLOAD";
    public final static String ACTION_DELETE = "com.obtavex.terlengkap.novia.AudioCache.action.DELETE";

    /**
     * Actions this service sends on the local broadcast manager so clients can follow cache
     * events.
     */
    public final static String BROADCAST_STATUS_CHANGE = "com.obtavex.terlengkap.novia.AudioCache.broadcast.STATUS_CHANGE";
    public final static String BROADCAST_SAVED = "com.obtavex.terlengkap.novia.AudioCache.broadcast.SAVED";
    public final static String BROADCAST_LOADED = "com.obtavex.terlengkap.novia.AudioCache.broadcast.LOADED";
    public final static String BROADCAST_DELETED = "com.obtavex.terlengkap.novia.AudioCache.broadcast.DELETED";
    public final static String BROADCAST_DOWNLOADING = "com.obtavex.terlengkap.novia.AudioCache.broadcast.DOWNLOADING";
    public final static String BROADCAST_DOWNLOADED = "com.obtavex.terlengkap.novia.AudioCache.broadcast.DOWNLOADED";
    public final static String BROADCAST_ALREADY_IN_CACHE = "com.obtavex.terlengkap.novia.AudioCache.broadcast.ALREADY_IN_CACHE";
    public final static String BROADCAST_ERROR = "com.obtavex.terlengkap.novia.AudioCache.broadcast.ERROR";
    public final static String BROADCAST_CANCELLED = "com.obtavex.terlengkap.novia.AudioCache.broadcast.CANCELLED";

    /**
     * Extra keys shared with the helpers and clients. EXTRA_FILE carries a URL in status and error
     * broadcasts, while EXTRA_FILENAME carries a cache file name.
     */
    public final static String EXTRA_FILENAME = "com.obtavex.terlengkap.novia.extra.FILENAME";
    public final static String EXTRA_FROM_URI = "com.obtavex.terlengkap.novia.extra.FROM_URI";
    public final static String EXTRA_TO_PATH = "com.obtavex.terlengkap.novia.extra.TO_PATH";
    public final static String EXTRA_STATUS = "com.obtavex.terlengkap.novia.extra.STATUS";
    public final static String EXTRA_ERROR_MESSAGE = "com.obtavex.terlengkap.novia.extra.ERROR_MESSAGE";
    public final static String EXTRA_TOTAL_BYTES = "com.obtavex.terlengkap.novia.extra.TOTAL_BYTES";
    public final static String EXTRA_PROGRESS_BYTES = "com.obtavex.terlengkap.novia.extra.PROGRESS_BYTES";
    public final static String EXTRA_FILE = "com.obtavex.terlengkap.novia.extra.FILE";

    /**
     * Extras attached to download and load requests: the autoplay flag and intent, the owning
     * cache file, and the loader's merge mode.
     */
    public final static String EXTRA_AUTOPLAY = "com.obtavex.terlengkap.novia.extra.AUTOPLAY";
    public final static String EXTRA_AUTOPLAY_INTENT = "com.obtavex.terlengkap.novia.extra.AUTOPLAY_INTENT";
    public final static String EXTRA_AUDIO_CACHE_FILENAME = "com.obtavex.terlengkap.novia.extra.AUDIO_CACHE_FILENAME";
    public final static String EXTRA_MERGE_AND_DELETE = "com.obtavex.terlengkap.novia.extra.MERGE_AND_DELETE";
    /**
     * Request options for the downloader, plus the save and overwrite flags read by
     * onStartCommand.
     */
    public final static String EXTRA_ACCEPT_HEADER = "com.obtavex.terlengkap.novia.extra.ACCEPT_HEADER";
    public final static String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.obtavex.terlengkap.novia.extra.UNACCEPTABLE_MIME_TYPES";
    public final static String EXTRA_TIMESTAMP = "com.obtavex.terlengkap.novia.extra.TIMESTAMP";
    public final static String EXTRA_ONLY_IF_CHANGED = "com.obtavex.terlengkap.novia.extra.ONLY_IF_CHANGED";
    public final static String EXTRA_OVERWRITE = "com.obtavex.terlengkap.novia.extra.OVERWRITE";

}

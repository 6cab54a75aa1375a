/*
 * The queries a bound client makes per URL, plus the callback an AudioCacheMap uses to report
 * status changes.
 */
package com.obtavex.terlengkap.novia;

/**
 * What bound clients ask of the audio cache.
 */
public interface AudioCacheProvider {
    interface StatusListener {
        void onStatusChanged(String url, CacheItem.Status status);
    }

    boolean isDownloaded(String url);

    String getCachedPath(String url);
}

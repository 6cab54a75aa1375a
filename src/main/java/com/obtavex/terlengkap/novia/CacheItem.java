/*
 * Plain mutable record of one URL's cache state, which its users read and write field by field. A
 * new item, such as the one empty() returns, is READY with progress 0, keep false and an empty
 * key.
 */
package com.obtavex.terlengkap.novia;

/**
 * One entry of the audio cache: where the download of a URL stands and the file it went to.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public Status status = Status.READY;
    public int progress;
    /** Set while the downloaded file is to be kept; that is what counts as downloaded. */
    public boolean keep;
    /** Name of the downloaded file in the cache directory; empty before a download. */
    public String key = "";

    /**
     * An entry for a URL the cache doesn't hold.
     */
    public static CacheItem empty() {
        // Returns a new object on each call, so one caller changing its item never touches another
        // caller's.
        return new CacheItem();
    }
}

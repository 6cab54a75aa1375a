/*
 * Resolves a track synchronously: resolve calls exactly one of onResolved or onError on the
 * listener before it returns. A cache that holds a download for the track's URL wins over the URL
 * itself.
 */
package com.obtavex.terlengkap.novia;

import android.content.Context;

/**
 * Finds what a track plays from: its downloaded copy in the audio cache, else its URL.
 */
public class ItemResolver {
    /** Kind of error for a track with nothing to resolve. */
    public static final int ERROR_NO_URL = -1;

    public interface ItemResolveListener {
        void onResolved(ResolvedItem result);

        void onError(String message, int kind);
    }

    private final Context context;
    private final AudioCacheProvider cache;

    /**
     * @param cache the bound audio cache; null while it isn't bound
     */
    public ItemResolver(Context context, AudioCacheProvider cache) {
        this.context = context;
        this.cache = cache;
    }

    public void resolve(AudioItem item, ItemResolveListener listener) {
        // Null and empty URLs both fail, and the message names the track's title through
        // no_track_url.
        if (item.url == null || item.url.length() == 0) {
            listener.onError(context.getString(R.string.no_track_url, item.title), ERROR_NO_URL);
        } else if (cache != null && cache.isDownloaded(item.url)) {
            listener.onResolved(new ResolvedItem(cache.getCachedPath(item.url)));
        } else {
            listener.onResolved(new ResolvedItem(item.url));
        }
    }
}

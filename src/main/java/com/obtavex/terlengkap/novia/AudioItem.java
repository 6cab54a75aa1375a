/*
 * Immutable: the constructor sets every field once. The player shows the title, resolves by the
 * item, and picks the bold grid cell by object identity.
 */
package com.obtavex.terlengkap.novia;

/**
 * One track of a playlist.
 */
public class AudioItem {
    /** Position of the track in its playlist. */
    public final int trackId;
    public final String url;
    public final String title;
    public final String description;
    public final String trackType;

    public AudioItem(int trackId, String url, String title, String description, String trackType) {
        this.trackId = trackId;
        this.url = url;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}

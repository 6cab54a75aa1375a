/*
 * Immutable holder for the artist, album and genre that InfoListener.onInfo delivers, all set once
 * in the constructor.
 */
package com.obtavex.terlengkap.novia;

/**
 * The tags read off a track.
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String genre;

    public TrackInfo(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}

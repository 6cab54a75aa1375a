/*
 * Callback interface whose onInfo receives a track's artist, album and genre together as one
 * TrackInfo.
 */
package com.obtavex.terlengkap.novia;

/**
 * Gets the tags read off a track.
 */
public interface InfoListener {
    void onInfo(TrackInfo trackInfo);
}

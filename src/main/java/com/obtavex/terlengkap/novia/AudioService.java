/*
 * Holds in a volatile static field the last playlist handed to either hook, so a read from any
 * thread sees the most recent one.
 */
package com.obtavex.terlengkap.novia;

/**
 * Stand-in for the app's playback service, which is not part of this code: only the two hooks
 * that the playlist managers call, keeping the playlist they are handed.
 */
final class AudioService {
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }
}

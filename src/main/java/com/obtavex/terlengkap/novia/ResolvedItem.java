/*
 * Immutable result of ItemResolver: path holds either a local file path or the track's URL, and
 * callers play whichever it is.
 */
package com.obtavex.terlengkap.novia;

/**
 * What a track resolved to: the path of its downloaded copy, or its URL.
 */
public class ResolvedItem {
    public final String path;

    public ResolvedItem(String path) {
        this.path = path;
    }
}

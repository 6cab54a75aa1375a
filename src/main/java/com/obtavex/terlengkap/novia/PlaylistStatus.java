/*
 * Grouped by line into loading, expanding and saving, each with a value for the running stage and
 * values for its outcomes. Because the preferences hold the names, renaming a constant changes
 * what gets written.
 */
package com.obtavex.terlengkap.novia;

/**
 * Status of the playlist managers, stored by name in their preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}

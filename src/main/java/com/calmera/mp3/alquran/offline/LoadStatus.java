/*
 * Constants grouped by operation. Loading ends in FRESH, STALE, NOT_FOUND, an error or a cancel.
 * Expanding and saving each have running, done and error states, and expanding also has a cancel.
 */
package com.calmera.mp3.alquran.offline;

/**
 * The states Audio150950_PlaylistManager reports for its playlists. The names are stored in its
 * preferences, so renaming a constant affects values already stored.
 */
public enum LoadStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}

/*
 * Names each stage of loading, expanding and saving, with outcomes that the stage can end in.
 */
package com.callador.kicaumania;

/**
 * Progress of a playlist manager's request. The names are persisted in preferences and broadcast,
 * so they must not be renamed.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}

package com.dorvano.the.nature.healing;

/**
 * The state of a playlist manager's last step, stored by name in its preferences.
 */
public enum PlaylistStatus {
    /**
     * Saved by name, so renaming a constant changes what stored preferences hold.
     */
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}

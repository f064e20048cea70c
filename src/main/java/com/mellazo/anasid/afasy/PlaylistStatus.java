package com.mellazo.anasid.afasy;

/**
 * Stage of a playlist manager's work. The managers store and broadcast it by name().
 */
public enum PlaylistStatus {
	/**
	 * Stored and broadcast by name(), so renaming a constant breaks earlier values.
	 */
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}

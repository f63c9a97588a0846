/*
 * Plain enum with no fields or methods; valueOf throws IllegalArgumentException for a stored name
 * that is not listed, so removing a constant breaks reading values saved earlier.
 */
package com.rensalia.straykidsmypace;

/**
 * State of a playlist manager's last job. The names are persisted (preferences key STATUS, extra
 * STATUS) and read back with valueOf, so they must never be renamed.
 */
public enum PlaylistStatus {
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED,
	ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}

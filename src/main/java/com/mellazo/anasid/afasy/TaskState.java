package com.mellazo.anasid.afasy;

/**
 * State of a PlaylistBuilder or PlaylistStore task. CANCELLED may be set from another thread.
 */
public enum TaskState {
	PENDING, RUNNING, FINISHED, FAILED, CANCELLED
}

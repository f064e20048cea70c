package com.mellazo.anasid.afasy;

/** State of the player; name() travels in the STATE_CHANGED broadcast, so keep the case. */
public enum PlayerState {
	/**
	 * Stopped is the state a new Playlist starts in.
	 */
	Stopped, Preparing, Playing, Paused
}

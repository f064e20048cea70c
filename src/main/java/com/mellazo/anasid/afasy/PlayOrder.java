package com.mellazo.anasid.afasy;

/** Order in which a playlist is played; stored by name(). */
public enum PlayOrder {
	/**
	 * PlaylistStore reads it back with valueOf, so a renamed constant makes saved playlists
	 * unreadable.
	 */
	SEQUENTIAL, SHUFFLE
}

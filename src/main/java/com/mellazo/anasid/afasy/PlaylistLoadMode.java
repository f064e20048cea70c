package com.mellazo.anasid.afasy;

/** How a playlist is loaded. */
public enum PlaylistLoadMode {
	/**
	 * PlaylistBuilder.setLoadMode accepts it but keeps no value.
	 */
	AUTOMATIC
}

package com.mellazo.anasid.afasy;

/** What happens at the end of a track or of the playlist; stored by name(). */
public enum RepeatMode {
	/**
	 * Values are stored by name(), so renaming a constant stops stored values from reading back.
	 */
	OFF, ONE_TRACK, ALL_TRACKS
}

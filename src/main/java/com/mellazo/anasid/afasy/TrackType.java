package com.mellazo.anasid.afasy;

import java.util.Locale;

/**
 * Type of a playlist entry, named in the R.array.AudioNNNNN_track_types arrays by the lower-case
 * word: "track" (one file: an asset under the playlist's folder or a remote URL), "live" (a live
 * stream) and "podcast" (an RSS feed whose item enclosures become tracks when the playlist is
 * expanded; such an entry makes the playlist expandable).
 */
public enum TrackType {
	TRACK, LIVE, PODCAST;

	boolean isLiveStream() {
		return this == LIVE;
	}

	boolean isExpandable() {
		return this == PODCAST;
	}

	/** The type named by a word of the track-types arrays. */
	static TrackType fromWord(String word) {
		// Locale.US keeps "live" as "LIVE" under a Turkish locale. Surrounding spaces are trimmed.
		// An unknown word throws IllegalArgumentException.
		return valueOf(word.trim().toUpperCase(Locale.US));
	}
}

package com.mellazo.anasid.afasy;

import android.content.Context;

/** The player type of the sections: STREAM, the only one there is; no setting chooses another. */
final class PodcastPreferences {
	/**
	 * Always STREAM; the context is never read.
	 */
	static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}

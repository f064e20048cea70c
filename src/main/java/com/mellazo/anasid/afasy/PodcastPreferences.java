package com.mellazo.anasid.afasy;

import android.content.Context;
import android.preference.PreferenceManager;

/** The player type chosen in the default preferences (key "playerType", a PlayerType name); STREAM when unset or unknown. */
final class PodcastPreferences {
	static PlayerType getPlayerType(Context context) {
		String name = PreferenceManager.getDefaultSharedPreferences(context).getString("playerType", PlayerType.STREAM.name());
		try {
			return PlayerType.valueOf(name);
		} catch (IllegalArgumentException e) {
			return PlayerType.STREAM;
		}
	}
}

package com.mellazo.anasid.afasy;

/** Kind of player; the ordinal is the PLAYER_TYPE extra (STREAM = 0). */
public enum PlayerType {
	/**
	 * New types go after STREAM so existing ordinals keep their meaning.
	 */
	STREAM
}

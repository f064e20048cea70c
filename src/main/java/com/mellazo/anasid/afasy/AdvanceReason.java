package com.mellazo.anasid.afasy;

/** Why a playlist moves on: the user asked (MANUAL) or a track ended (AUTOMATIC). */
public enum AdvanceReason {
	/**
	 * Only these two reasons exist, so a switch over it needs both cases.
	 */
	MANUAL, AUTOMATIC
}

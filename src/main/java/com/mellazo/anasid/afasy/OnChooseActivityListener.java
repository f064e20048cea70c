package com.mellazo.anasid.afasy;

/** Returning true takes over the launch of the chosen activity (see ActivityHistoryModel.chooseActivity). */
interface OnChooseActivityListener {
	/**
	 * Takes no arguments, so the listener is not told which activity.
	 */
	boolean onChooseActivity();
}

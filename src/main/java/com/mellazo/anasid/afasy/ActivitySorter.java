package com.mellazo.anasid.afasy;

import java.util.List;

/** Orders ActivityHistoryModel's ActivityEntry list by its HistoricalRecord list. */
interface ActivitySorter {
	/**
	 * Sorts activities in place and only reads the records list.
	 */
	void sort(List activities, List historicalRecords);
}

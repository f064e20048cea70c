package com.mellazo.anasid.afasy;

import android.content.ComponentName;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Weighs each activity by the records of it, newer records counting more (each older one by a
 * factor 0.95 less), and sorts the heaviest first.
 */
final class ActivitySorterImpl implements ActivitySorter {
	private static final float WEIGHT_DECAY = 0.95f;

	ActivitySorterImpl(ActivityHistoryModel model) {
	}

	@Override
	public void sort(List activities, List historicalRecords) {
		Map<ComponentName, ActivityEntry> entries = new HashMap<ComponentName, ActivityEntry>();
		for (Object o : activities) {
			ActivityEntry entry = (ActivityEntry) o;
			// Weights are reset so that sorting again does not add to earlier totals.
			entry.weight = 0;
			entries.put(new ComponentName(entry.resolveInfo.activityInfo.packageName, entry.resolveInfo.activityInfo.name), entry);
		}
		float decay = 1;
		// Walks from the last record, which counts fully. Decay falls only on matching records:
		// three matches of weight 1 add 1, 0.95 and 0.9025.
		for (int i = historicalRecords.size() - 1; i >= 0; i--) {
			HistoricalRecord record = (HistoricalRecord) historicalRecords.get(i);
			ActivityEntry entry = entries.get(record.activity);
			if (entry != null) {
				entry.weight += record.weight * decay;
				decay *= WEIGHT_DECAY;
			}
		}
		Collections.sort(activities);
	}
}

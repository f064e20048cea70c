package com.mellazo.anasid.afasy;

import android.content.pm.ResolveInfo;

/** An activity that can handle the model's intent, with its weight from the history; heavier sorts first. */
final class ActivityEntry implements Comparable<ActivityEntry> {
	final ResolveInfo resolveInfo;
	float weight;

	ActivityEntry(ActivityHistoryModel model, ResolveInfo resolveInfo) {
		this.resolveInfo = resolveInfo;
	}

	@Override
	public int compareTo(ActivityEntry another) {
		// The arguments are swapped, so a heavier entry compares as smaller and Collections.sort
		// puts it first.
		return Float.compare(another.weight, weight);
	}
}

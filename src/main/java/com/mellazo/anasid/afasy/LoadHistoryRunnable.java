/*
 * Parses each historical-record element's activity, time and weight into a local list, merges that
 * list into the model under its instance lock, then posts a sort to the model's handler. A file
 * that fails to parse adds nothing, even the records read before the error.
 */
package com.mellazo.anasid.afasy;

import android.content.ComponentName;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the model's history file (written by PersistHistoryRunnable) into its records, ahead of
 * any record added meanwhile, then re-sorts on the model's handler. A missing file is no history.
 */
final class LoadHistoryRunnable implements Runnable {
	private final ActivityHistoryModel model;

	LoadHistoryRunnable(ActivityHistoryModel model) {
		this.model = model;
	}

	@Override
	public void run() {
		List<HistoricalRecord> records = new ArrayList<HistoricalRecord>();
		FileInputStream in;
		try {
			in = model.mContext.openFileInput(model.mHistoryFileName);
		} catch (FileNotFoundException e) {
			return;
		}
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");
			for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
				// Only historical-record start tags count; a missing time or weight attribute
				// makes the parse throw and ends the whole load.
				if (type == XmlPullParser.START_TAG && "historical-record".equals(parser.getName())) {
					records.add(new HistoricalRecord(ComponentName.unflattenFromString(parser.getAttributeValue(null, "activity")),
							Long.parseLong(parser.getAttributeValue(null, "time")),
							Float.parseFloat(parser.getAttributeValue(null, "weight"))));
				}
			}
		} catch (Exception e) {
			android.util.Log.e(ActivityHistoryModel.TAG, "Error reading historical record file: " + model.mHistoryFileName, e);
			return;
		} finally {
			try {
				in.close();
			} catch (java.io.IOException e) {
				// Nothing to do.
			}
		}
		// The parse runs without the lock; only the merge and trim hold it, so other users of the
		// records wait just for this step.
		synchronized (model.mInstanceLock) {
			model.mHistoricalRecords.addAll(0, records);
			model.trimHistoricalRecords();
		}
		// The sort is posted rather than called, so it runs on the handler's thread after the lock
		// is released.
		model.mHandler.post(new Runnable() {
			@Override
			public void run() {
				model.sortActivitiesIfNeeded();
			}
		});
	}
}

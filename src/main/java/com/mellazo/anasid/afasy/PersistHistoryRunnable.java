/*
 * Copies the model's records under its instance lock, then writes them without the lock as one
 * historical-records element holding a historical-record element per record, with activity, time
 * and weight attributes. Errors are logged and otherwise ignored.
 */
package com.mellazo.anasid.afasy;

import android.content.Context;
import android.util.Xml;

import org.xmlpull.v1.XmlSerializer;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Writes the model's records to its history file (read back by LoadHistoryRunnable). */
final class PersistHistoryRunnable implements Runnable {
	private final ActivityHistoryModel model;

	PersistHistoryRunnable(ActivityHistoryModel model) {
		this.model = model;
	}

	@Override
	public void run() {
		List<HistoricalRecord> records;
		synchronized (model.mInstanceLock) {
			// The copy lets the file be written without holding the lock during I/O, while other
			// threads go on changing the list.
			records = new ArrayList<HistoricalRecord>(model.mHistoricalRecords);
		}
		FileOutputStream out = null;
		try {
			// MODE_PRIVATE replaces any earlier file, so each run writes the full list rather than
			// adding to it.
			out = model.mContext.openFileOutput(model.mHistoryFileName, Context.MODE_PRIVATE);
			XmlSerializer serializer = Xml.newSerializer();
			serializer.setOutput(out, "UTF-8");
			serializer.startDocument("UTF-8", true);
			serializer.startTag(null, "historical-records");
			for (HistoricalRecord record : records) {
				serializer.startTag(null, "historical-record");
				// flattenToString pairs with unflattenFromString in LoadHistoryRunnable; tag and
				// attribute names must stay the same in both.
				serializer.attribute(null, "activity", record.activity.flattenToString());
				serializer.attribute(null, "time", String.valueOf(record.time));
				serializer.attribute(null, "weight", String.valueOf(record.weight));
				serializer.endTag(null, "historical-record");
			}
			serializer.endTag(null, "historical-records");
			serializer.endDocument();
		} catch (Exception e) {
			android.util.Log.e(ActivityHistoryModel.TAG, "Error writing historical record file: " + model.mHistoryFileName, e);
		} finally {
			// out stays null when openFileOutput itself failed.
			if (out != null) {
				try {
					out.close();
				} catch (java.io.IOException e) {
					// Nothing to do.
				}
			}
		}
	}
}

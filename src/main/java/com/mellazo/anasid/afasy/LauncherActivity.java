package com.mellazo.anasid.afasy;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start screen: lists the sections and, last, the market link; opens the one tapped.
 * The sections' up button comes back here.
 */
public class LauncherActivity extends ListActivity {
	// {title, activity class}: one line per section in the build.
	static final Object[][] SECTIONS = {
		{"Audio38390", Audio38390.class},
		{"Audio38391", Audio38391.class},
		{"Audio38392", Audio38392.class},
		{"Audio38393", Audio38393.class},
		{"Audio38527", Audio38527.class},
		{"Audio38530", Audio38530.class},
		{"Audio38531", Audio38531.class},
		{"Audio38532", Audio38532.class},
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// One slot more than there are sections: the last row is the market link, so each
		// section's list position equals its index in SECTIONS.
		String[] titles = new String[SECTIONS.length + 1];
		for (int i = 0; i < SECTIONS.length; i++) {
			titles[i] = (String) SECTIONS[i][0];
		}
		titles[SECTIONS.length] = getString(R.string.launcher_market_link);
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Positions below SECTIONS.length are sections; the single row past them is the market
		// link added in onCreate.
		if (position < SECTIONS.length) {
			startActivity(new Intent(this, (Class<?>) SECTIONS[position][1]));
		} else {
			new Market24346().runIntent(this);
		}
	}
}

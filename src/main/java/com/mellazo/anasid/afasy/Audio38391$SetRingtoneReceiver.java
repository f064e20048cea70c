/*
 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts for the activity passed in.
 * onReceive tells the two actions apart and changes nothing in the activity.
 */
package com.mellazo.anasid.afasy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio38391$SetRingtoneReceiver extends BroadcastReceiver {
	
	public Audio38391$SetRingtoneReceiver(Audio38391 activity) {

		super();

		this.activity = activity;

	}

	/**
	 * Set once in the constructor; onReceive does not read it.
	 */
	final Audio38391 activity;

	@Override
	public void onReceive(Context context, Intent intent) {

		String intentAction = intent.getAction();

		if ("com.mellazo.anasid.afasy.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {

		} else if ("com.mellazo.anasid.afasy.SetRingtoneService.ERROR".equals(intentAction)) {

		}

	}
}

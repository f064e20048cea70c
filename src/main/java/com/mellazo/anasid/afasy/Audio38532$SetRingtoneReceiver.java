/*
 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts for the activity; both
 * branches are empty, so neither result changes anything on screen.
 */
package com.mellazo.anasid.afasy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio38532$SetRingtoneReceiver extends BroadcastReceiver {
	final Audio38532 activity;

	public Audio38532$SetRingtoneReceiver(Audio38532 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.mellazo.anasid.afasy.SetRingtoneService.RINGTONE_SET".equals(action)) {
		} else if ("com.mellazo.anasid.afasy.SetRingtoneService.ERROR".equals(action)){
		}
	}
};

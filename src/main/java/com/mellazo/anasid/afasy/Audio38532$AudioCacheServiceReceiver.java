/*
 * Receives broadcasts for the audio activity, but its onReceive handler does nothing with them.
 */
package com.mellazo.anasid.afasy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio38532$AudioCacheServiceReceiver extends BroadcastReceiver {
	Audio38532 activity;
	
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}

package com.mellazo.anasid.afasy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for cache service broadcasts. It keeps a reference to the activity but takes no action.
 */
public class Audio38391$AudioCacheServiceReceiver extends BroadcastReceiver {
	
	Audio38391 activity;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// cache broadcasts need no handling in this activity
	}
}

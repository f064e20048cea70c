package com.mellazo.anasid.afasy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for broadcasts related to the {@link AudioCacheService}.
 * It currently ignores them.
 */
public class AudioCacheServiceReceiver extends BroadcastReceiver {
	/** The owner of this class; it should be the activity */
	Audio38392 audio;
	
	/**
	 * Does nothing when a broadcast arrives.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}

package com.mellazo.anasid.afasy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the results of the {@link SetRingtoneService}.
 */
public class SetRingtoneReceiver extends BroadcastReceiver {
	/** The owner of this class; it should be the activity */
	final Audio38392 audio;
	
    /**
     * @param activity The owning (UI) activity.
     */
    public SetRingtoneReceiver(Audio38392 activity) {
    	this.audio = activity;
    }
    
    @Override
    public void onReceive(final Context context, final Intent intent) {
    	// Both results are received and ignored.
    	final String action = intent.getAction();
    	
    	//Neither result needs a UI update here
    	if ("com.mellazo.anasid.afasy.SetRingtoneService.RINGTONE_SET".equals(action)) {
    	} else if ("com.mellazo.anasid.afasy.SetRingtoneService.ERROR".equals(action)) {
    	}
    }
}

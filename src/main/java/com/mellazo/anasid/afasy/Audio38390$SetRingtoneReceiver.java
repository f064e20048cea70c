/*
 * Listens for the ringtone service's success and error broadcasts but does nothing on either, so
 * registering it has no visible effect.
 */
package com.mellazo.anasid.afasy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio38390$SetRingtoneReceiver extends BroadcastReceiver
{
	final Audio38390 activity;

	public Audio38390$SetRingtoneReceiver(Audio38390 audio)
	{
		activity = audio;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String intentAction = intent.getAction();
		if ("com.mellazo.anasid.afasy.SetRingtoneService.RINGTONE_SET".equals(intentAction))
		{
		}
		else if ("com.mellazo.anasid.afasy.SetRingtoneService.ERROR".equals(intentAction))
		{
		}
	}
}

package com.mellazo.anasid.afasy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver whose handler only calls shouldContinuePlayback, which returns false here.
 */
public class Audio38390$AudioCacheServiceReceiver extends BroadcastReceiver
{
	Audio38390 activity;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Audio38390.shouldContinuePlayback();
	}
}

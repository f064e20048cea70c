package com.mellazo.anasid.afasy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * class which listens for broadcasts from the audio cache service
 */
public class Audio38530$AudioCacheServiceReceiver extends BroadcastReceiver
{
    /**
     * Never assigned.
     */
    Audio38530 activity;
    
    /**
     * Every broadcast is ignored, so registering this receiver has no effect.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // broadcasts are currently ignored
    }
}

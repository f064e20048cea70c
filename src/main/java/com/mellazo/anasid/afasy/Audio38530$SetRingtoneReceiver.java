/*
 * Listens for the ringtone service's success and error broadcasts on behalf of the activity; both
 * branches are empty, so neither outcome changes anything on screen.
 */
package com.mellazo.anasid.afasy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * class to listen for changed status from the SetRingtoneService
 */
public class Audio38530$SetRingtoneReceiver extends BroadcastReceiver
{
    final Audio38530 activity;
    
    public Audio38530$SetRingtoneReceiver(Audio38530 act)
    {
        super();
        activity = act;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if ("com.mellazo.anasid.afasy.SetRingtoneService.RINGTONE_SET".equals(action))
        {
        }
        else if ("com.mellazo.anasid.afasy.SetRingtoneService.ERROR".equals(action))
        {
        }
    }
}

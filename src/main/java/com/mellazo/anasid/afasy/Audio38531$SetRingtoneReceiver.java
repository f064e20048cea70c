/*
 * Listens for the ringtone service's result actions for the player activity; onReceive compares
 * the action with the set and error actions but acts on neither, so nothing is shown.
 */
package com.mellazo.anasid.afasy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio38531$SetRingtoneReceiver extends BroadcastReceiver
{

    /**
     * Keeps the activity that registered it in onStart.
     */
    public Audio38531$SetRingtoneReceiver(Audio38531 activity)
    {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if(!"com.mellazo.anasid.afasy.SetRingtoneService.RINGTONE_SET".equals(action))
            "com.mellazo.anasid.afasy.SetRingtoneService.ERROR".equals(action);
    }

    final Audio38531 activity;
}

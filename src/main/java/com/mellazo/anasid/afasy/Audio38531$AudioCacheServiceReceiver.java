/*
 * A broadcast receiver that takes no action on any intent it receives; it only declares a field
 * for the player activity.
 */
package com.mellazo.anasid.afasy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio38531$AudioCacheServiceReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
    }

    Audio38531 activity;
}

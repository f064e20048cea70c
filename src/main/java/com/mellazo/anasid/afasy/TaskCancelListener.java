/*
 * When the progress dialog is cancelled, cancels the running track info task with interruption,
 * clears the task and item references and removes dialog 3. It does nothing when no task is set.
 */
package com.mellazo.anasid.afasy;

import android.content.DialogInterface;

/**
 * OnCancelListener to cancel task and dismiss dialog.
 */
final class TaskCancelListener implements DialogInterface.OnCancelListener {
    final Audio38531 player;

    TaskCancelListener(Audio38531 audio) {
        player = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (player.trackInfoTask != null) {
            player.trackInfoTask.cancel(true);
            Audio38531.clearTrackInfoTask(player);
            Audio38531.clearTrackInfoItem(player);
            player.removeDialog(3);
        }
    }
}

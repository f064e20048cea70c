/*
 * Cancelling the dialog while an info task exists cancels that task with interruption, clears
 * pendingItem and the task handle, and removes dialog 3; without a handle nothing happens.
 */
package com.mellazo.anasid.afasy;

import android.content.DialogInterface;

final class CancelTaskListenerAlt implements DialogInterface.OnCancelListener {
    final Audio38530 player;

    CancelTaskListenerAlt(Audio38530 player) {
        this.player = player;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (this.player.infoTaskHandle != null) {
            this.player.infoTaskHandle.cancel(true);
            this.player.pendingItem = null;
            this.player.infoTaskHandle = null;
            this.player.removeDialog(3);
        }
    }
}

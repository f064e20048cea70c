package com.mellazo.anasid.afasy;

import android.content.DialogInterface;

/**
 * Cancelling dialog 3 also cancels the pending info task.
 */
final class CancelTaskListener implements DialogInterface.OnCancelListener {
    final Audio38529 player;

    CancelTaskListener(Audio38529 player) {
        this.player = player;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Without a task handle nothing is cancelled and dialog 3 is not removed here.
        if (this.player.infoTaskHandle != null) {
            // true lets the running task be interrupted.
            this.player.infoTaskHandle.cancel(true);
            Audio38529.access$5100(this.player);
            Audio38529.access$4400(this.player);
            this.player.removeDialog(3);
        }
    }
}

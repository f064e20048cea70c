/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info message, leaving the
 * task handle and pending item as they are.
 */
package com.mellazo.anasid.afasy;

import android.widget.Toast;

final class ToastErrorRunnableAlt implements Runnable {
    final Audio38530 player;

    ToastErrorRunnableAlt(Audio38530 player) {
        this.player = player;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

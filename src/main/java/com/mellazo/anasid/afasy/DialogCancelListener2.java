/*
 * Cancelling the dialog only clears the player's showingTrackInfo flag; the dialog and any other
 * player state are left alone.
 */
package com.mellazo.anasid.afasy;

import android.content.DialogInterface;

final class DialogCancelListener2 implements DialogInterface.OnCancelListener {
    final Audio38530 player;

    DialogCancelListener2(Audio38530 player) {
        this.player = player;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        this.player.showingTrackInfo = false;
    }
}

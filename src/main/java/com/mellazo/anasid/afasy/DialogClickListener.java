/*
 * Any button click on the dialog, whatever its which value, clears the player's showingTrackInfo
 * flag and nothing else.
 */
package com.mellazo.anasid.afasy;

import android.content.DialogInterface;

final class DialogClickListener implements DialogInterface.OnClickListener {
    final Audio38530 player;

    DialogClickListener(Audio38530 player) {
        this.player = player;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.player.showingTrackInfo = false;
    }
}

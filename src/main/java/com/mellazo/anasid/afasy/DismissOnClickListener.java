/*
 * Clears showingTrackInfo when a button of the track info dialog is clicked; which is ignored, so
 * every button has this effect.
 */
package com.mellazo.anasid.afasy;

import android.content.DialogInterface;

/**
 * OnClickListener to dismiss track info dialog.
 */
final class DismissOnClickListener implements DialogInterface.OnClickListener {
    final Audio38531 player;

    DismissOnClickListener(Audio38531 audio) {
        player = audio;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        player.showingTrackInfo = false;
    }
}

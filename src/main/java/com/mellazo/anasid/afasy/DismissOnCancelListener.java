/*
 * Clears the activity's showingTrackInfo flag when the track info dialog is cancelled, so the flag
 * no longer reports the dialog as shown.
 */
package com.mellazo.anasid.afasy;

import android.content.DialogInterface;

/**
 * OnCancelListener to dismiss track info dialog.
 */
final class DismissOnCancelListener implements DialogInterface.OnCancelListener {
    final Audio38531 player;

    DismissOnCancelListener(Audio38531 audio) {
        player = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        player.showingTrackInfo = false;
    }
}

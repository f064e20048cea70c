package com.mellazo.anasid.afasy;

import android.content.DialogInterface;

/**
 * Clears showingTrackInfo on Audio38391 for any button press on the dialog, whichever button it
 * was.
 */
final class PendingResetOnClick implements DialogInterface.OnClickListener {
    final Audio38391 audio;

    PendingResetOnClick(Audio38391 caller) {
        audio = caller;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        audio.showingTrackInfo = false;
    }
}

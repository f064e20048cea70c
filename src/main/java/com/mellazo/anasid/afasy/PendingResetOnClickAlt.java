package com.mellazo.anasid.afasy;

import android.content.DialogInterface;

/**
 * Clears showingTrackInfo on Audio38392 for any button press on the dialog, whichever button it
 * was.
 */
final class PendingResetOnClickAlt implements DialogInterface.OnClickListener {
    final Audio38392 audio;

    PendingResetOnClickAlt(Audio38392 caller) {
        audio = caller;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        audio.showingTrackInfo = false;
    }
}

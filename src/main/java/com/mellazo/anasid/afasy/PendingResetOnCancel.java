package com.mellazo.anasid.afasy;

import android.content.DialogInterface;

/**
 * Clears showingTrackInfo on Audio38391 whenever the dialog it is attached to is cancelled, for
 * example by the back key.
 */
final class PendingResetOnCancel implements DialogInterface.OnCancelListener {
    final Audio38391 audio;

    PendingResetOnCancel(Audio38391 caller) {
        audio = caller;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        audio.showingTrackInfo = false;
    }
}

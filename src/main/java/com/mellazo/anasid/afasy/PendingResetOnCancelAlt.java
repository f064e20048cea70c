package com.mellazo.anasid.afasy;

import android.content.DialogInterface;

/**
 * Clears showingTrackInfo on Audio38392 whenever the dialog it is attached to is cancelled, for
 * example by the back key.
 */
final class PendingResetOnCancelAlt implements DialogInterface.OnCancelListener {
    final Audio38392 audio;

    PendingResetOnCancelAlt(Audio38392 caller) {
        audio = caller;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        audio.showingTrackInfo = false;
    }
}

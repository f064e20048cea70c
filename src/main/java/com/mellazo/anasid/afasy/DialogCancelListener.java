package com.mellazo.anasid.afasy;

import android.content.DialogInterface;

// Clears the showing flag when the track info dialog is cancelled.
final class DialogCancelListener implements DialogInterface.OnCancelListener {
    final Audio38390 audio;

    DialogCancelListener(Audio38390 audio) {
        this.audio = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialog){
        audio.showingTrackInfo = false;
    }
}

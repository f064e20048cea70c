package com.mellazo.anasid.afasy;

import android.content.DialogInterface;

// Clears the showing flag when the track info dialog's button is tapped.
final class DialogOkListener implements DialogInterface.OnClickListener {
    final Audio38390 audio;

    DialogOkListener(Audio38390 audio) {
        this.audio = audio;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which){
        audio.showingTrackInfo = false;
    }
}

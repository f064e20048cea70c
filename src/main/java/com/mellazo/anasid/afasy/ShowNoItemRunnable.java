package com.mellazo.anasid.afasy;

import android.widget.Toast;

// Closes the loading dialog and reports that no track info could be fetched.
final class ShowNoItemRunnable implements Runnable {
    final Audio38390 audio;

    ShowNoItemRunnable(Audio38390 audio) {
        this.audio = audio;
    }

    @Override
    public final void run(){
        audio.removeDialog(3);
        
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}

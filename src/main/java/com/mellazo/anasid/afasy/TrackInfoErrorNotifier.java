/*
 * Closes loading dialog 3 on Audio38392 and shows a long toast saying the track info could not be
 * retrieved.
 */
package com.mellazo.anasid.afasy;

import android.widget.Toast;

final class TrackInfoErrorNotifier implements Runnable {
    final Audio38392 audio;

    TrackInfoErrorNotifier(Audio38392 caller) {
        audio = caller;
    }

    @Override
    public void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

package com.mellazo.anasid.afasy;

import android.widget.Toast;

/**
 * Runnable to handle track info failure for Audio38531 activity.
 */
final class TrackInfoFailureRunnable implements Runnable {
    final Audio38531 player;

    TrackInfoFailureRunnable(Audio38531 audio) {
        player = audio;
    }

    /**
     * Closes the progress dialog (3) and tells the user the info could not be fetched.
     */
    @Override
    public final void run() {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

/*
 * Performs one step of the Audio38531 time blink: it sets currentTimeView visible or invisible
 * from blinkShowsTime, then inverts the flag for the next run. A null view makes it a no-op.
 */
package com.mellazo.anasid.afasy;

import android.view.View;

/**
 * Runnable to toggle text visibility for Audio38531 activity.
 */
final class VisibilityToggler implements Runnable {
    final Audio38531 player;

    VisibilityToggler(Audio38531 audio) {
        player = audio;
    }

    @Override
    public final void run() {
        if (player.currentTimeView != null) {
            if (player.blinkShowsTime) {
                player.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                player.currentTimeView.setVisibility(View.INVISIBLE);
            }
            player.blinkShowsTime = !player.blinkShowsTime;
        }
    }
}

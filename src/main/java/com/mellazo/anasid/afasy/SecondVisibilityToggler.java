/*
 * Performs one step of the Audio38532 time blink: it shows or hides currentTimeView according to
 * blinkShowsTime, then flips the flag so the next run does the opposite. It does nothing when the
 * view is null.
 */
package com.mellazo.anasid.afasy;

import android.view.View;

/**
 * Runnable to toggle text visibility for Audio38532 activity.
 */
final class SecondVisibilityToggler implements Runnable {
    final Audio38532 player;

    SecondVisibilityToggler(Audio38532 audio) {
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

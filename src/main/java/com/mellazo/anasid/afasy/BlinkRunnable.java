/*
 * Toggles the player's current-time view between visible and invisible on each run, reading and
 * then flipping blinkShowsTime; while timeCurrentView is null the flag stays unchanged, so the
 * blink phase resumes where it stopped.
 */
package com.mellazo.anasid.afasy;

import android.view.View;

final class BlinkRunnable implements Runnable {
    final Audio38530 player;

    BlinkRunnable(Audio38530 player) {
        this.player = player;
    }

    @Override
    public final void run() {
        // Each run flips the flag.
        if (this.player.timeCurrentView != null) {
            if (this.player.blinkShowsTime) {
                this.player.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                // View.INVISIBLE keeps the layout space.
                this.player.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            this.player.blinkShowsTime = !this.player.blinkShowsTime;
        }
    }
}

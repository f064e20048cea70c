package com.mellazo.anasid.afasy;

/**
 * Toggles the time label on each run to make it blink.
 */
final class BlinkRunnable implements Runnable {
    final Audio38530 player;

    BlinkRunnable(Audio38530 player) {
        this.player = player;
    }

    @Override
    public final void run() {
        // z becomes the negation of tracking, so each run flips the flag.
        boolean z = false;
        if (this.player.timeCurrentView != null) {
            if (this.player.tracking) {
                // 0 is View.VISIBLE and 4 is View.INVISIBLE, which keeps the layout space.
                this.player.timeCurrentView.setVisibility(0);
            } else {
                this.player.timeCurrentView.setVisibility(4);
            }
            Audio38530 audio38530 = this.player;
            if (!this.player.tracking) {
                z = true;
            }
            audio38530.tracking = z;
        }
    }
}

/*
 * Copies the service position into the seek bar and time text, then posts the player's
 * progressRunnable on the seek bar after 1000 ms, but only while the service is playing. A null
 * service or seek bar does nothing.
 */
package com.mellazo.anasid.afasy;

final class ProgressUpdateRunnable implements Runnable {
    final Audio38530 player;

    ProgressUpdateRunnable(Audio38530 player) {
        this.player = player;
    }

    @Override
    public final void run() {
        if (this.player.audioService != null) {
            if (this.player.seekBar != null) {
                int time = this.player.audioService.getPosition();
                // A position of -1 still goes to the seek bar unchanged, but the text shows 0:00.
                if (time != -1) {
                    this.player.seekBar.setProgress(time);
                    this.player.setCurrentTimeText(Audio38530.formatTime(time));
                } else {
                    this.player.seekBar.setProgress(time);
                    this.player.setCurrentTimeText("0:00");
                }
                if (this.player.audioService.isPlaying()) {
                    this.player.seekBar.postDelayed(this.player.progressRunnable, 1000);
                }
            }
        }
    }
}

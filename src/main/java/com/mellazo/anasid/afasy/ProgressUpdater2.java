package com.mellazo.anasid.afasy;

/**
 * Runnable to update seek bar progress for Audio38531 activity.
 */
final class ProgressUpdater2 implements Runnable {
    /**
     * The activity whose bound service and seek bar each run reads.
     */
    final Audio38531 player;

    ProgressUpdater2(Audio38531 audio) {
        player = audio;
    }

    @Override
    public final void run() {
        // With no bound service nothing is read and no further update is posted.
        if (player.audioService != null) {
            if (player.seekBar != null) {
                // Update seek bar based on playback position
                int position = player.audioService.getPosition();
                // -1 marks an unknown position; the text then shows "0:00" instead of a formatted
                // time.
                if (position != -1) {
                    player.seekBar.setProgress(position);
                    Audio38531.showCurrentTime(player, Audio38531.formatTime(position));
                } else {
                    player.seekBar.setProgress(position);
                    Audio38531.showCurrentTime(player, "0:00");
                }
                // Schedule next update if still playing
                if (player.audioService.isPlaying()) {
                    // Reposts itself only while playing, so pausing or stopping ends the loop.
                    // Something else must post progressUpdater again to restart it.
                    player.seekBar.postDelayed(player.progressUpdater, 1000);
                }
            }
        }
    }
}

package com.mellazo.anasid.afasy;

/**
 * Runnable to update seek bar progress for Audio38532 activity.
 */
final class SecondProgressUpdater implements Runnable {
    final Audio38532 player;

    SecondProgressUpdater(Audio38532 audio) {
        player = audio;
    }

    @Override
    public final void run() {
        // With no bound service nothing is updated or reposted.
        if (player.audioService != null) {
            if (player.seekBar != null) {
                // Update seek bar based on playback position
                int position = player.audioService.getPosition();
                // -1 means the position is unknown; "0:00" is shown then.
                if (position != -1) {
                    player.seekBar.setProgress(position);
                    player.setCurrentTimeText(Audio38532.formatTime(position));
                } else {
                    player.seekBar.setProgress(position);
                    player.setCurrentTimeText("0:00");
                }
                // Schedule next update if still playing
                if (player.audioService.isPlaying()) {
                    player.seekBar.postDelayed(player.progressRunnable, 1000);
                }
            }
        }
    }
}

package com.mellazo.anasid.afasy;

/**
 * Updates the seek bar and time label from the service position and re-posts itself while playing.
 */
final class ProgressUpdateTask implements Runnable {
    final Audio38392 audio;

    ProgressUpdateTask(Audio38392 caller) {
        audio = caller;
    }

    @Override
    public void run() {
        // Sanity check.
        if(audio.audioService != null) {
            if(audio.seekBar != null) {
                int position = audio.audioService.getPosition();

                // -1 means no position; the bar is still set to it and the label shows "0:00".
                if(position != -1) {
                    // Update the progress.
                    audio.seekBar.setProgress(position);
                    audio.setCurrentTime(Audio38392.formatTime(position));
                }
                else {
                    // No position is available.
                    audio.seekBar.setProgress(position);
                    audio.setCurrentTime("0:00");
                }

                // Check for additional updates.
                if(audio.audioService.isPlaying() == true) {
                    // The service is still playing. Pass the same runnable to delay & re-run.
                    audio.seekBar.postDelayed(audio.progressRunnable, 1000);
                }
            }
        }
    }
}

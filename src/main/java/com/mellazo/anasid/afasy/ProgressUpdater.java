package com.mellazo.anasid.afasy;

// Mirrors the service playback position into the seek bar once a second while playing.
final class ProgressUpdater implements Runnable {
    final Audio38391 audio;

    ProgressUpdater(Audio38391 audio) {
        this.audio = audio;
    }

    @Override
    public final void run(){
        // There is nothing to mirror without a bound service.
        if (audio.audioService == null) return;
        // Without a seek bar no further update is scheduled.
        if (audio.seekBar == null) {
            return;
        }

        int position = audio.audioService.getPosition();

        // -1 means there is no position. Progress is still set to -1, but the label shows "0:00".
        if (position != -1) {
            audio.seekBar.setProgress(position);
            audio.setCurrentTimeText(Audio38391.formatTime(position));
        } else {
            audio.seekBar.setProgress(position);
            audio.setCurrentTimeText("0:00");
        }

        // Reschedules itself every 1000 ms only while playing. After a pause or stop the loop ends
        // until the updater is posted again.
        if (audio.audioService.isPlaying()) {
            audio.seekBar.postDelayed(audio.progressUpdater, 1000);
        }
    }

}

package com.mellazo.anasid.afasy;

/**
 * Updates the seek bar and time label, then schedules itself every second while playing.
 */
final class ProgressUpdateRunnable2 implements Runnable {

   final Audio38534 mAudio;

   ProgressUpdateRunnable2(final Audio38534 audio) {
      super();
      mAudio = audio;
   }

   @Override
   public final void run() {
      if (mAudio.audioService != null) {
         if (mAudio.seekBar != null) {
            final int currentTime = mAudio.audioService.getCurrentPosition();

            // A position of -1 shows "0:00" as the time.
            if (currentTime != -1) {
               mAudio.seekBar.setProgress(currentTime);
               Audio38534.setCurrentTimeText(mAudio, Audio38534
                  .formatTime(currentTime));
            } else {
               mAudio.seekBar.setProgress(currentTime);
               Audio38534.setCurrentTimeText(mAudio, "0:00");
            }

            // Once playback stops, the runnable stops rescheduling itself.
            if (mAudio.audioService.isPlaying()) {
               mAudio.seekBar.postDelayed(mAudio.progressRunnable,
                  1000L);
            }
         } else {
            Audio38534.resetProgressUpdate();
         }
      }
   }
}

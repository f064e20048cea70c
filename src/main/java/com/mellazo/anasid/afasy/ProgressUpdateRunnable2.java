/*
 * Updates the seek bar and time text from the service position. While playing, it reposts the
 * activity's progressRunnable one second later, so the updates stop once playback stops.
 */
package com.mellazo.anasid.afasy;

final class ProgressUpdateRunnable2 implements Runnable {

   final Audio38532 mAudio;

   ProgressUpdateRunnable2(final Audio38532 audio) {
      super();
      mAudio = audio;
   }

   @Override
   public final void run() {
      if (mAudio.audioService != null) {
         if (mAudio.seekBar != null) {
            final int currentTime = mAudio.audioService.getPosition();

            // -1 means the service has no position; the bar still gets -1, and the time reads
            // "0:00".
            if (currentTime != -1) {
               mAudio.seekBar.setProgress(currentTime);
               mAudio.setCurrentTimeText(Audio38532
                  .formatTime(currentTime));
            } else {
               mAudio.seekBar.setProgress(currentTime);
               mAudio.setCurrentTimeText("0:00");
            }

            if (mAudio.audioService.isPlaying()) {
               mAudio.seekBar.postDelayed(mAudio.progressRunnable,
                  1000L);
            }
         }
      }
   }
}

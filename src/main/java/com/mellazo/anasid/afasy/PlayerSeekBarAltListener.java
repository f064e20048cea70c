/*
 * Seek-bar listener that acts only on user drags while the audio service is set. It seeks the
 * service only when the current playlist is the one playing, but always updates the shown time.
 */
package com.mellazo.anasid.afasy;

import android.widget.SeekBar;

final class PlayerSeekBarAltListener implements SeekBar.OnSeekBarChangeListener {
   
   final Audio38532 mAudio;

   PlayerSeekBarAltListener(final Audio38532 audio) {
      super();
      mAudio = audio;
   }

   @Override
   public void onProgressChanged(final SeekBar seekBar, final int progress,
         final boolean fromUser) {

      // Progress set from code, such as by the progress updater, arrives with fromUser false and
      // causes no seek.
      if (fromUser && mAudio.audioService != null) {

         if (mAudio.isPlayingCurrentPlaylist()) {
            mAudio.audioService.seekTo(progress);
         }

         mAudio.setCurrentTimeText(Audio38532
            .formatTime(progress));
      }
   }

   @Override
   public void onStartTrackingTouch(final SeekBar seekBar) {}

   @Override
   public void onStopTrackingTouch(final SeekBar seekBar) {}
}

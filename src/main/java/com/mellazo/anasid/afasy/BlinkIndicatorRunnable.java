package com.mellazo.anasid.afasy;

import android.view.View;

/**
 * Each run toggles the current time view between visible and invisible, flipping blinkShowsTime.
 */
final class BlinkIndicatorRunnable implements Runnable {
   final Audio38532 mAudio;

   BlinkIndicatorRunnable(final Audio38532 audio) {
      super();
      mAudio = audio;
   }

   @Override
   public final void run() {
      if (mAudio.currentTimeView != null) {
         if (mAudio.blinkShowsTime) {
            mAudio.currentTimeView.setVisibility(View.VISIBLE);
         } else {
            mAudio.currentTimeView.setVisibility(View.INVISIBLE);
         }

         mAudio.blinkShowsTime = !mAudio.blinkShowsTime;
      }
   }
}

/*
 * Scrolls the track-info scroll view to the vertical offset stored in trackInfoScrollY, with the
 * horizontal offset fixed at 0.
 */
package com.mellazo.anasid.afasy;

import android.widget.ScrollView;

final class ScrollToPositionAltRunnable implements Runnable {

   final ScrollView mScrollView;
   final Audio38532 mAudio;

   ScrollToPositionAltRunnable(final Audio38532 audio, final ScrollView scrollView) {
      super();
      mAudio = audio;
      mScrollView = scrollView;
   }

   @Override
   public final void run() {
      mScrollView.scrollTo(0, mAudio.trackInfoScrollY);
   }
}

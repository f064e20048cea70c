/*
 * Reports a failed track-info lookup: removes dialog 3 and shows a long toast with the
 * unable-to-get-track-info string.
 */
package com.mellazo.anasid.afasy;

import android.widget.Toast;

final class TrackInfoErrorAltRunnable implements Runnable {

   final Audio38532 mAudio;

   TrackInfoErrorAltRunnable(final Audio38532 audio) {
      super();
      mAudio = audio;
   }

   @Override
   public final void run() {
      mAudio.removeDialog(3);
      Toast.makeText(mAudio, R.string.unable_to_get_track_info,
         Toast.LENGTH_LONG).show();
   }
}

/*
 * Clears showingTrackInfo when any button of its dialog is clicked; which button was pressed does
 * not matter.
 */
package com.mellazo.anasid.afasy;

import android.content.DialogInterface;

final class TrackInfoDismissAltListener implements DialogInterface.OnClickListener {
   
   final Audio38532 mAudio;

   TrackInfoDismissAltListener(final Audio38532 audio) {
      super();
      mAudio = audio;
   }

   @Override
   public final void onClick(final DialogInterface dialog, final int which) {
      mAudio.showingTrackInfo = false;
   }
}

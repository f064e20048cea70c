package com.mellazo.anasid.afasy;

import android.content.DialogInterface;

/**
 * Clears showingTrackInfo when the dialog is cancelled.
 */
final class TrackInfoCancelAltListener implements DialogInterface.OnCancelListener {

   final Audio38534 mAudio;

   TrackInfoCancelAltListener(final Audio38534 audio) {
      super();
      mAudio = audio;
   }

   @Override
   public void onCancel(final DialogInterface dialog) {
      mAudio.showingTrackInfo = false;
   }
}

/*
 * Clears showingTrackInfo when the dialog it is attached to is cancelled, for example with the
 * back key.
 */
package com.mellazo.anasid.afasy;

import android.content.DialogInterface;

final class TrackInfoCancelAltListener implements DialogInterface.OnCancelListener {

   final Audio38532 mAudio;

   TrackInfoCancelAltListener(final Audio38532 audio) {
      super();
      mAudio = audio;
   }

   @Override
   public void onCancel(final DialogInterface dialog) {
      mAudio.showingTrackInfo = false;
   }
}

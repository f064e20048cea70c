package com.mellazo.anasid.afasy;

import android.content.DialogInterface;

/**
 * Cancelling the dialog interrupts the pending task. When no task is pending, nothing happens.
 */
final class TrackInfoCancelTaskAltListener implements DialogInterface.OnCancelListener {

   final Audio38534 mAudio;

   TrackInfoCancelTaskAltListener(final Audio38534 audio) {
      super();
      mAudio = audio;
   }

   @Override
   public final void onCancel(final DialogInterface dialog) {
      if (mAudio.pendingTask != null) {
         mAudio.pendingTask.cancel(true);
         Audio38534.updateTrackInfoState(mAudio);
         Audio38534.resetTrackInfoTask(mAudio);
         mAudio.removeDialog(3);
      }
   }
}

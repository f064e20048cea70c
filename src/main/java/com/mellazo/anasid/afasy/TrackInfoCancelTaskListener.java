package com.mellazo.anasid.afasy;

import android.content.DialogInterface;

/**
 * Cancelling the dialog interrupts the pending task. When no task is pending, nothing happens.
 */
final class TrackInfoCancelTaskListener implements DialogInterface.OnCancelListener {

   final Audio38532 mAudio;

   TrackInfoCancelTaskListener(final Audio38532 audio) {
      super();
      mAudio = audio;
   }

   @Override
   public final void onCancel(final DialogInterface dialog) {
      if (mAudio.pendingTask != null) {
         mAudio.pendingTask.cancel(true);
         Audio38532.updateTrackInfoState(mAudio);
         Audio38532.resetTrackInfoTask(mAudio);
         mAudio.removeDialog(3);
      }
   }
}

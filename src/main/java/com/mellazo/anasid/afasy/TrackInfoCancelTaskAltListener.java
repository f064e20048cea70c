/*
 * When the dialog is cancelled while a track-info request is pending, cancels that task with
 * interruption allowed, forgets it and its item, and removes dialog 3. With no pending task, it
 * does nothing.
 */
package com.mellazo.anasid.afasy;

import android.content.DialogInterface;

final class TrackInfoCancelTaskAltListener implements DialogInterface.OnCancelListener {

   final Audio38532 mAudio;

   TrackInfoCancelTaskAltListener(final Audio38532 audio) {
      super();
      mAudio = audio;
   }

   @Override
   public final void onCancel(final DialogInterface dialog) {
      if (mAudio.pendingTask != null) {
         mAudio.pendingTask.cancel(true);
         mAudio.trackInfoItem = null;
         mAudio.pendingTask = null;
         mAudio.removeDialog(3);
      }
   }
}

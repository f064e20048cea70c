/*
 * When the loading dialog is cancelled, this cancels currentTask, clears the pending item and
 * task, and removes dialog 3; with no task, nothing happens.
 */
package com.mellazo.anasid.afasy;

import android.content.DialogInterface;

final class LoadCancelOnDialogCancelAlt implements DialogInterface.OnCancelListener {
    final Audio38392 audio;

    LoadCancelOnDialogCancelAlt(Audio38392 caller) {
        audio = caller;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if(audio.currentTask != null) {
            audio.currentTask.cancel(true);
            audio.pendingTrackItem = null;
            audio.currentTask = null;
            audio.removeDialog(3);
        }
    }
}

package com.mellazo.anasid.afasy;

import android.content.DialogInterface;

/**
 * On cancel, stops the running task with interruption and removes dialog 3; does nothing if no
 * task is set.
 */
final class LoadCancelOnDialogCancel implements DialogInterface.OnCancelListener {
    final Audio38391 audio;

    LoadCancelOnDialogCancel(Audio38391 caller) {
        audio = caller;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if(audio.currentTask != null) {
            audio.currentTask.cancel(true);
            Audio38391.access$5100(audio);
            Audio38391.access$4400(audio);
            audio.removeDialog(3);
        }
    }
}

/*
 * When the loading dialog is cancelled, this cancels the running track-info task, drops the
 * pending item and task, and removes dialog 3.
 */
package com.mellazo.anasid.afasy;

import android.content.DialogInterface;

final class LoadCancelOnDialogCancel implements DialogInterface.OnCancelListener {
    final Audio38391 audio;

    LoadCancelOnDialogCancel(Audio38391 caller) {
        audio = caller;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if(audio.trackInfoTask != null) {
            audio.trackInfoTask.cancel(true);
            audio.trackInfoItem = null;
            audio.trackInfoTask = null;
            audio.removeDialog(3);
        }
    }
}

package com.mellazo.anasid.afasy;

import android.content.DialogInterface;

// Cancels the running track info task and removes the loading dialog.
final class ProgressCancelListener implements DialogInterface.OnCancelListener {
    final Audio38390 audio;

    ProgressCancelListener(Audio38390 audio) {
        this.audio = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialog){
        if (audio.loadTask == null) return;
        // cancel(true) may interrupt the worker. A cancelled run's result is then ignored in
        // onPostExecute.
        audio.loadTask.cancel(true);
        audio.trackInfoItem = null;
        audio.loadTask = null;
        audio.removeDialog(3);
    }
}

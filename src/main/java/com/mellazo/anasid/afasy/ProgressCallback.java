/*
 * Makes the Audio38390 current time view blink: each run shows or hides it by blinkShowsTime, then
 * flips that flag so the next run does the opposite.
 */
package com.mellazo.anasid.afasy;

import android.view.View;

// Toggles the visibility of the current time view on each run.
final class ProgressCallback implements Runnable {
    final Audio38390 audio;

    ProgressCallback(Audio38390 audio) {
        this.audio = audio;
    }

    @Override
    public final void run(){
        // With no view the flag is not flipped, so the blink phase is kept.
        if (audio.currentTimeView == null) return;

        if (audio.blinkShowsTime) {
            audio.currentTimeView.setVisibility(View.VISIBLE);
        } else {
            audio.currentTimeView.setVisibility(View.INVISIBLE);
        }

        audio.blinkShowsTime = !audio.blinkShowsTime;
    }
}

/*
 * Makes the Audio38391 timeCurrent view blink: each run shows or hides it by blinkShowsTime, then
 * flips that flag so the next run does the opposite.
 */
package com.mellazo.anasid.afasy;

import android.view.View;

// Toggles the visibility of the current time view on each run.
final class SeekBarListener implements Runnable {
    final Audio38391 audio;

    SeekBarListener(Audio38391 audio) {
        this.audio = audio;
    }

    @Override
    public final void run(){
        // With no view the flag is not flipped, so the blink phase is kept.
        if (audio.timeCurrent == null) return;

        if (audio.blinkShowsTime) {
            audio.timeCurrent.setVisibility(View.VISIBLE);
        } else {
            audio.timeCurrent.setVisibility(View.INVISIBLE);
        }

        audio.blinkShowsTime = !audio.blinkShowsTime;
    }

}

/*
 * Each run flips the current-time view between visible and invisible using blinkShowsTime; the
 * task never reposts itself, so a caller must keep scheduling it.
 */
package com.mellazo.anasid.afasy;

import android.view.View;

final class IndicatorBlinkTask implements Runnable {
    final Audio38392 audio;

    IndicatorBlinkTask(Audio38392 caller) {
        audio = caller;
    }

    @Override
    public void run() {
        if(audio.timeCurrentView != null) {
            if(audio.blinkShowsTime == true) {
                audio.timeCurrentView.setVisibility(View.VISIBLE);
            }
            else {
                audio.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            audio.blinkShowsTime = !audio.blinkShowsTime;
        }
    }
}

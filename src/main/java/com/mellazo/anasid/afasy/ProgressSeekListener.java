/*
 * Handles drags on Audio38391's seek bar. The audio service seeks only while it plays this
 * activity's playlist, but the time label follows the thumb either way.
 */
package com.mellazo.anasid.afasy;

import android.widget.SeekBar;

final class ProgressSeekListener implements SeekBar.OnSeekBarChangeListener {
    final Audio38391 audio;

    ProgressSeekListener(Audio38391 caller) {
        audio = caller;
    }

    @Override
    public void onProgressChanged(SeekBar seek, int position, boolean fromUser) {
        // Calls to setProgress from code arrive with fromUser false and are ignored, so progress
        // updates never trigger a seek.
        if(fromUser == true) {
            if(audio.audioService != null) {
                if(audio.isPlayingPlaylist()) {
                    audio.audioService.seekTo(position);
                }
                audio.setCurrentTimeText(Audio38391.formatTime(position));
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Not implemented.
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Not implemented.
     }
}

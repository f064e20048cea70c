/*
 * Handles drags on Audio38392's seek bar. The service seeks only while it plays this activity's
 * playlist, and the time label follows the thumb regardless.
 */
package com.mellazo.anasid.afasy;

import android.widget.SeekBar;

final class ProgressSeekListenerAlt implements SeekBar.OnSeekBarChangeListener {
    final Audio38392 audio;

    ProgressSeekListenerAlt(Audio38392 caller) {
        audio = caller;
    }

    @Override
    public void onProgressChanged(SeekBar seek, int position, boolean fromUser) {
        // Changes made from code are ignored, so the periodic progress updates never feed back
        // into a seek.
        if(fromUser == true) {
            if(audio.audioService != null) {
                if(audio.isServicePlayingPlaylist()) {
                    audio.audioService.seekTo(position);
                }
                audio.setCurrentTime(Audio38392.formatTime(position));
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

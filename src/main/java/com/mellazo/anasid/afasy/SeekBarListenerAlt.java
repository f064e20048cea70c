/*
 * Ignores programmatic changes and changes made while no service is bound. A user drag seeks the
 * service only during active playback, yet always updates the time text to the thumb's position.
 */
package com.mellazo.anasid.afasy;

import android.widget.SeekBar;

final class SeekBarListenerAlt implements SeekBar.OnSeekBarChangeListener {
    final Audio38530 player;

    SeekBarListenerAlt(Audio38530 player) {
        this.player = player;
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && this.player.audioService != null) {
            if (this.player.isPlaybackActive()) {
                this.player.audioService.seekTo(progress);
            }
            this.player.setCurrentTimeText(Audio38530.formatTime(progress));
        }
    }
}

/*
 * Reacts to user drags on the Audio38531 seek bar: when the activity is playing its playlist the
 * service seeks to the new position, and the time label follows the thumb. Changes made from code,
 * such as setProgress, are ignored.
 */
package com.mellazo.anasid.afasy;

import android.widget.SeekBar;

/**
 * Seek bar listener for Audio38531 activity.
 */
final class SeekBarListener2 implements SeekBar.OnSeekBarChangeListener {
    final Audio38531 player;

    SeekBarListener2(Audio38531 audio) {
        player = audio;
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Without a bound service, user drags change neither playback nor the label.
        if (fromUser && player.audioService != null) {
            if (player.isPlayingPlaylist()) {
                player.audioService.seekTo(progress);
            }
            Audio38531.showCurrentTime(player, Audio38531.formatTime(progress));
        }
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}

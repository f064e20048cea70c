/*
 * Seek bar listener for Audio38390 that handles only user drags: the service seeks only while the
 * activity's playlist is playing, but the time label always follows the thumb.
 */
package com.mellazo.anasid.afasy;

import android.widget.SeekBar;

// Handles user seek interactions and refreshes time display.
final class SeekListener implements SeekBar.OnSeekBarChangeListener {
    final Audio38390 audio;

    SeekListener(Audio38390 audio) {
        this.audio = audio;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
        // Programmatic setProgress calls, such as SeekUpdater's, arrive with fromUser false and
        // are ignored, so they never seek.
        if (!fromUser || audio.audioService == null) return;

        if (audio.isPlayingPlaylist()) {
            audio.audioService.seekTo(progress);
        }

        audio.setCurrentTime(audio.formatTime(progress));
    }

	/**
	 * Drag start and end need no handling, since each progress step is handled above.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) { }
	
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) { }
}

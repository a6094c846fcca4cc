/*
 * Applies seek bar moves as gain on the given player and copies the value into the dialog's
 * loudness. This happens only when that player exists and the dialog's player reports a custom
 * decoder; otherwise only the local progress field changes.
 */
package com.prilavio.toolrecordercallcore.player;

import android.widget.SeekBar;

import app.audio.player.PlayerEngine;

class LoudnessSeekBarListener implements SeekBar.OnSeekBarChangeListener {

	final LoudnessDialogFragment dialog;
	final PlayerEngine player;
	int progress = 0;

	LoudnessSeekBarListener(LoudnessDialogFragment dialog, PlayerEngine player) {
		this.dialog = dialog;
		this.player = player;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		this.progress = progress;
		if (player != null && dialog.player.isCustomDecoder()) {
			player.setGainLevel(progress);
			dialog.loudness = progress;
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// empty
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// empty
	}

}

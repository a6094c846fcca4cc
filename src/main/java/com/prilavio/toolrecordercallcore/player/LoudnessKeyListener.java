/*
 * Handles keys for the loudness dialog. Volume up and down presses step loudness by one and mirror
 * it on the seek bar, and Back dismisses. Any key dismisses the dialog when no player is set or it
 * is not playing.
 */
package com.prilavio.toolrecordercallcore.player;

import android.content.DialogInterface;
import android.view.KeyEvent;

class LoudnessKeyListener implements DialogInterface.OnKeyListener {

	final LoudnessDialogFragment owner;

	LoudnessKeyListener(LoudnessDialogFragment dialog) {
		this.owner = dialog;
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		if ((owner.player == null || !owner.player.isPlaying())) {
			dialog.dismiss();
		}
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP && event.getAction() == KeyEvent.ACTION_DOWN) {
			owner.increaseLoudness();
			owner.seekBar.setProgress(owner.loudness);
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && event.getAction() == KeyEvent.ACTION_DOWN) {
			owner.decreaseLoudness();
			owner.seekBar.setProgress(owner.loudness);
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			dialog.dismiss();
		}
		// Every key is reported as consumed, including those it ignores.
		return true;
	}

}

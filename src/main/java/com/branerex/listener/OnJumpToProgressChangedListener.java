/*
 * Receives seek bar events for jumping to a reading position, both during dragging and when the
 * touch ends.
 */
package com.branerex.listener;

import android.widget.SeekBar;

public interface OnJumpToProgressChangedListener {
	void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser);
	void onStopTrackingTouch(SeekBar seekBar);
}

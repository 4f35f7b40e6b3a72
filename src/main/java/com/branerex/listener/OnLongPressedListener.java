/*
 * Receives the touch event of a long press.
 */
package com.branerex.listener;

import android.view.MotionEvent;

public interface OnLongPressedListener {
	public void onLongPressed(MotionEvent event);
}

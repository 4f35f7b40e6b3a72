/*
 * Receives a touch movement as relative x and y values.
 */
package com.branerex.listener;

public interface OnTouchMovedListener {
	public void onTouchMoved(float relativeX, float relativeY);
}

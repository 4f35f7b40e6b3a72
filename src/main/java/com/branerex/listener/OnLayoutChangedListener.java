/*
 * Receives new layout dimensions along with whether the scroll bar is shown.
 */
package com.branerex.listener;

public interface OnLayoutChangedListener {
	void onLayoutChanged(int width, int height, boolean scrollBarVisible);
}

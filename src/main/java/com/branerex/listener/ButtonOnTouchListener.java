/*
 * Swaps a colour-matrix filter on press and release. On an ImageView the image itself is filtered;
 * on other views the background drawable is.
 */
package com.branerex.listener;

import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * Tints a button while it is pressed. It returns false, so the button's click listener still
 * fires.
 */
public class ButtonOnTouchListener implements View.OnTouchListener {

	/** Darkens the button. */
	public static float[] BT_SELECTED = new float[] {
		1, 0, 0, 0, -50,
		0, 1, 0, 0, -50,
		0, 0, 1, 0, -50,
		0, 0, 0, 1, 0 };

	/** Leaves the colours as they are. */
	public static float[] BT_NOT_SELECTED = new float[] {
		1, 0, 0, 0, 0,
		0, 1, 0, 0, 0,
		0, 0, 1, 0, 0,
		0, 0, 0, 1, 0 };

	public ButtonOnTouchListener() {
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Each row of the 4 by 5 matrix adds its last value to one channel, so red, green and
			// blue drop by 50 and alpha is unchanged: a channel at 200 becomes 150.
			setFilter(v, BT_SELECTED);
			break;
		case MotionEvent.ACTION_UP:
		// CANCEL is handled like UP, so a press taken over by a parent does not leave the button
		// darkened.
		case MotionEvent.ACTION_CANCEL:
			setFilter(v, BT_NOT_SELECTED);
			break;
		}
		return false;
	}

	private static void setFilter(View v, float[] matrix) {
		if (v instanceof ImageView) {
			((ImageView) v).setColorFilter(new ColorMatrixColorFilter(matrix));
		} else {
			Drawable background = v.getBackground();
			// A view without a background is left unfiltered.
			if (background != null) {
				background.setColorFilter(new ColorMatrixColorFilter(matrix));
				v.invalidate();
			}
		}
	}
}

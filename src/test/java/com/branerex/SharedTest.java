/*
 * Checks three shared pieces by their visible behaviour: the touch listener that tints a shelf
 * button, the image sizing helpers of GraphUtils, and StringUtils.trim. The button test builds the
 * shelf, drains the paused main looper so layout and posted work finish, sends raw down and up
 * events, and reads the colour matrix back from the button's filter. The other two tests call
 * static helpers with fixed numbers.
 */
package com.branerex;

import static com.branerex.TestSupport.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Rect;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageButton;

import com.branerex.listener.ButtonOnTouchListener;
import com.branerex.utils.GraphUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** Rules of the shared classes (issue 3) that the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class SharedTest {

	/** A shelf button is tinted while pressed and its click still opens About. */
	@Test
	public void pressedButtonIsTintedAndStillClicks() {
		// Set before the activity is built, because setup runs onCreate and the rest of the
		// lifecycle in one go.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		BookShelvesActivity shelf = Robolectric.buildActivity(BookShelvesActivity.class,
				new Intent(Intent.ACTION_MAIN)).setup().get();
		idle();
		ImageButton about = (ImageButton) shelf.findViewById(R.id.zoIcon);
		// A width above zero shows layout has run, so the touch at (2, 2) lands inside the button.
		assertTrue(about.getWidth() > 0);

		about.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
		// Zero tolerance, so every entry of the matrix must equal the listener's constant exactly.
		assertArrayEquals(ButtonOnTouchListener.BT_SELECTED, matrixOf(about), 0f);
		about.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
		assertArrayEquals(ButtonOnTouchListener.BT_NOT_SELECTED, matrixOf(about), 0f);
		// The click is handled after the up event; idling runs any work it posted before the
		// started intent is read.
		idle();
		assertEquals(AboutActivity.class.getName(),
				shadowOf(shelf).getNextStartedActivity().getComponent().getClassName());
	}

	/** Inline images are fitted into the page, a missing one (0x0) still gets bounds. */
	@Test
	public void imageBoundsFitThePageAndSampleByPowersOfTwo() {
		// 2000x1000 into a 300x400 page: the width limits, 300/2000 = 0.15, so the result is
		// 300x150 with the aspect kept.
		assertEquals(new Rect(0, 0, 300, 150), GraphUtils.adjustImageSize(2000, 1000, 300, 400, 12, 12));
		// An image that already fits keeps its size and is not enlarged.
		assertEquals(new Rect(0, 0, 40, 30), GraphUtils.adjustImageSize(40, 30, 300, 400, 12, 12));
		// A 0x0 size falls back to the last two arguments, giving 12x12.
		assertEquals(new Rect(0, 0, 12, 12), GraphUtils.adjustImageSize(0, 0, 300, 400, 12, 12));
		// A 2000x1000 source for a 300x150 target is expected to sample by 4, a power of two;
		// equal sizes give 1.
		assertEquals(4, GraphUtils.calculateInSampleSize(2000, 1000, 300, 150));
		assertEquals(1, GraphUtils.calculateInSampleSize(40, 30, 40, 30));
	}

	/** A chapter name keeps a non-breaking space between its words as a space. */
	@Test
	public void trimTurnsNonBreakingSpacesIntoSpaces() {
		assertEquals("Chapter One", com.velmelia.common.utils.StringUtils.trim("\u00a0Chapter\u00a0One\n"));
	}

	/**
	 * Down time and event time are the same, and (2, 2) is in the view's own coordinates.
	 */
	private static MotionEvent touch(int action) {
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, 2f, 2f, 0);
	}

	/**
	 * Copies the filter's matrix into a new ColorMatrix and returns its array; it throws if the
	 * button has no ColorMatrixColorFilter.
	 */
	private static float[] matrixOf(ImageButton button) {
		ColorMatrix matrix = new ColorMatrix();
		((ColorMatrixColorFilter) button.getColorFilter()).getColorMatrix(matrix);
		return matrix.getArray();
	}
}

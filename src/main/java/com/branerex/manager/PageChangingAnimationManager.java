/*
 * Plays a horizontal slide between two book views when the page changes, using four shared
 * translate animations built once at class load. flip copies the old view's text into the new
 * view, then starts one animation on each view, with the pair chosen by direction. The duration is
 * read from the preferences in milliseconds, defaulting to 400.
 */
package com.branerex.manager;

import android.preference.PreferenceManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.branerex.BraneRexApplication;
import com.branerex.view.BookView;

public class PageChangingAnimationManager {

	private static TranslateAnimation nextMoveIn;
	private static TranslateAnimation nextMoveOut;

	private static TranslateAnimation previousMoveIn;
	private static TranslateAnimation previousMoveOut;

	private static int ANIMATION_DURATION;
	static {
		// Runs on first use of the class, so the application context must already be available for
		// the preference read.
		initAnimation();
	}

	public static void initAnimation() {
      
		setAnimationDuration();

		// X offsets are fractions of each view's own width: 1 to 0 slides in from the right edge,
		// and 0 to -1 slides out to the left, with no vertical movement. Fill after holds each
		// view at its end position once the animation stops.
		nextMoveIn = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0,
				Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
		nextMoveIn.setDuration(ANIMATION_DURATION);
		nextMoveIn.setDetachWallpaper(true);
		nextMoveIn.setFillEnabled(true);
		nextMoveIn.setFillAfter(true);
		nextMoveIn.setRepeatMode(Animation.RESTART);

		nextMoveOut = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1,
				Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
		nextMoveOut.setDuration(ANIMATION_DURATION);
		nextMoveOut.setDetachWallpaper(true);
		nextMoveOut.setFillEnabled(true);
		nextMoveOut.setFillAfter(true);
		nextMoveOut.setRepeatMode(Animation.RESTART);

		previousMoveIn = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0,
				Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
		previousMoveIn.setDuration(ANIMATION_DURATION);
		previousMoveIn.setFillEnabled(true);
		previousMoveIn.setFillAfter(true);

		previousMoveOut = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1,
				Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
		previousMoveOut.setDuration(ANIMATION_DURATION);
		previousMoveOut.setFillEnabled(true);
		previousMoveOut.setFillAfter(true);

	}

	public static void flip(BookView oldBookView, BookView newBookView, boolean isNext) {
		// The text is copied before the animations start, so both views show the same text during
		// the slide.
		newBookView.setText(oldBookView.getText());
		if (isNext)
			flipNext(oldBookView, newBookView);
		else
			flipPrevious(oldBookView, newBookView);
	}

	private static void flipNext(BookView oldBookView, BookView newBookView) {
		oldBookView.startAnimation(nextMoveIn);
		newBookView.startAnimation(nextMoveOut);
	}

	private static void flipPrevious(BookView oldBookView, BookView newBookView) {
		oldBookView.startAnimation(previousMoveIn);
		newBookView.startAnimation(previousMoveOut);
	}
	
	/**
	 * Setting this alone leaves the animations already built at the old duration, so
	 * initAnimation, which calls this and then rebuilds them, is the way to apply a new value. A
	 * stored value that is not an integer makes parseInt throw NumberFormatException.
	 */
	public static void setAnimationDuration() {
		ANIMATION_DURATION = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(BraneRexApplication.getContext()).getString("PAGE_CHANGE_ANIMATION_DURATION", "400"));
	}

}

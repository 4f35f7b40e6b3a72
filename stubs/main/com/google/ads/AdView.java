/*
 * Stand-in for com.google.ads.AdView of the old Google AdMob SDK (an ad service). It is an empty
 * View that shows no ad and contacts nothing.
 */
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View {

	/**
	 * The size and ad unit id are ignored, so no ad is ever requested.
	 */
	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
	}

	/** Loads nothing: no ad is ever shown. */
	public void loadAd(AdRequest adRequest) {
	}

	/**
	 * Releases nothing, as nothing was loaded.
	 */
	public void destroy() {
	}

	/** Takes no room, as a banner that never loads (a plain View would fill a wrap_content parent). */
	@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) { setMeasuredDimension(0, 0); }
}

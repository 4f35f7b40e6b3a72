/*
 * Builds banner ad views and starts their loading. Each call creates a new request and view, and
 * the view is returned for the caller to place in a layout.
 */
package com.branerex.manager;

import android.app.Activity;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.velmelia.android.common.utils.CommonUtils;

public class AdManager {

	public static AdView createAdView(Activity app) {
		return createAdView(app, false);
	}

	public static AdView createAdView(Activity app, boolean showFrame) {
		AdRequest ar = new AdRequest();
		// On an emulator the request is marked as coming from a test device.
		if (CommonUtils.checkIsOnEmulator()) {
			ar.addTestDevice(AdRequest.TEST_EMULATOR);
		}
		String id;
		// showFrame picks the other ad unit id and also sets a dark background below.
		if (showFrame) {
			id = "YOUR_MEDIATION_AD_UNIT_ID";
		} else {
			id = "YOUR_AD_UNIT_ID";
		}
		
		final AdView aview = new AdView(app , AdSize.BANNER, id);
		if (showFrame) {
			// ARGB value giving black with an alpha of 0xAA, so the banner background is partly
			// transparent.
			aview.setBackgroundColor(0xAA000000);
		}
		aview.loadAd(ar);
		return aview;
	}
}

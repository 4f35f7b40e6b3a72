/*
 * Stand-in for com.google.ads.AdRequest of the old Google AdMob SDK (an ad service). Nothing is
 * ever requested.
 */
package com.google.ads;

public class AdRequest {

	public static final String TEST_EMULATOR = "TEST_EMULATOR";

	public AdRequest() {
	}

	/**
	 * The device id is ignored; the request stays empty.
	 */
	public AdRequest addTestDevice(String testDevice) {
		return this;
	}
}

/*
 * Stand-in for com.google.ads.AdSize of the old Google AdMob SDK (an ad service). Only the
 * BANNER constant is used.
 */
package com.google.ads;

public class AdSize {

	/**
	 * Carries no width or height.
	 */
	public static final AdSize BANNER = new AdSize();

	private AdSize() {
	}
}

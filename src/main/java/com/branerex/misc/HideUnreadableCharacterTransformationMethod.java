/*
 * Hides the listed characters when text is displayed by swapping each one for its counterpart,
 * while the stored text stays unchanged.
 */
package com.branerex.misc;

import android.text.method.ReplacementTransformationMethod;

public class HideUnreadableCharacterTransformationMethod extends ReplacementTransformationMethod{

	// carriage return, form feed and object replacement character
	private static char[] ORIGINAL = new char[] {13,12,0xfffc };
	/**
	 * Matched to ORIGINAL by index, so both arrays must stay the same length.
	 */
	private static char[] REPLACEMENT = new char[] {0,0xfeff,0xfeff };

	@Override
	protected char[] getOriginal() {
		return ORIGINAL;
	}

	@Override
	protected char[] getReplacement() {
		return REPLACEMENT;
	}

}

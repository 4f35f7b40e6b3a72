/*
 * Formats a double through a DecimalFormat built anew on each call, so with pattern "###,###,###"
 * the value 1427461 becomes "1,427,461" under a locale that groups with commas.
 */
package com.velmelia.common.utils;

import java.text.DecimalFormat;

public class NumberUtils {
	public static String format(String pattern, double value) {
		DecimalFormat myFormatter = new DecimalFormat(pattern);
		String output = myFormatter.format(value);
		return output;
	}
}

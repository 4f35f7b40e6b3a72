package com.branerex.selection;

import android.text.style.BackgroundColorSpan;

/**
 * A distinct type lets selection spans be told apart from other background spans.
 */
public class SelectionSpan extends BackgroundColorSpan {
	
	/**
	 * Background span used to mark the selected text.
	 */
	public SelectionSpan() {
		// Opaque green (alpha 0xFF).
		super(0xFF77BE55);
	}
}

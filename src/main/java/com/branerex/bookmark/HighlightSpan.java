/*
 * Lets span lookups recover the bookmark that a marked range came from.
 */
package com.branerex.bookmark;

/**
 * A span that marks the text of a highlight bookmark.
 */
public interface HighlightSpan {
	ManualBookmark getManualBookmark();
}

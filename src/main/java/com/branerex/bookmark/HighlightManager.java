/*
 * Keeps the open book's bookmark rows in memory and turns them into spans on the BookView text.
 * The list is loaded in the constructor and reloaded after every update or delete, and each of
 * those calls highlight(). highlight() strips the old HighlightSpans, then lays fresh ones for the
 * shown page. findHighlightSpan only sees spans already laid, so it finds nothing until
 * highlight() has run for the current page.
 */
package com.branerex.bookmark;

import android.text.Editable;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.StrikethroughSpan;
import android.text.style.UnderlineSpan;

import com.velmelia.android.Trace;
import com.branerex.selection.SelectionRegion;
import com.branerex.view.BookView;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Draws the open book's highlights on the shown page. There is one instance at a time: each
 * reader makes its own in onCreate, and the others reach it through instance().
 * 
 * A highlight lies at the ManualBookmark's index (the start of the page it was made on) plus
 * selectStart and selectEnd. For cached books (EPUB, MOBI, UMD) these are characters within the
 * split file given by fileNumber; for TXT they are bytes of the file in the book's charset.
 */
public class HighlightManager {
	private static final String TAG = HighlightManager.class.getName();

	/**
	 * Shared instance; newInstance overwrites it, so instance() returns null until a reader has
	 * created one.
	 */
	private static HighlightManager highlightManager;

	private BookMarkDetails bookMarkDetails;
	private BookView bookView;
	/**
	 * Every bookmark row of this file path, plain bookmarks included; highlight() skips those.
	 */
	private List<ManualBookmark> manualBookmarkList = new ArrayList<ManualBookmark>();

	private HighlightManager(BookMarkDetails bookMarkDetails, BookView bookView) {
		this.bookMarkDetails = bookMarkDetails;
		this.bookView = bookView;
		retrieveManualBookmarkList();
	}

	/**
	 * Replaces the current instance.
	 */
	public static HighlightManager newInstance(BookMarkDetails bookMarkDetails, BookView bookView) {
		highlightManager = new HighlightManager(bookMarkDetails, bookView);
		return highlightManager;
	}

	public static HighlightManager instance() {
		return highlightManager;
	}

	public void retrieveManualBookmarkList() {
		// A fresh database is opened and closed for each read.
		ManualBookmarkDatabase manualBookmarkDatabase = new ManualBookmarkDatabase();
		manualBookmarkList = manualBookmarkDatabase.selectAllBookmarkByFilePath(bookMarkDetails.getFilePath());
		manualBookmarkDatabase.close();
	}

	/**
	 * Marks every highlight that falls on the shown page, after clearing the old marks. Plain
	 * bookmarks and highlights of style None draw nothing.
	 */
	public void highlight() {
		removeHighlight();
		Editable text = bookView.getText();
		int[] byteOffsets = null;
		for (ManualBookmark manualBookmark : manualBookmarkList) {
			if (ManualBookmark.HighlightStyle.None.equals(manualBookmark.getHighlightStyle())
					|| manualBookmark.getSelectEnd() <= manualBookmark.getSelectStart()) {
				continue;
			}
			// Start and end relative to the shown page, in the unit the book's offsets use.
			long start = manualBookmark.getIndex() + manualBookmark.getSelectStart() - bookMarkDetails.getIndex();
			long end = manualBookmark.getIndex() + manualBookmark.getSelectEnd() - bookMarkDetails.getIndex();
			// With page index 1000, bookmark index 900, selectStart 120 and selectEnd 150, start
			// is 20 and end is 50. A negative start means the highlight began on an earlier page.
			if (bookMarkDetails.isCachedFile()) {
				if (manualBookmark.getFileNumber() != bookMarkDetails.getFileNumber()) {
					continue;
				}
			} else {
				// The byte table is built at most once per call, and only for TXT, since every
				// highlight is measured against the same page text.
				if (byteOffsets == null) {
					byteOffsets = countByteOffsets(text);
				}
				start = toCharOffset(byteOffsets, start);
				end = toCharOffset(byteOffsets, end);
			}
			// Clipping keeps only the part of a highlight that lies on this page; one wholly off
			// the page ends empty and is skipped.
			start = Math.max(start, 0);
			end = Math.min(end, text.length());
			if (end <= start) {
				continue;
			}
			// EXCLUSIVE_EXCLUSIVE keeps the span from growing over text inserted at either edge.
			text.setSpan(createSpan(manualBookmark), (int) start, (int) end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	public void removeHighlight() {
		Editable text = bookView.getText();
		// Only HighlightSpan instances are removed; other spans on the text stay. highlight()
		// relies on this, or repeated calls would stack spans on the same text.
		for (HighlightSpan span : text.getSpans(0, text.length(), HighlightSpan.class)) {
			text.removeSpan(span);
		}
	}

	/**
	 * True when a highlight overlaps the region; its ManualBookmark is then handed to the region.
	 */
	public boolean findHighlightSpan(SelectionRegion selectionRegion) {
		Editable text = bookView.getText();
		for (HighlightSpan span : text.getSpans(selectionRegion.getStart(), selectionRegion.getEnd(), HighlightSpan.class)) {
			// getSpans also returns spans that only touch the region's ends; the strict test drops
			// them, so a span 20 to 30 does not match a region 10 to 20. The first overlapping
			// span wins.
			if (text.getSpanStart(span) < selectionRegion.getEnd() && text.getSpanEnd(span) > selectionRegion.getStart()) {
				selectionRegion.setManualBookmark(span.getManualBookmark());
				return true;
			}
		}
		return false;
	}

	public void updateHighlight(ManualBookmark manualBookmark) {
		ManualBookmarkDatabase manualBookmarkDatabase = new ManualBookmarkDatabase();
		manualBookmarkDatabase.updateBookmark(manualBookmark);
		manualBookmarkDatabase.close();
		// The list is reloaded before redrawing, so the page shows what the database now holds.
		retrieveManualBookmarkList();
		highlight();
	}

	public void deleteHighlight(ManualBookmark manualBookmark) {
		ManualBookmarkDatabase manualBookmarkDatabase = new ManualBookmarkDatabase();
		manualBookmarkDatabase.deleteBookmark(manualBookmark);
		manualBookmarkDatabase.close();
		retrieveManualBookmarkList();
		highlight();
	}

	private static Object createSpan(ManualBookmark manualBookmark) {
		switch (manualBookmark.getHighlightStyle()) {
		case Underline:
			return new HighlightUnderlineSpan(manualBookmark);
		case Skthrough:
			return new HighlightStrikethroughSpan(manualBookmark);
		// Background styles use the bookmark's own colour, not the style's default. None never
		// reaches here because highlight() skips it.
		default:
			return new HighlightBackgroundColorSpan(manualBookmark.getHighlightColour(), manualBookmark);
		}
	}

	/**
	 * Entry i is the byte length, in the book's charset, of the page's first i characters.
	 */
	private int[] countByteOffsets(CharSequence text) {
		// One entry more than the text length, so the last entry is the byte length of the whole
		// page. In UTF-8, "a" followed by a surrogate pair gives 0, 1, 1, 5.
		int[] byteOffsets = new int[text.length() + 1];
		try {
			for (int i = 0; i < text.length(); i++) {
				// A surrogate pair is measured whole, on its second half.
				if (Character.isHighSurrogate(text.charAt(i)) && i + 1 < text.length()) {
					// The high half adds no bytes yet; encoding it alone would count replacement
					// bytes instead of the pair.
					byteOffsets[i + 1] = byteOffsets[i];
				} else {
					// At a low half, measuring restarts from the pair's first half so both halves
					// are encoded together.
					int from = (i > 0 && Character.isHighSurrogate(text.charAt(i - 1))) ? i - 1 : i;
					byteOffsets[i + 1] = byteOffsets[from]
							+ text.subSequence(from, i + 1).toString().getBytes(bookMarkDetails.getCharset()).length;
				}
			}
		} catch (UnsupportedEncodingException e) {
			Trace.e(TAG, e.getMessage());
		}
		return byteOffsets;
	}

	/**
	 * The first character whose start is at or past the byte offset; the text length past the end.
	 */
	private static long toCharOffset(int[] byteOffsets, long byteOffset) {
		// Linear scan; a negative byte offset returns 0. For "aé" in UTF-8 the table is 0, 1, 3,
		// so byte 2, inside é, gives character 2.
		for (int i = 0; i < byteOffsets.length; i++) {
			if (byteOffsets[i] >= byteOffset) {
				return i;
			}
		}
		return byteOffsets.length - 1;
	}

	/**
	 * Underlines the highlight in its colour.
	 */
	public static class HighlightUnderlineSpan extends UnderlineSpan implements HighlightSpan {
		private ManualBookmark manualBookmark;

		public HighlightUnderlineSpan(ManualBookmark manualBookmark) {
			this.manualBookmark = manualBookmark;
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			// super turns on the underline first; setColor then paints both the text and the line
			// in the highlight colour.
			super.updateDrawState(ds);
			ds.setColor(manualBookmark.getHighlightColour());
		}

		@Override
		public ManualBookmark getManualBookmark() {
			return manualBookmark;
		}
	}

	/**
	 * Strikes the highlight through in its colour.
	 */
	public static class HighlightStrikethroughSpan extends StrikethroughSpan implements HighlightSpan {
		private ManualBookmark manualBookmark;

		public HighlightStrikethroughSpan(ManualBookmark manualBookmark) {
			this.manualBookmark = manualBookmark;
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			super.updateDrawState(ds);
			ds.setColor(manualBookmark.getHighlightColour());
		}

		@Override
		public ManualBookmark getManualBookmark() {
			return manualBookmark;
		}
	}
}

/*
 * Turns one split HTML file of a MOBI book into pages: it checks the file number, loads the raw
 * text with the book's charset, cuts the last file after its final closing html tag, cleans and
 * converts the markup, and passes the result to the inherited pageSplittedHtml.
 */
package com.branerex.mobi;

import android.app.Activity;

import com.velmelia.android.Trace;
import com.branerex.book.BookManager;
import com.branerex.utils.HtmlUtils;
import com.branerex.view.BookView;

public class MobiManager extends BookManager<MobiFile> {
	private final static String TAG = MobiManager.class.getName();

	public MobiManager(MobiFile mobiFile, BookView view, BookView dummyView,
			Activity activity) {
		super(mobiFile, view, dummyView, activity);
	}

	@Override
	public int pageSplittedFile(int fileNumber) {
		// Valid numbers run from 0 to splitFileCount - 1; the upper bound is checked only when
		// bookInfo is present.
		if (fileNumber < 0
				|| (getBookFile().bookInfo != null && fileNumber >= getBookFile().bookInfo
						.getSplitFileCount())) {
			throw new RuntimeException("file number:" + fileNumber
					+ " out of range [0-"
					+ (getBookFile().bookInfo.getSplitFileCount() - 1) + "]");
		}
		Trace.i(TAG, "+++ start paging split file:" + fileNumber);
		String html = getBookFile().loadSplittedFile(fileNumber,
				getBookFile().bookInfo.getMobiEncodingType().getCharset());
		if (fileNumber == getBookFile().bookInfo.getSplitFileCount() - 1) {
			// drop trailing data after the closing html tag
			int htmlEnd = html.lastIndexOf("</html>");
			if (htmlEnd >= 0) {
				// Adding 7, the length of "</html>", keeps the tag itself; a tag found at index
				// 100 keeps characters 0 to 106.
				html = html.substring(0, htmlEnd + 7);
			}
		}
		html = HtmlUtils.cleanHtml(html);
		// If a conversion throws, the error is logged and the html from the step before is kept,
		// so paging still goes ahead.
		try {
			html = HtmlUtils.convertUnsupportedTag(html);
		} catch (Exception e) {
			Trace.e(TAG, "convertUnsupportedTag error", e);
		}

		try {
			html = HtmlUtils.convertMobiTag(html);
		} catch (Exception e) {
			Trace.e(TAG, "convertMobiTag error", e);
		}

		return pageSplittedHtml(fileNumber, html);
	}
}

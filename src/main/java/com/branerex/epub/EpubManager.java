/*
 * Pages one split file of an EPUB book. It validates the index, loads the file as UTF-8 text,
 * cleans the HTML and rewrites tags the HTML engine does not support, then passes the result to
 * the inherited pageSplittedHtml.
 */
package com.branerex.epub;

import android.app.Activity;

import com.velmelia.android.Trace;
import com.branerex.book.BookManager;
import com.branerex.utils.HtmlUtils;
import com.branerex.view.BookView;

public class EpubManager extends BookManager<EpubFile> {

	public EpubManager(EpubFile bookFile, BookView readerView,
			BookView navView, Activity parentActivity) {
		super(bookFile, readerView, navView, parentActivity);
	}

	@Override
	public int pageSplittedFile(int splitFileNumber) {
		// Negative indexes are always rejected. The upper bound is checked only when bookInfo is
		// present, so with no book info any non-negative index reaches the loader.
		if (splitFileNumber < 0 || (getBookFile().bookInfo != null && splitFileNumber >= getBookFile().bookInfo.getSplitFileCount()))
			throw new RuntimeException("file number:" + splitFileNumber
					+ " out of range [0-" + (getBookFile().bookInfo.getSplitFileCount() - 1) + "]");
		Trace.i("EpubManager", "+++ start paging split file:" + splitFileNumber);
		String fileContent = getBookFile().loadSplittedFile(splitFileNumber,
				"UTF-8");
		fileContent = HtmlUtils.cleanHtml(fileContent);
		// change tags not supported by html engine
		try {
			fileContent = HtmlUtils.convertUnsupportedTag(fileContent);
		}
		catch (Exception e) {
			Trace.e("EpubManager", "convertUnsupportedTag error", e);
		}
		return pageSplittedHtml(splitFileNumber, fileContent);
	}
}

/*
 * Pages a UMD book one split file at a time. It checks the file number against the book's split
 * count, then loads that split file as HTML in the book's charset and cleans it. It then hands the
 * result to the paging shared through BookManager.
 */
package com.branerex.umd;

import android.app.Activity;

import com.velmelia.android.Trace;
import com.branerex.book.BookManager;
import com.branerex.utils.HtmlUtils;
import com.branerex.view.BookView;

public class UmdManager extends BookManager<UmdFile> {
	private final static String TAG = UmdManager.class.getName();

	public UmdManager(UmdFile umdFile, BookView view, BookView dummyView,
			Activity activity) {
		super(umdFile, view, dummyView, activity);
	}

	@Override
	public int pageSplittedFile(int fileNumber) {
		// When bookInfo is null, only a negative number is rejected, because there is no count to
		// bound it. With 3 split files, 3 is rejected and the message reads "out of range [0-2]".
		if (fileNumber < 0
				|| (getBookFile().bookInfo != null && fileNumber >= getBookFile().bookInfo
						.getSplitFileCount())) {
			throw new RuntimeException("file number:" + fileNumber
					+ " out of range [0-"
					+ (getBookFile().bookInfo.getSplitFileCount() - 1) + "]");
		}
		Trace.i(TAG, "+++ start paging split file:" + fileNumber);
		// The split files are read in the charset they were written in.
		String html = getBookFile().loadSplittedFile(fileNumber,
				getBookFile().charset);
		html = HtmlUtils.cleanHtml(html);
		// The result of pageSplittedHtml for this file number is returned as is.
		return pageSplittedHtml(fileNumber, html);
	}
}

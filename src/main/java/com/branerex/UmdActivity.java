/*
 * Opens UMD books through a UmdManager that splits the book into files and caches its pages. Each
 * layout pass with no manager yet, or with changed preferences, starts a load unless the loading
 * dialog is already showing. If split files already exist, LoadBookmarkTask restores the saved
 * position directly. Otherwise LoadUmdFileTask parses and splits the book first, then shows the
 * first page or hands off to LoadBookmarkTask. A failed load deletes the book's data directory,
 * reports the error through ErrorManager and clears bookMarkDetails.
 */
package com.branerex;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.velmelia.android.Trace;
import com.velmelia.common.io.IOUtils;
import com.branerex.book.BookFile;
import com.branerex.bookmark.BookMarkDetails;
import com.branerex.bookmark.HighlightManager;
import com.branerex.epub.EpubManager;
import com.branerex.listener.OnLayoutChangedListener;
import com.branerex.manager.ErrorManager;
import com.branerex.selection.SelectionRegion;
import com.branerex.umd.UmdFile;
import com.branerex.umd.UmdManager;

public class UmdActivity extends CachedBookActivity<UmdManager> {

	private static final String TAG = UmdActivity.class.getName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A fresh task is kept ready in the field. An AsyncTask can run only once, so
		// onPostExecute replaces it.
		loadBookmarkTask = new LoadBookmarkTask();

		bookView.setOnLayoutChangedListener(new OnLayoutChangedListener() {
			@Override
			public void onLayoutChanged(int width, int height, boolean perferencesChanged) {
				// Repeated layout passes while a load is showing its dialog would otherwise start
				// duplicate tasks.
				if (!loadingDialog.isShowing()) {
					if (bookManager == null || perferencesChanged) {
						// Existing split files mean the book was already parsed, so only the
						// position needs restoring.
						if (BookFile.splittedFileExist(bookMarkDetails.getFilePath())) {
							new LoadBookmarkTask().execute(bookMarkDetails);
						} else {
							new LoadUmdFileTask().execute(bookMarkDetails.getFilePath());
						}
					}
				}
			}
		});
	}

	public class LoadUmdFileTask extends AsyncTask<String, Integer, Boolean> {
		UmdFile umdFile;
		Throwable throwable;
		long startTime = System.currentTimeMillis();

		@Override
		protected void onPreExecute() {
			Trace.i(TAG, "starting... LoadUmdFileTask:");
			showLoadingDialog(loadingDialog.getContext().getString(R.string.loading) + " ... ...");
			loading = true;
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// The steps run in order: parse the header info, create the data directory, split
				// the records, then store and reload the properties. Any throw stops the rest.
				umdFile = new UmdFile(params[0]);
				umdFile.populateUmdInfo();
				umdFile.getFileDataDirectory().mkdirs();
				umdFile.splitRecords(null);
				umdFile.storeProperties();
				umdFile.loadProperties();
			} catch (Throwable t) {
				Trace.e(TAG, "Error on opening file: " + params[0], t);
				throwable = t;
				try {
					// If the constructor threw, umdFile is null, and the resulting exception is
					// caught by the inner catch.
					IOUtils.deleteDiretory(umdFile.getFileDataDirectory());
				} catch (Exception ex) {
					Trace.e(TAG, "Failed to deleteDiretory");
				}
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			loading = false;
			if (!success) {
				ErrorManager.handleError(UmdActivity.this, bookMarkDetails.getFilePath(), throwable);
				bookMarkDetails = null;
			} else if ((bookMarkDetails.getIndex() <= 0L) && (bookMarkDetails.getFileNumber() <= 0)) {
				bookManager = new UmdManager(umdFile, bookView, dummyBookView, null);
				int pagesNumber = bookManager.pageSplittedFile(0);
				// With fewer than 10 pages in the split file, the following pages are cached at
				// once.
				if (pagesNumber < 10) {
					bookManager.cachePages(true);
				}
				loadingDialog.dismiss();
				bookView.setText(bookManager.nextPage(false));
				Trace.i("LoadUmdFileTask", "======== Completed. " + (System.currentTimeMillis() - startTime) + " ms ============");
				updatePercentage();
				setTitle(umdFile.bookInfo.getTitle());
			} else {
				// restore position
				new LoadBookmarkTask().execute(bookMarkDetails);
			}
		}
	};

	public class LoadBookmarkTask extends AsyncTask<Object, Integer, Boolean> {
		long startTime;
		Throwable throwable;
		UmdFile umdFile;
		SelectionRegion selectionRegion;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			startTime = System.currentTimeMillis();
			loading = true;
			if (!loadingDialog.isShowing()) {
				showLoadingDialog();
			}
		}

		@Override
		protected Boolean doInBackground(Object... params) {
			// params[0] is the bookmark. params[1], an optional SelectionRegion, stays null when
			// only one argument is passed.
			BookMarkDetails book = (BookMarkDetails) params[0];
			try {
				selectionRegion = (SelectionRegion) params[1];
			} catch (ArrayIndexOutOfBoundsException e) {
				Trace.d(TAG, "selectionRegion not set");
			}
			try {
				umdFile = new UmdFile(book.getFilePath());
				umdFile.charset = book.getCharset();
				umdFile.loadProperties();
				bookManager = new UmdManager(umdFile, bookView, dummyBookView, null);
				bookManager.currentSplittedFileNumber = book.getFileNumber();
				int pagesInLoadedSplittedFile = bookManager.pageSplittedFile(book.getFileNumber());
				// A page count of -1 means only a byte index was saved. Otherwise the saved page
				// number and count go through EpubManager.calculatePageNumber, whose 1-based
				// result is made 0-based.
				if (book.getPageCount() != -1) {
					bookManager.currentPageNumber = EpubManager.calculatePageNumber(pagesInLoadedSplittedFile, book.getPageCount(), book.getPageNumber())
							- 1;
					Trace.i(TAG, "LoadBookmarkTask with PageNumber: " + bookManager.currentPageNumber + ", calculated Index: "
							+ book.getIndex());
				} else {
					bookManager.currentPageNumber = bookManager.calculatePageNumberByIndex((int) book.getIndex());
					Trace.i(TAG, "LoadBookmarkTask By Index");
				}
				// The index is recalculated from the page just chosen, passing the page number as
				// 1-based.
				bookMarkDetails.setIndex(bookManager.calculateIndex(bookManager.currentPageNumber + 1), true);
				// Caches forward when the split file is short or the page is within 5 of the end
				// of its cache. For example, page 37 with 40 cached pages is over 35.
				if (pagesInLoadedSplittedFile < 10
						|| bookManager.currentPageNumber > bookManager.cache.get(bookManager.currentSplittedFileNumber).size() - 5) {
					// cache following pages when near the end of the cached ones
					bookManager.cachePages(true);
				}
				// Publishing here lets the page appear on the UI thread while the backward caching
				// below continues in the background.
				publishProgress(book.getFileNumber());
				if (bookManager.currentPageNumber < 6) {
					// cache preceding pages as well
					bookManager.cachePages(false);
				}
			} catch (Throwable t) {
				Trace.e(TAG, "Error on loading bookmark: " + book.getFilePath(), t);
				throwable = t;
				// Deletes the data directory so the next open splits the file again. umdFile is
				// null when its constructor threw.
				if (umdFile != null) {
					IOUtils.deleteDiretory(umdFile.getFileDataDirectory());
				}
				return false;
			}
			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			Trace.i("LoadBookMarkTask", "======== onProgressUpdate Completed. " + (System.currentTimeMillis() - startTime) + " ms ============ ");
			try {
				// A dismiss that throws IllegalArgumentException is reported as a toast instead of
				// ending the activity.
				loadingDialog.dismiss();
			} catch (java.lang.IllegalArgumentException e) {
				Toast.makeText(UmdActivity.this, "loadingDialog.cancel() - IllegalArgumentException", Toast.LENGTH_SHORT).show();
			}
			bookView.setText(bookManager.nextPage(false));
			HighlightManager.instance().highlight();
			afterLoadBookMarkTask(selectionRegion);
		}

		@Override
		protected void onPostExecute(Boolean success) {
			Trace.i("LoadBookMarkTask", "======== Completed. " + (System.currentTimeMillis() - startTime) + " ms ============ " + success);
			// A new task replaces this one, which cannot be executed again.
			loadBookmarkTask = new LoadBookmarkTask();
			if (!success) {
				ErrorManager.handleError(UmdActivity.this, bookMarkDetails.getFilePath(), throwable);
				bookMarkDetails = null;
			}
		};
	}
}

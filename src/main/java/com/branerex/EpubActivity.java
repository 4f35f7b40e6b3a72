/*
 * Opens EPUB books and positions the reader on a bookmark. If split record files already exist on
 * disk, LoadBookmarkTask rebuilds an EpubManager from them and jumps to the saved page. Otherwise
 * LoadEpubFileTask splits the EPUB first and then either chains into LoadBookmarkTask or shows
 * page one itself. Internal links are decoded, turned into a split file number and text index by
 * updateBookmarkByUrl on a background task, and then shown through a fresh LoadBookmarkTask. All
 * tasks share bookManager, bookMarkDetails, the loading flag and loadingDialog from the base
 * activity.
 */
package com.branerex;

import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.Toast;

import com.velmelia.android.Trace;
import com.velmelia.common.io.FileUtils;
import com.velmelia.common.io.IOUtils;
import com.velmelia.common.utils.StreamUtils;
import com.branerex.book.BookFile;
import com.branerex.bookmark.BookMarkDetails;
import com.branerex.bookmark.HighlightManager;
import com.branerex.epub.EpubFile;
import com.branerex.epub.EpubInfo;
import com.branerex.epub.EpubManager;
import com.branerex.listener.OnLayoutChangedListener;
import com.branerex.manager.ErrorManager;
import com.branerex.selection.SelectionRegion;
import com.branerex.utils.GraphUtils;
import com.branerex.utils.HtmlUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EpubActivity extends CachedBookActivity<EpubManager> {

	
	/**
	 * The link task in flight, kept so a newer link click can cancel it.
	 */
	private LoadEpubInternalLinkTask loadInternalLinkTask;
	
	@Override 
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// An AsyncTask instance runs only once, so each finished or cancelled bookmark task is
		// swapped for a new instance.
		loadBookmarkTask = new LoadBookmarkTask();
		
		bookView.setOnLayoutChangedListener(new OnLayoutChangedListener() {
			public void onLayoutChanged(int currentViewWidth,
					int currentViewHeight, boolean forceChanged) {
				// Layout passes during a load are ignored, so repeated callbacks cannot start a
				// second load while the dialog is up.
				if (!loadingDialog.isShowing()) {
					if (bookManager == null || forceChanged) {
						// Existing split files are reused; otherwise the EPUB is split first, and
						// that task may chain into LoadBookmarkTask.
						if (BookFile.splittedFileExist(bookMarkDetails.getFilePath())) {
							new LoadBookmarkTask().execute(bookMarkDetails);
						} else {
							new LoadEpubFileTask().execute(bookMarkDetails.getFilePath());
						}
					}
				}
			}
		}
		);  
		
	}
	
	
	/**
	 * params[0] must be a BookMarkDetails; params[1] is an optional SelectionRegion handed to
	 * afterLoadBookMarkTask once the page is shown.
	 */
	public class LoadBookmarkTask extends AsyncTask<Object, Integer, Boolean> {

		EpubFile epubFile;
		SelectionRegion selectionRegion;
		Throwable throwable;	
		long startTime;
		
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

			boolean showLoading;
			
			BookMarkDetails bookMarkDetails = (BookMarkDetails) params[0];
			try {
				// When only one argument is passed, selectionRegion stays null and the gap is only
				// logged.
				selectionRegion = (SelectionRegion) params[1];
			} catch (ArrayIndexOutOfBoundsException e) {
				Trace.d("EpubActivity", "selectionRegion not set");
			}

			try {
				
				epubFile = new EpubFile(bookMarkDetails.getFilePath());

				epubFile.loadProperties();
				
				bookManager = new EpubManager(epubFile, bookView,
						dummyBookView, null);
				
				// This must be set before paging, because the showLoading test reads
				// cache.get(currentSplittedFileNumber).
				bookManager.currentSplittedFileNumber = bookMarkDetails.getFileNumber();
				
				int pageCount = bookManager.pageSplittedFile(bookMarkDetails.getFileNumber());
				
				// A stored page count of -1 means there is no saved pagination to scale from, so
				// the page is found from the character index instead.
				if (bookMarkDetails.getPageCount() != -1) {
					bookManager.currentPageNumber = 
							EpubManager.calculatePageNumber(pageCount,
									bookMarkDetails.getPageCount(),
									bookMarkDetails.getPageNumber()) - 1;
					
					Trace.i("EpubActivity", "LoadBookmarkTask with PageNumber: " + 
							bookManager.currentPageNumber + 
							", calculated Index: " + bookMarkDetails.getIndex());
					
				} else {
					bookManager.currentPageNumber = bookManager
							.calculatePageNumberByIndex(
									(int) bookMarkDetails.getIndex());
					Trace.i("EpubActivity", "LoadBookmarkTask By Index");
				}
				// The index is written back from the page actually chosen, so later saves match
				// the start of the displayed page.
				EpubActivity.this.bookMarkDetails.setIndex(
						bookManager.calculateIndex(bookManager.currentPageNumber + 1),
						true);
				
				// Example: with 20 pages, a cache of 12 entries and page 8, 8 > 12 - 5 holds, so
				// pages are cached before display. Files under 10 pages are always cached first.
				showLoading = (pageCount >= 10
						&& (bookManager.currentPageNumber > bookManager.cache
								.get(bookManager.currentSplittedFileNumber).size() - 5));

				if (pageCount < 10 || showLoading) {
					bookManager.cachePages(true);
				}
				
				
				// The page is shown on the main thread through onProgressUpdate while this thread
				// keeps working.
				this.publishProgress(bookMarkDetails.getFileNumber());

				// This caching runs after the page is published, so it does not delay the first
				// page for positions near the start.
				if (bookManager.currentPageNumber < 6) {
					bookManager.cachePages(false);
				}
					
				
			} catch (Throwable t) {
				Trace.e("EpubActivity", "Error on loading bookmark: "
						+ bookMarkDetails.getFilePath(), t);
				// On failure the file's data directory is deleted, so the partial split output is
				// not left on disk.
				throwable = t;
				if (epubFile != null) {
					IOUtils.deleteDiretory(epubFile.getFileDataDirectory());
				}
				return false;
			}

			return true;

		}

		@Override
		protected void onProgressUpdate(Integer... integers) {

			Trace.i("LoadBookMarkTask", "======== onProgressUpdate Completed. "
					+ (System.currentTimeMillis() - startTime)
					+ " ms ============ ");

			try {
				loadingDialog.dismiss();
			} catch (IllegalArgumentException e) {
				Toast.makeText(EpubActivity.this,
						"loadingDialog.cancel() - IllegalArgumentException",
						Toast.LENGTH_SHORT).show();
			}
			// nextPage(false) produces the page at currentPageNumber, and the highlights are
			// reapplied on top of it.
			bookView.setText(bookManager.nextPage(false));
				
			HighlightManager.instance().highlight();
			
			afterLoadBookMarkTask(selectionRegion);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			Trace.i("LoadBookMarkTask",
					"======== Completed. "
							+ (System.currentTimeMillis() - startTime)
							+ " ms ============ " + result);
			// The task is replaced on success and on failure, so the next link or layout change
			// has a runnable instance.
			loadBookmarkTask = new LoadBookmarkTask();
			
			if (!result) {
				ErrorManager.handleError(EpubActivity.this, bookMarkDetails
						.getFilePath(), throwable);
				bookMarkDetails = null;
			}

		}
	}

	
	/**
	 * params[0] is the EPUB path; the book is split into per-record files under its data
	 * directory, with progress reported as it goes.
	 */
	public class LoadEpubFileTask extends AsyncTask<String, Integer, Boolean> {

		EpubFile epubFile;
		Throwable throwable;
		/**
		 * Timing starts when the task is constructed, not when it executes.
		 */
		long startTime = System.currentTimeMillis();
		
		@Override 
		protected void onPreExecute() {
			Trace.i("EpubActivity", "starting... LoadEpubFileTask:");
			showLoadingDialog(loadingDialog.getContext().getString(R.string.loading) + " ... ... " + "      ");
			loading = true;
			super.onPreExecute();
		}
		
		@Override
		protected Boolean doInBackground(String... params) {

			try {
				
				epubFile = new EpubFile(params[0]);
				
				epubFile.getFileDataDirectory().mkdirs();			
				
				epubFile.populateOPF(params[0]);
				
				epubFile.splitRecords(new BookFile.OnFileSplittedListener() {
					public boolean onFileSplitted(int progress, int total) {
						
						publishProgress(progress, total);
						
						return true;
					}
				});
				
				// Properties are stored and then read back, so the in-memory state comes from the
				// same files LoadBookmarkTask uses.
				epubFile.storeProperties();
				epubFile.loadProperties();

			} catch (Throwable t) {
				Trace.e("EpubActivity", "Error on opening file: " +	params[0], t);
				throwable = t;
				try {
					// If the EpubFile constructor threw, epubFile is still null here and the
					// resulting exception is caught and only logged.
					IOUtils.deleteDiretory(epubFile.getFileDataDirectory());
				} catch (Exception e) {
					Trace.e("EpubActivity", "Failed to deleteDiretory");
				}
				return false;
			}

			return true;

		}
		
		@Override
		protected void onProgressUpdate(Integer... integers) {

			// Counts appear only for large books: 250 of 1200 shows "250/1200", while a total
			// under 1000 keeps the plain loading text.
			if (integers[1] >= 1000)
				loadingDialog.setMessage(loadingDialog.getContext().getString(R.string.loading) +
						" ... ... " + "   " +
						integers[0] + "/" + integers[1]);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			loading = false;

			if (!result) {
				ErrorManager.handleError(EpubActivity.this, bookMarkDetails
						.getFilePath(), throwable);
				bookMarkDetails = null;
			} else {

				// A non-zero index or file number means a saved position, so the manager is
				// rebuilt from the split files. Otherwise page one of file 0 is shown directly.
				if (bookMarkDetails.getIndex() > 0 || bookMarkDetails.getFileNumber() > 0) {
					new LoadBookmarkTask()
							.execute(bookMarkDetails);
				} else { 
					bookManager = new EpubManager(epubFile, bookView,
							dummyBookView, null);

					
					// As in LoadBookmarkTask, a file under 10 pages is cached in full before it is
					// displayed.
					if (bookManager.pageSplittedFile(0) < 10) {
						bookManager.cachePages(true);
					}
					loadingDialog.dismiss();
					bookView.setText(bookManager.nextPage(false));
					
					Trace.i("LoadEpubFileTask", "======== Completed. "
							+ (System.currentTimeMillis() - startTime)
							+ " ms ============");
					updatePercentage();
					setTitle(epubFile.bookInfo.getTitle());
				}
			}
		}
	}
	
	/**
	 * Resolves the link off the main thread, because resolving an anchor may read many split files
	 * from disk.
	 */
	public class LoadEpubInternalLinkTask extends AsyncTask<String, Void, Boolean> {

		String url = null;
		
		long startTime = System.currentTimeMillis();
		 
		@Override 
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			url = params[0];
			return updateBookmarkByUrl(url);
		}

		@Override
		protected void onPostExecute(Boolean done) {
			// The bookmark task was cancelled for this link, so a fresh one replaces it either way.
			loadBookmarkTask = new LoadBookmarkTask();
			// True means bookMarkDetails now holds the target file number and index.
			if (done) {
				loadBookmarkTask.execute(bookMarkDetails);
			} else {
				// The dialog was opened by onInternalLinkSelected and must be closed on this path
				// too.
				loadingDialog.dismiss();
				Toast.makeText( EpubActivity.this, "\"" + url  + "\" not found.",
						Toast.LENGTH_SHORT).show();
			}
			Trace.i("LoadEpubInternalLinkTask",
					"======== Completed. " + (System.currentTimeMillis() - startTime)
							+ " ms.");
		}
		
	}
	
	
	@Override
	protected synchronized void onInternalLinkSelected(String link) {
		super.onInternalLinkSelected(link);
		
		if (link == null || link.length() == 0) return; 
		
		try {
			// Percent escapes are decoded so the path can match the href map; if decoding fails,
			// the raw link is used.
			link = URLDecoder.decode(link, "UTF-8");
		} catch (Exception e) {
			Trace.e("EpubActivity",
					"Failed to decode URL: " + link);
		}
		
		EpubInfo epubInfo = bookManager.getBookFile().bookInfo;
			
		// With an empty href map nothing can resolve, so this returns before any dialog is shown.
		if (epubInfo.getFileNumberToHrefMapper().size() == 0 ) return;

		showLoadingDialog();
		
		// Both older tasks are cancelled so only the newest link drives navigation; AsyncTask
		// skips onPostExecute for cancelled tasks.
		if (loadInternalLinkTask != null) {
			loadInternalLinkTask.cancel(true);
		}
		
		loadBookmarkTask.cancel(true);
		loadInternalLinkTask = new LoadEpubInternalLinkTask();
		loadInternalLinkTask.execute(link);
			
	}
	
	/**
	 * Sets bookMarkDetails to the file number and text index the url points at. Returns false when
	 * neither the href nor the anchor can be found.
	 */
	private boolean updateBookmarkByUrl(String url) {
	
		// Matches any tag carrying the anchor as a quoted attribute value
		final String endRecordAnchorStart = "<[^>]*\"";
		final String endRecordAnchorEnd = "\"(.*?)>";
				
		// Every "../" segment is removed, so relative hrefs are compared as bare paths.
		String path = url.replace("../", "");
		
		String anchor = null;

		// Example: "ch2.xhtml#sec1" gives path "ch2.xhtml" and anchor "sec1"; "#note3" gives an
		// empty path. "ch2.xhtml#" splits to one piece, because trailing empty strings are
		// dropped, so it has no anchor.
		String[] hrefArray = path.split("\\#");
		if (hrefArray.length > 1) {
			anchor = hrefArray[hrefArray.length - 1];
			path = path.substring(0, path.length() - anchor.length() - 1); 
		} 
		
		EpubInfo epubInfo = bookManager.getBookFile().bookInfo;
		
		Integer startFileNumber;
		// An empty path is a link within the same document, so the start file is looked up from
		// the bookmark's current file number.
		if (path.length() == 0) {
			startFileNumber = epubInfo.findStartFileNumber(bookMarkDetails
					.getFileNumber());
		} else {
			startFileNumber = epubInfo.findFileNumberByHref(path);
		}

		if (startFileNumber == null) {
			Trace.e("EpubActivity", "startFileNumber not found.");
			return false;
		}

		Trace.i("EpubActivity", "Found startFileNumber: " + startFileNumber);

		if (anchor == null) {

			bookMarkDetails.setFileNumber(startFileNumber);
			bookMarkDetails.setIndex(0, true);

		} else {

			// The scan is bounded by the end file for this start file; when there is none, it runs
			// to the last split file (count - 1).
			Integer endFileNumber = epubInfo
					.findEndFileNumber(startFileNumber);
			if (endFileNumber == null)
				endFileNumber = epubInfo.getSplitFileCount() - 1;

			int targetIndex = -1;
			int targetFileNumber = startFileNumber;
			
			// The anchor is quoted, so its characters match literally and only as a whole quoted
			// attribute value, e.g. <h2 id="sec1" class="x">. DOTALL lets the tag span line
			// breaks.
			Pattern endRecordPattern = Pattern.compile(endRecordAnchorStart
					+ Pattern.quote(anchor) + endRecordAnchorEnd, Pattern.DOTALL);


			for (; targetFileNumber <= endFileNumber; targetFileNumber++) {

				String html = null;

				String filePath = bookManager.getBookFile()
						.getSplittedFilePath(targetFileNumber);

				// A missing or unreadable split file is logged and skipped, and the scan goes on
				// to the next file.
				try {
					html = new String(StreamUtils
							.toByteArray(new FileInputStream(filePath)));
				} catch (FileNotFoundException e) {
					Trace.e("EpubActivity", "filePath: " + filePath
							+ " not found.", e);
					continue;
				} catch (IOException e) {
					Trace.e("EpubActivity", "StreamUtils.toByteArray Error",
							e);
					continue;
				}

				Matcher match = FileUtils.matchByPattern(html,
						endRecordPattern);

				if (match != null) {
					Trace.i("EpubActivity", "Anchor found :"
							+ html.substring(match.start(), match.end()));

					// The offset is the plain-text length of the HTML up to the end of the anchor
					// tag, plus one. For example, 120 rendered characters before the tag give an
					// index of 121.
					String startHtml = html.substring(0, match.end());

					// If cleanup or tag conversion fails, the error is only printed and the
					// unconverted HTML is measured.
					try {
						startHtml = HtmlUtils.cleanHtml(startHtml);
					} catch (Exception e) {
						e.printStackTrace();
					}

					try {
						startHtml = HtmlUtils.convertUnsupportedTag(startHtml);
					} catch (Exception e) {
						e.printStackTrace();
					}

					targetIndex = 1
							+ Html.fromHtml(startHtml).toString().length();
					Trace.i("EpubActivity", "Search Index, fileNumber: "
							+ targetFileNumber + ", textIndex: " + targetIndex);
					break;
				}
			}
			
			// -1 means no file from start to end contained the anchor.
			if (targetIndex != -1) {
				bookMarkDetails.setFileNumber(targetFileNumber);
				bookMarkDetails.setIndex(targetIndex, true);
			} else { 
				return false; 
			}
		}
		
		return true;
	}
	
	/**
	 * View click handler that logs the current file, page number and displayed text.
	 */
	public void test(View v) {
		Trace.e("EpubActivity", "current file and page number: "
				+ bookManager.currentSplittedFileNumber + " | "
				+ bookManager.currentPageNumber);
		Trace.e("EpubActivity", bookView.getText().toString());
	}

	/**
	 * View click handler that renders fixed sample HTML and swaps each image span for a bitmap
	 * loaded from "/sdcard/" plus its source.
	 */
	public void testHtml(View v) {
		long startTime = System.currentTimeMillis();

		String html = "<p><h3>h1 line</h3></p><img src=\"epubbooks-logo.png\" /><p>A girl</p>";

		Html.ImageGetter imgPlace = new Html.ImageGetter() {

			public Drawable getDrawable(String imagePath) {

				Drawable icon = null;
				try {
					icon = GraphUtils.loadBitmap("/sdcard/" + imagePath, 200,
							400);
				} catch (Exception e) {
					Trace.e("EpubActivity", imagePath + " Not Found.\n"
							+ e.getMessage());
				}

				// Html.fromHtml receives an empty placeholder with the loaded bitmap's bounds; the
				// real bitmaps are attached in the loop below.
				BitmapDrawable placeHolder = new BitmapDrawable((Resources) null);
				placeHolder.setBounds(icon.getBounds());

				return placeHolder;
			}

		};
		
		Spannable spannedText = (Spannable) Html.fromHtml(html, imgPlace, null);

		int start = 0, end = 0;
		// Moves from one ImageSpan transition to the next, so each range [i, end) has a single set
		// of image spans. Each span is replaced by a new ImageSpan over the same range.
		for (int i = start; i < spannedText.length(); i = end) {
			end = spannedText.nextSpanTransition(i, spannedText.length(),
					ImageSpan.class);

			ImageSpan[] imgSpans = spannedText.getSpans(i, end,
					ImageSpan.class);

			for (int n = 0; n < imgSpans.length; n++) {
				Trace.e("EpubActivity", "ImageSpan [" + i + " - " + end
						+ "] " + imgSpans[n].getSource() + " ");

				Drawable icon = null;
				try {
					icon = GraphUtils.loadBitmap("/sdcard/" + imgSpans[n].getSource(), 200,
							400);
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				spannedText.removeSpan(imgSpans[n]);

				spannedText.setSpan(new ImageSpan(icon), i, end,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}

		}

		bookView.setText(spannedText);
		Trace.i("testHtml", " Completed. "
				+ (System.currentTimeMillis() - startTime)
				+ " ms ");

		// The displayed text is converted back to HTML and logged, to show the result of the span
		// swap.
		Trace.e("EpubActivity", Html.toHtml(bookView.getText()));
	}
	
	
}

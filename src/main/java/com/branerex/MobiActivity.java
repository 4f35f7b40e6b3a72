/*
 * Opens Mobipocket books on top of CachedBookActivity's shared state: bookManager, bookView,
 * bookMarkDetails, loadingDialog and loadBookmarkTask. On the first layout or after a preference
 * change, it either splits the book's records into files with LoadMobiFileTask or, when split
 * files already exist, restores the saved position with LoadBookmarkTask. LoadMobiFileTask either
 * shows the first page itself or hands off to LoadBookmarkTask when a saved position exists.
 * Internal links holding a byte offset are turned into a split-file number and character index by
 * LoadMobiInternalLinkTask, which then also ends in LoadBookmarkTask.
 */
package com.branerex;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.widget.Toast;

import com.velmelia.android.Trace;
import com.velmelia.common.io.IOUtils;
import com.branerex.book.BookFile;
import com.branerex.bookmark.BookMarkDetails;
import com.branerex.bookmark.HighlightManager;
import com.branerex.epub.EpubManager;
import com.branerex.listener.OnLayoutChangedListener;
import com.branerex.manager.ErrorManager;
import com.branerex.mobi.MobiFile;
import com.branerex.mobi.MobiManager;
import com.branerex.selection.SelectionRegion;

import java.io.UnsupportedEncodingException;

public class MobiActivity extends CachedBookActivity<MobiManager> {

	
	private static final String TAG = MobiActivity.class.getName();
	private LoadMobiInternalLinkTask loadInternalLinkTask; 
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created up front so onInternalLinkSelected always has a task to cancel.
		loadBookmarkTask = new LoadBookmarkTask();
		OnLayoutChangedListener layoutChangedListener = new OnLayoutChangedListener()
		{
			@Override
			public void onLayoutChanged(int pageWidth, int pageHeight, boolean preferencesChanged)
			{
				// While a load is in progress, layout changes are ignored, so no second load task
				// starts.
				if (loadingDialog.isShowing()) {
					return;
				}
				// Only the first load or a preference change reloads; any other layout change
				// keeps the current manager and pages.
				if(bookManager == null || preferencesChanged){
					// Existing split files mean the book was prepared before, so only the saved
					// position has to be restored.
					if (BookFile.splittedFileExist(bookMarkDetails.getFilePath())) {
						new LoadBookmarkTask().execute(bookMarkDetails);
					}
					else {
						new LoadMobiFileTask().execute(bookMarkDetails.getFilePath());
					}
				}
			}
		};
		bookView.setOnLayoutChangedListener(layoutChangedListener);
	}
	
	synchronized protected void onInternalLinkSelected(String uri) {
		super.onInternalLinkSelected(uri);
		
		showLoadingDialog();
		
		// Stays -1 when the uri is not numeric, which sends it to the else branch.
		int filePostion = -1;
		try{
			filePostion = Integer.valueOf(uri);
		}catch(NumberFormatException e){
			Trace.i(MobiActivity.TAG, "not a mobi link: " + uri + "\n" + e.getMessage());
		}		
		// A Mobi link is exactly ten characters that parse as a non-negative number, e.g.
		// "0000012345" gives offset 12345; "abc" or a nine-digit number only dismisses the dialog.
		if(uri.length() == 10 && filePostion >= 0) {
			//Mobi file
			loadBookmarkTask.cancel(true);
			loadInternalLinkTask = new LoadMobiInternalLinkTask();
			loadInternalLinkTask.execute(filePostion);
		}
		else {
			loadingDialog.dismiss();
		}
	}
	
	public class LoadMobiFileTask extends AsyncTask<String, Integer, Boolean>
	{
		long startTime = System.currentTimeMillis();
		Throwable throwable;
		MobiFile mobiFile;
		@Override
		protected void onPreExecute()
		{
			Trace.i(TAG, "starting... LoadMobiFileTask:");
			showLoadingDialog(loadingDialog.getContext().getString(R.string.loading) + " ... ... " + "      ");
			loading = true;
			bookView.setKeepScreenOn(true);
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String ... fileNames)
		{
			String fileName = fileNames[0];

			try{
				mobiFile = new MobiFile(fileName);
				// The charset is recorded before splitting so that later loads decode the split
				// files with it.
				bookMarkDetails.setCharset(mobiFile.bookInfo.getMobiEncodingType().getCharset());
				mobiFile.getFileDataDirectory().mkdirs();
				
				mobiFile.splitRecords(new BookFile.OnFileSplittedListener(){

					@Override
					public boolean onFileSplitted(int progress, int total) {
						publishProgress(progress, total);
						return true;
					}
					
				});

				// Properties are stored and then read back, the same way LoadBookmarkTask loads
				// them for an already split book.
				mobiFile.storeProperties();
				
				mobiFile.loadProperties();				
			}
			catch(Throwable t){
				Trace.e(TAG, "Error on opening file: " + fileName,t);
				throwable = t;
				try
				{
					// Partial output from the failed open is removed; a failure while deleting is
					// only logged.
					IOUtils.deleteDiretory(mobiFile.getFileDataDirectory());
				} catch (Exception e)
				{
					Trace.e(TAG, "Failed to deleteDiretory");
				}

				return false;
			}

			return true;
		}

		@Override
		protected void onProgressUpdate(Integer ... progressNums)
		{
			// Counts are shown only when the total is at least 1000, e.g. "37/1200"; smaller books
			// keep the plain loading text.
			if(progressNums[1] >= 1000 ){
				loadingDialog.setMessage(loadingDialog.getContext().getString(R.string.loading) + " ... ... " + "   " + progressNums[0] + "/" + progressNums[1]);
			}
		}
		
		protected void onPostExecute(Boolean done)
		{
			loading = false;
			bookView.setKeepScreenOn(false);
			if(!done){
				ErrorManager.handleError(MobiActivity.this, MobiActivity.this.bookMarkDetails.getFilePath(), throwable);
				MobiActivity.this.bookMarkDetails = null;
			}
			else if(bookMarkDetails.getIndex() <= 0 && bookMarkDetails.getFileNumber() <=0){
				bookManager = new MobiManager(mobiFile, bookView, dummyBookView, null);
				// If split file 0 yields fewer than 10 pages, cachePages(true) runs before the
				// first page is shown.
				if (bookManager.pageSplittedFile(0) < 10) {
					bookManager.cachePages(true);
				}
				loadingDialog.dismiss();
				bookView.setText( bookManager.nextPage(false) );
				Trace.i("LoadMobiFileTask", "======== Completed. " + (System.currentTimeMillis() - startTime) +" ms ============" );

				updatePercentage();
				setTitle(mobiFile.bookInfo.getTitle());
			}
			else{
				new LoadBookmarkTask().execute(bookMarkDetails);
			}
		}
	}
	
	public class LoadMobiInternalLinkTask extends AsyncTask<Integer, Void, Boolean> {		
		long startTime = System.currentTimeMillis();
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}
		
		@Override
		protected Boolean doInBackground(Integer ... params)
		{
			// Walks the split file sizes, kept as strings, summing them until the offset is
			// reached. With sizes 100, 200, 300 and offset 250: after file 0 the sum is 100, so
			// 150 remains; file 1 brings it to 300 > 250, so the target is file 1 at its first 150
			// bytes. Offset 300 instead hits the sum exactly and gives file 2 at index 0.
			int filePostion = params[0];
			
			int byteCount = 0;
			int textLength = filePostion;
			String s;
			MobiFile mobiFile = bookManager.getBookFile();
			String[] fileSizeArray = mobiFile.bookInfo.getFileSizeArray();
			for (int i = 0; i < mobiFile.bookInfo.getSplitFileCount(); i++) {
				byteCount = byteCount + Integer.valueOf(fileSizeArray[i]);
				if (byteCount == filePostion) {
					bookMarkDetails.setFileNumber(i+1);
					bookMarkDetails.setIndex(0, true);
					Trace.i(TAG, "jump to file postion:" + "byteCount == filePostion");
					break;
			    } else if (byteCount > filePostion) {
					bookMarkDetails.setFileNumber(i);
					
					byte[] byteBuffer = mobiFile.loadSplitFileByteArray(i, 0, textLength);
					// When the byte range comes back null, the whole split file is decoded
					// instead.
					if (byteBuffer == null) {
						s = mobiFile.loadSplittedFile(i, bookMarkDetails.getCharset());
					}
					else{
						try {
							s = new String(byteBuffer, bookMarkDetails.getCharset());
						} catch (UnsupportedEncodingException e) {
							throw new RuntimeException(e);
						}
					}
					// The index counts characters of the HTML-rendered prefix, not bytes, since
					// markup is dropped by Html.fromHtml.
					bookMarkDetails.setIndex(Html.fromHtml(s).length(), true);
					Trace.i(TAG, "jump to file postion:" + byteCount + "|" + filePostion + ", textLength: " + textLength
							+ ", FileNumber: " + bookMarkDetails.getFileNumber() +", index: " + bookMarkDetails.getIndex());
					break;
				}else{
					textLength = filePostion - byteCount;
				}
			}
			// An offset beyond the last split file changes nothing, and the existing bookmark is
			// simply reloaded.
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean done){
			// A fresh task is needed because an AsyncTask instance can run only once.
			loadBookmarkTask = new LoadBookmarkTask();
			loadBookmarkTask.execute(bookMarkDetails);
			Trace.i("LoadMobiInternalLinkTask", "======== Completed. " + (System.currentTimeMillis() - startTime) +" ms." );
		}
	}
	
	public class LoadBookmarkTask extends AsyncTask<Object, Integer, Boolean> {
		long startTime;
		MobiFile mobiFile;
		SelectionRegion selectionRegion;
		Throwable throwable;
		protected void onPreExecute()
		{
			super.onPreExecute();
			startTime = System.currentTimeMillis();
			loading = true;
			if (!loadingDialog.isShowing()) {
				showLoadingDialog();
			}
		}

		@Override
		protected Boolean doInBackground(Object... params) {
			BookMarkDetails bookMarkDetails = (BookMarkDetails) params[0];
			// The selection region is an optional second parameter; when only the details are
			// passed, the index exception is caught and it stays null.
			try{
				selectionRegion = (SelectionRegion) params[1];
			} catch (ArrayIndexOutOfBoundsException e) {
				Trace.d(TAG, "selectionRegion not set");
			}
		
			try {				
				mobiFile = new MobiFile(bookMarkDetails.getFilePath());
				mobiFile.loadProperties();
				bookManager = new MobiManager(mobiFile, bookView, dummyBookView, null);
				// Set before paginating so the manager works on the saved split file.
				bookManager.currentSplittedFileNumber = bookMarkDetails.getFileNumber();

				int pageCount = bookManager.pageSplittedFile(bookMarkDetails.getFileNumber());

				// A stored page count of -1 means the position is found from the character index;
				// otherwise the saved page number is scaled from the saved page count to the new
				// pageCount, then made zero-based.
				if (bookMarkDetails.getPageCount() == -1) {
					bookManager.currentPageNumber = bookManager.calculatePageNumberByIndex((int) bookMarkDetails.getIndex());
					Trace.i(TAG, "LoadBookmarkTask By Index");
				}
				else {
					bookManager.currentPageNumber = EpubManager.calculatePageNumber(
							pageCount, bookMarkDetails.getPageCount(),
							bookMarkDetails.getPageNumber()) - 1;
					Trace.i(TAG, "LoadBookmarkTask with PageNumber");
				}

				// The saved index is rewritten from the chosen one-based page so it matches the
				// new pagination.
				MobiActivity.this.bookMarkDetails.setIndex(bookManager.calculateIndex(bookManager.currentPageNumber + 1), true);

				// Caches when the part is short or the page is near the cache end, e.g. with 40
				// cached pages, page 36 is past 35 and triggers it.
				if(pageCount <10 || bookManager.currentPageNumber > bookManager.cache.get(bookManager.currentSplittedFileNumber).size() - 5){
					bookManager.cachePages(true);
				}

				// Serves only to show the page on the UI thread before the remaining caching; the
				// value is not read.
				publishProgress(bookMarkDetails.getFileNumber()); 
				if(bookManager.currentPageNumber < 6){
					bookManager.cachePages(false);
				}
			} 
			catch (Throwable t) {
				Trace.e(TAG, "Error on loading bookmark: " + bookMarkDetails.getFilePath(),t);
				throwable = t;
				// Null when the MobiFile constructor itself failed, so there is nothing to delete.
				if (mobiFile != null) {
					IOUtils.deleteDiretory(mobiFile.getFileDataDirectory());
				}
				return false;
			}
			return true;
		}

		@Override
		protected void onProgressUpdate(Integer ... progress)
		{
			Trace.i("LoadBookMarkTask", "======== onProgressUpdate Completed. " + (System.currentTimeMillis() - startTime) +" ms ============ ");

			try
			{
				// dismiss can throw IllegalArgumentException when the dialog's window is no longer
				// attached; it is caught and reported as a toast.
				loadingDialog.dismiss();
			} catch (IllegalArgumentException e)
			{
				Toast.makeText(
						MobiActivity.this, "loadingDialog.cancel() - IllegalArgumentException", Toast.LENGTH_SHORT)
						.show();
			}

			bookView.setText(bookManager.nextPage(false));
			
			HighlightManager.instance().highlight();
			
			afterLoadBookMarkTask(selectionRegion);		
		}

		@Override
		protected void onPostExecute(Boolean result) {
			Trace.i("LoadBookMarkTask", "======== Completed. " + (System.currentTimeMillis() - startTime) +" ms ============ " + result);
			// Replaced so the next load has an unused task.
			loadBookmarkTask =  new LoadBookmarkTask();
			if(!result){
				ErrorManager.handleError(MobiActivity.this, MobiActivity.this.bookMarkDetails.getFilePath(), throwable);
				MobiActivity.this.bookMarkDetails = null;
			}
		}
	}
}

/*
 * Shows a book whose text is split into several files and paged through a cached book manager.
 * Page turns fetch a page from the manager, skip up to two empty pages, and then update the
 * percentage label and the bookmark before caching more pages in the background. Jumps, searches
 * and text conversion all write a file number and a position into the shared bookMarkDetails and
 * then hand it to loadBookmarkTask. After that task runs, afterLoadBookMarkTask updates the
 * display and can mark a found region on the page. Search first looks forward from the bookmark to
 * the last split file, then wraps around from the start of the book.
 */
package com.branerex;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Toast;

import com.velmelia.android.Trace;
import com.velmelia.common.io.FileUtils;
import com.branerex.book.BookFile;
import com.branerex.book.BookInfo;
import com.branerex.book.BookManager;
import com.branerex.bookmark.BookMarkDetails;
import com.branerex.bookmark.HighlightManager;
import com.branerex.bookmark.ManualBookmarkActivity;
import com.branerex.exception.ApplicationException;
import com.branerex.listener.OnJumpToProgressChangedListener;
import com.branerex.manager.ExtraOptionsPopupManager;
import com.branerex.manager.JumpToPopupManager;
import com.branerex.misc.ImageViewerActivity;
import com.branerex.selection.SelectionRegion;
import com.branerex.selection.SelectionSpan;
import com.branerex.utils.HtmlUtils;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CachedBookActivity<T extends BookManager<? extends BookFile<? extends BookInfo>>> extends BookActivity {

	private static final String TAG = CachedBookActivity.class.getName();

    /**
     * Holds the split files, the per-file page cache, and the current file and page numbers that
     * the position math below reads.
     */
    protected T bookManager;
	/**
	 * Cleared once a bookmark load has finished in afterLoadBookMarkTask.
	 */
	protected boolean loading;
	/**
	 * Reloads the view from a bookmark. Jumps and searches check that it is not RUNNING before
	 * they start it.
	 */
	protected AsyncTask<Object, Integer, Boolean> loadBookmarkTask;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bookTitleView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String chapter = null;
				// The chapter name is looked up only when the table of contents has more than one
				// entry. Otherwise it stays null.
				if(bookManager.getBookFile().bookInfo.getTocItemList().size() > 1)
					chapter = TocActivity.getSelectedChapter(bookManager.currentSplittedFileNumber, 
							bookManager.getBookFile().bookInfo.getTocItemList());
				popup = new ExtraOptionsPopupManager(CachedBookActivity.this, bookMarkDetails, 
						bookTitleView.getText().toString(), chapter, new ExtraOptionsPopupManager.OnChineseCoversionCompletedListener(){
							@Override
							public void onCompleted() {
								// After a Chinese conversion, the current bookmark is loaded again
								// so the page shows the converted text.
								loadBookmarkTask.execute(bookMarkDetails);
							}
				}).popupWindow();	
				openOptionsMenu();
			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		Trace.d(TAG, "onConfigurationChanged");
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		super.onSharedPreferenceChanged(sharedPreferences, key);
		// A change in text size, line spacing or orientation clears the shown page and saves the
		// current position into the bookmark.
		if( key.equals("TEXT_SIZE") || key.equals("LINE_SPACING") ||
				key.equals("ORIENTATION"))
		{
			bookView.setText("");
			updateBookmark();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The charset entry from the parent menu is removed from this screen's menu.
		menu.removeItem(R.id.charset);
		return true;
	};
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	
    	// Any open popup is closed first, so it does not stay over the activity that is started
    	// next.
    	if(popup != null && popup.isShowing())
    		popup.dismiss();
    	
    	boolean rv = true;
		switch (item.getItemId()) {
		case R.id.toc:
			Intent intent = new Intent(this, TocActivity.class);
        	Bundle extras = new Bundle();
        	extras.putSerializable("bookMarkDetails", bookMarkDetails );    
        	extras.putSerializable("currentSplittedFileNumber", bookManager.currentSplittedFileNumber );  
        	intent.putExtras(extras);
        	startActivity(intent);
			break;
		case R.id.manualBookmark:
			Intent manualBookmarkIntent = new Intent(this, ManualBookmarkActivity.class);
        	extras = new Bundle();
        	extras.putSerializable("bookMarkDetails", bookMarkDetails );   
        	if(bookManager.getBookFile().bookInfo.getTocItemList().size() > 1)
        		extras.putString("chapter", TocActivity.getSelectedChapter(bookManager.currentSplittedFileNumber, 
        				bookManager.getBookFile().bookInfo.getTocItemList()));
        	// The whole text of the visible page becomes the bookmark description.
        	extras.putString("description", bookView.getText().toString());
        	extras.putString("percentage", percentageView.getText().toString());
        	manualBookmarkIntent.putExtras(extras);
        	startActivity(manualBookmarkIntent);
			break;
		default:
			rv = super.onOptionsItemSelected(item);
			break;
		}
		return rv;
	}
	
	/* sometimes, it has empty page. so, we need to check it at most 3 times. */
	@Override
	protected void nextPage(View v)
	{
		if(bookManager != null)
		{
			// The start time is used only for the duration that is logged below.
			long startTime = System.currentTimeMillis();  						
			try {
				Spanned page = bookManager.nextPage(true);
				if(isEmptyPage(page)){
					Trace.i(TAG, "skipped an empty page");
					page = bookManager.nextPage(true);
					if(isEmptyPage(page)){
						page = bookManager.nextPage(true); //maximum 3 times
					}
				}
				// If a third fetch is needed, its page is shown even when it is empty too.
				bookView.setText(page);
				updatePercentage();
			} catch (ApplicationException e) {
				Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
			}
			// Bookmark saving and highlighting still run when the manager throws, so they reflect
			// whatever page the manager now holds.
			updateBookmark();
			HighlightManager.instance().highlight();
			Trace.i(TAG, "nextPage Completed. " + (System.currentTimeMillis() - startTime) + " ms ");
			
			// true tells cachePages to cache in the forward direction.
			new CachePageTask().execute(new Boolean[]{true});
		}
	}
	
	/* sometimes, it has empty page. so, we need to check it at most 3 times. */
	@Override
	protected void previousPage(View v)
	{
		if(bookManager != null)
		{
			try {
				Spanned page = bookManager.prevPage();
				if(isEmptyPage(page)){
					Trace.i(TAG, "skipped an empty page");
					page = bookManager.prevPage();
					if(isEmptyPage(page)){
						page = bookManager.prevPage(); //maximum 3 times
					}
				}
				bookView.setText(page);
				updatePercentage();
			} catch (ApplicationException e) {
				Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
			}
			updateBookmark();
			HighlightManager.instance().highlight();
			
			// false makes cachePages cache in the backward direction.
			new CachePageTask().execute(new Boolean[]{false});
		}
	}
	
	private boolean isEmptyPage(Spanned page) {
		String text  = page.toString();
		text = text.replace("\n", "");
		// trim removes only characters up to U+0020. Turning non-breaking spaces (160) into char 0
		// lets trim strip them, so a page of newlines, spaces and non-breaking spaces counts as
		// empty.
		text = text.replace((char)160, (char)0);
		text = text.trim();
		int length = text.length();
		return length == 0;
	}
	
	@Override
	protected void onImageSelected(String src)
	{
		super.onImageSelected(src);
		Trace.i(TAG, "onImageSelected:" + src);
		Intent i = new Intent(this, ImageViewerActivity.class);
    	Bundle extras = new Bundle();
    	extras.putString("filePath", bookMarkDetails.getFilePath());
    	extras.putString("source", src);
    	i.putExtras(extras);
    	startActivity(i);
	}
	
	@Override
	protected void popupJumpToWindow() {

		float progress;
		try {
			// The slider starts from the shown label, for example "37.5%" gives 37.5. If the label
			// cannot be parsed, no popup opens.
			String percentage = percentageView.getText().toString().replace("%", "");
			progress = Float.parseFloat(percentage);
		} catch (NumberFormatException e) {
			Trace.e(TAG, "NumberFormatException", e);
			return;
		}

		JumpToPopupManager popupManager = new JumpToPopupManager(this, bookView, bookMarkDetails, 
				new OnJumpToProgressChangedListener(){
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						// Dragging only changes the label. The jump happens when the touch is
						// released.
						percentageView.setText(progress + "%");
					}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						Trace.i(TAG, "Progress: " + seekBar.getProgress());
						jumpTo((float)seekBar.getProgress()/100);
					}
				}, new JumpToPopupManager.OnSearchListener() {
					@Override
					public void onSearch(String text) {
						// A new search is ignored while a load or a search is still in progress.
						if(!loadingDialog.isShowing() && !loadBookmarkTask.getStatus().equals(AsyncTask.Status.RUNNING) )
						{
							// nextSpanTransition returns the start of the first SelectionSpan, or
							// the text length if the page has none.
							int selectedIndex = bookView.getText().nextSpanTransition(0, bookView.getText().length(),
									SelectionSpan.class);
							Trace.i(TAG, "selectedIndex: "+selectedIndex+", length: "+bookView.getText().length());
						    //if a selection span is on this page, the search starts after it.
							if( selectedIndex < bookView.getText().length() ){
								long oldIndex = bookMarkDetails.getIndex();
								// This moves the start past the previous hit. For example, index
								// 5000, a span at 120 and the text "abc" give 5123.
								bookMarkDetails.setIndex( oldIndex+selectedIndex+text.length(), true );
							}
							new SearchTextTask().execute(new String[]{text});
						}
					}
		});
		popup = popupManager.popupWindow(progress);
	}

	@Override
	protected void jumpTo(float percentage)
	{
		// The target is found by adding up the file sizes until their share reaches the
		// percentage. For example, with sizes 100, 300 and 600 and a target of 0.5, file 2 is
		// chosen (400/1000 falls short, 1000/1000 does not). Its local share is
		// (500-1000+600)/600, about 0.167, which sets page 166 of 1000.
		int totalSize = 0;
		totalSize = bookManager.getBookFile().bookInfo.getTotalSplitFileSize();
		String[] array = bookManager.getBookFile().bookInfo.getFileSizeArray();
		long currentFileTotalSize = 0;
		for(int i=0; i<array.length; i++)
		{
			int currentFileSize = Integer.parseInt(array[i]);
			currentFileTotalSize += currentFileSize;
			float current = (float)currentFileTotalSize / totalSize;
			if( current >= percentage )
			{
				float currentPercentage = ((totalSize * percentage) - currentFileTotalSize + currentFileSize) / currentFileSize;
				bookMarkDetails.setFileNumber(i);
				bookMarkDetails.setPageNumber((int)(currentPercentage*1000));
				bookMarkDetails.setPageCount(1000);
				// At exactly the end of a file the page number is 1000, so the count is raised to
				// 1001 to keep the page number below the count.
				if( currentPercentage == 1 )
				{
					bookMarkDetails.setPageCount(1001);
				}
				Trace.i(TAG, currentPercentage + " FileNumber:" + bookMarkDetails.getFileNumber() 
						+ " PageNumber:" + bookMarkDetails.getPageNumber() 
						+ " PageCount:" + bookMarkDetails.getPageCount());
				if(!loadBookmarkTask.getStatus().equals(AsyncTask.Status.RUNNING)){
					loadBookmarkTask.execute(bookMarkDetails);
				}
				else
					Trace.i(TAG, "LoadBookmarkTask is already running.");
				break;
			}
		}
	}
	
	protected void updateBookmark() {
		bookMarkDetails.setFileNumber(bookManager.currentSplittedFileNumber);
		// calculateIndex turns the current page number into a character position in the current
		// split file.
		int newIndex = bookManager.calculateIndex(bookManager.currentPageNumber);
		bookMarkDetails.setIndex(newIndex, true); 
		Trace.i(TAG, "updateBookmark(), new index: "+newIndex+", FileNumber: "+bookManager.currentSplittedFileNumber);
	} 

	protected void updatePercentage() {
		// Without cached pages the page count is unknown, so the label is left unchanged.
		if(bookManager == null || bookManager.cache.size() == 0){
			return;
		}
		long currentFileTotalSize = 0;
		
		BookInfo bookInfo = bookManager.getBookFile().bookInfo;
		if(bookInfo == null)
			return;
		int pageCount;
		int currentFileNumber = bookManager.currentSplittedFileNumber;
		String[] array = bookInfo.getFileSizeArray();
		
		// The sizes of all earlier files are added, then the share of the current file up to the
		// current page. For example, sizes 100, 300 and 600 with file 1, page 2 of 4 give 100 +
		// 2*300/4 = 250, which is 25% of 1000.
		for( int i = 0; i < currentFileNumber; i++ )
		{
			String currentFileSize = array[i];
			currentFileTotalSize += Integer.parseInt(currentFileSize);
		}
		pageCount = bookManager.cache.get(currentFileNumber).size();
		currentFileTotalSize += ( bookManager.currentPageNumber * Long.parseLong(array[currentFileNumber]) / pageCount );
		
		long totalSize  = bookInfo.getTotalSplitFileSize();
		double percentage = (double)currentFileTotalSize/totalSize*100;
		String percentageString = numberFormat.format(percentage);
		percentageView.setText(percentageString+"%");
		// The stored percentage is parsed back from the formatted string, so the bookmark matches
		// the label.
		bookMarkDetails.setPercentage(Float.valueOf(percentageString));
	}

	protected void afterLoadBookMarkTask(SelectionRegion selectedRegion)
	{
		updatePercentage();
		setTitle(bookManager.getBookFile().bookInfo.getTitle());
		loading = false;
		if(selectedRegion != null){
			// The found region comes in file positions and is changed to positions on the page.
			// Its end is then capped at the page length, since a match can run past the page.
			int s = countInPageIndex( selectedRegion.getStart() );
			int e = s + ( selectedRegion.getEnd() - selectedRegion.getStart() );
			int length = bookView.getText().length();
			e = e > length ? length : e;
			bookView.getText().setSpan(SELECTED_REGION_SPAN, s, 
					e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}
	
	/**
	 * Subtracts the lengths of the cached pages before the current page. For example, page lengths
	 * 500 and 480 with current page 2 turn file index 1200 into 220.
	 */
	protected int countInPageIndex(int index){
		List<SpannableString> page = bookManager.cache.get( bookManager.currentSplittedFileNumber );
		int i = 0;
		int count = 0;
		while( i < page.size() && i != bookManager.currentPageNumber){
			Spannable spantext = page.get(i);
			count += spantext.length();
			i ++;
		}
		return index - count;
	}
	
	/**
	 * Searches the split files from startFileNumber to endFileNumber as plain text and stops at
	 * the first match. On a match it writes that file number and index into the given bookmark and
	 * returns it. With no match it returns null. An endIndex of -1 means the end file is searched
	 * to its end.
	 */
	public static BookMarkDetails searchIndexFromSplitFiles(BookMarkDetails bookMarkDetails, BookFile bookFile, 
			int startFileNumber, int startIndex, int endFileNumber, int endIndex, String indexedString)
	{
		boolean isHtml = true;
		String fileString = null;
		int idx = -1;
		int fileNumber = startFileNumber;
		// Without a usable pattern there is nothing to search, so null is returned.
		Pattern pattern = FileUtils.createSearchPattern(indexedString, Pattern.CASE_INSENSITIVE);
		if(pattern == null)
			return null;
		for(; fileNumber<=endFileNumber; fileNumber++) 
		{				
			fileString = bookFile.loadSplittedFile(fileNumber, bookMarkDetails.getCharset());
			//the tags are stripped so that only the content is searched.
			if( isHtml ){
				//files without any match are skipped.
				if(FileUtils.matchByPattern(fileString, pattern) == null)
					continue;
				//order is important: first cleanHtml, convert again.
				try {
					fileString = HtmlUtils.cleanHtml(fileString);
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					fileString = HtmlUtils.convertUnsupportedTag(fileString);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The matched index must count plain text, the same as the page positions, so the
				// HTML is turned into plain text first.
				fileString = Html.fromHtml(fileString).toString();
			}
			if( fileNumber == startFileNumber ){
				// Only the start file is cut at startIndex, so a match there is shifted back by
				// startIndex below.
				fileString = fileString.substring(startIndex);
			}
			if( fileNumber == endFileNumber && endIndex != -1 ){
				fileString = fileString.substring(0, endIndex);
			}
			Matcher match = FileUtils.matchByPattern(fileString, pattern);
			if(match != null){
				Trace.i(TAG, "Text found :"+fileString.substring(match.start(), match.end()));
				idx = match.start();
				Trace.i(TAG, "Search Index, fileNumber: "+fileNumber+", textIndex: "+idx);
				break;
			}
		}
		// The bookmark passed in is changed in place, so the caller's object is moved even though
		// it is also returned.
		if(idx != -1)
		{
			if( fileNumber == startFileNumber ){
				idx += startIndex;
			}
			bookMarkDetails.setFileNumber(fileNumber);
			bookMarkDetails.setIndex(idx, true);
		}
		else
			bookMarkDetails = null;
		
		return bookMarkDetails;
	}

	
	
	public class CachePageTask extends AsyncTask<Boolean, Spanned, String> {
		/**
		 * The time is taken when the task is created, so the logged duration includes any wait
		 * before it runs.
		 */
		long startTime = System.currentTimeMillis();  

		@Override
		protected String doInBackground(Boolean... params) {
	        // true caches forward and false caches backward, matching the calls from nextPage and
	        // previousPage.
	        boolean isNext = params[0];
			bookManager.cachePages(isNext);
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			Trace.i("CachePageTask", "======== Completed. " + (System.currentTimeMillis() - startTime) + " ms ============ ");
		}
	}

	public class SearchTextTask extends AsyncTask<String, Void, BookMarkDetails> {
		long startTime = System.currentTimeMillis();
		/**
		 * Kept from doInBackground so onPostExecute can set the highlight length and the not-found
		 * message.
		 */
		String text;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showLoadingDialog(getResources().getString(R.string.searching) + " ...");
		}
		
		@Override
		protected BookMarkDetails doInBackground(String... params) {
			
			text = params[0];
			BookMarkDetails bookmark = null;
			// The first pass runs from the bookmark position to the end of the last split file. If
			// nothing is found, the second pass runs from the start of the book up to the
			// bookmark, so the search wraps once around the book.
			BookMarkDetails m = bookMarkDetails;
			bookmark = searchIndexFromSplitFiles(m, bookManager.getBookFile(), 
					m.getFileNumber(), (int)m.getIndex(), bookManager.getBookFile().bookInfo.getSplitFileCount()-1, -1, text);
			if(bookmark == null){
				bookmark = searchIndexFromSplitFiles(m, bookManager.getBookFile(), 
						0, 0, m.getFileNumber(), (int)m.getIndex(), text);
			}
			return bookmark;
		}

		@Override
		protected void onPostExecute(BookMarkDetails bookmark) {
			if(bookmark != null)
			{
				SelectionRegion selectedRegion = new SelectionRegion();
				selectedRegion.setStart( (int)bookmark.getIndex() );
				// The highlight covers the search text's length from the match start, and
				// afterLoadBookMarkTask later moves it onto the page.
				selectedRegion.setEnd( (int)bookmark.getIndex() + text.length() );
				loadBookmarkTask.execute(bookmark, selectedRegion);
			}
			else{
				Toast.makeText(CachedBookActivity.this, text + " not found.", 
						Toast.LENGTH_SHORT).show();
				// The loading dialog opened in onPreExecute is closed here only when nothing is
				// found. When there is a match, it is left to the bookmark load.
				loadingDialog.dismiss();
			}
			Trace.i("SearchTextTask", "======== Completed. " + (System.currentTimeMillis() - startTime) + " ms.");
		}
	}

}

/*
 * Shows a popup of extra options for an open book: its title, the current chapter, a word count
 * field and two buttons that convert the book to Simplified or Traditional Chinese through
 * ChineseConversionHelper. A finished conversion dismisses the popup and calls the completion
 * listener given to the constructor. CountWordsTask runs countWords off the UI thread and writes
 * progress and the final count into wordCountTextView, and dismissing the popup cancels that task
 * when one is set.
 */
package com.branerex.manager;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.support.v7.appcompat.R;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velmelia.android.Trace;
import com.velmelia.android.manager.CommonPopupManager;
import com.velmelia.common.io.FileUtils;
import com.velmelia.common.utils.StringUtils;
import com.branerex.NativeLib;
import com.branerex.book.BookFile;
import com.branerex.book.BookInfo;
import com.branerex.bookmark.BookMarkDetails;
import com.branerex.translate.ChineseConversionHelper;
import com.branerex.translate.ChineseTranslater;
import com.branerex.view.BookView;

import java.text.NumberFormat;

public class ExtraOptionsPopupManager extends CommonPopupManager<BookView>{
	/**
	 * doInBackground runs on a worker thread, while onProgressUpdate and onPostExecute run on the
	 * UI thread and so may touch the text view.
	 */
	public class CountWordsTask extends AsyncTask<Boolean, Long, FileUtils.WordCount> {
		long startTime;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
		}
		
		@Override
		protected FileUtils.WordCount doInBackground(Boolean... params) {
			FileUtils.WordCount wordCount = null; 
			try {
				// The callback publishes each running total and returns false once the task is
				// cancelled, which tells countWords to stop.
				long count = countWords(bookMarkDetails, title, new CountWordsListener() {
					@Override
					public boolean onCompleted(long count) {
						publishProgress(count);
						return !isCancelled();
					}
				});		 
				wordCount  = new FileUtils.WordCount(count, null);
			} catch (Throwable e) {
				Trace.e("ExtraOptionsPopupManager", "WordCount error", e);
			}
			
			return wordCount;
		}
		
		
		@Override
		protected void onProgressUpdate(Long ... values) {
			wordCountTextView.setText(NUMBER_FORMAT.format(values[0]));
		}
		
		
		@Override
		protected void onPostExecute(FileUtils.WordCount result) {
			if (result != null) {
				wordCountTextView.setText(NUMBER_FORMAT.format(result.wordCount));
			}	
			Trace.i("CountWordsTask", "======== Completed. " + (System.currentTimeMillis() - startTime) + " ms.");
		}
	}
	
	public interface OnChineseCoversionCompletedListener {
		void onCompleted();
	}
	
	private String chapter;
	private CountWordsTask countWordsTask;
	private BookMarkDetails bookMarkDetails;
	
	private TextView wordCountTextView;
	private String title;
	/**
	 * Formats with the default locale's grouping, e.g. 12345 shows as 12,345 in an English locale;
	 * it is used only from the UI-thread callbacks.
	 */
	private static final NumberFormat NUMBER_FORMAT = NumberFormat.getInstance();
	private OnChineseCoversionCompletedListener onChineseCoversionCompletedListener;
	
	private NativeLib nativeLib;
	public ExtraOptionsPopupManager(Activity activity, BookMarkDetails bookMarkDetails, String title, String chapter, OnChineseCoversionCompletedListener onChineseCoversionCompletedListener) {
		super(activity);
		this.bookMarkDetails = bookMarkDetails;
		this.title = title;
		this.chapter = chapter;
		this.onChineseCoversionCompletedListener = onChineseCoversionCompletedListener;
		this.nativeLib = new NativeLib();
	}
	
	public PopupWindow popupWindow() {
		View layout = inflater.inflate(R.layout.extra_options, null, false);

		TextView titleTextView = (TextView) layout.findViewById(R.id.titleTextView);
		titleTextView.setText(title);
		
		TextView chapterTextView = (TextView) layout.findViewById(R.id.chapterTextView);		
		// A null or empty chapter hides the row with GONE so it takes no space; otherwise it is
		// shown after a bullet.
		if(chapter != null && chapter.length() > 0){
			chapterTextView.setText("\u2022 " + chapter);			
		}else{
			chapterTextView.setVisibility(View.GONE);
		}
		
		Button convertToSimplifiedChineseButton = (Button) layout.findViewById(R.id.convertToSimplifiedChineseButton);
		convertToSimplifiedChineseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				ChineseConversionHelper chineseConversionHelper = new ChineseConversionHelper(activity);
				// Each click builds a new helper and passes a fresh
				// MyPositiveButtonClickedListener, which closes this popup and notifies the
				// caller.
				chineseConversionHelper.convertChineseBook(ChineseTranslater.ChineseCharacter.Simplified, bookMarkDetails, new MyPositiveButtonClickedListener());
			}
		});
		
		Button convertToTraditionalChineseButton = (Button) layout.findViewById(R.id.convertToTraditionalChineseButton);
		convertToTraditionalChineseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ChineseConversionHelper chineseConversionHelper = new ChineseConversionHelper(activity);
				chineseConversionHelper.convertChineseBook(ChineseTranslater.ChineseCharacter.Traditional, bookMarkDetails, new MyPositiveButtonClickedListener());
			}
		});
		
		popUp = new PopupWindow(layout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT , true);
		// The focusable popup gets an empty bitmap background; without one, older platform
		// versions do not dismiss it on outside touches or the back key.
		popUp.setBackgroundDrawable(new BitmapDrawable((Resources) null));
		popUp.showAtLocation(layout, Gravity.TOP, 0, 0);
		
		// cancel(true) makes isCancelled true, so the count callback returns false and the loop in
		// countWords stops.
		popUp.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				if (countWordsTask != null) {
					countWordsTask.cancel(true);
				}
			}
		});
				
		return popUp;
	}

	/**
	 * Scans the title up to the first eastern letter and logs it. For cached book files it loads
	 * the BookInfo and calls the listener once per split file with the running total, stopping
	 * early when the listener returns false; other files return the initial zero.
	 */
	private long countWords(BookMarkDetails bookMarkDetails, String title, CountWordsListener listener) {
		long total = 0;
		
	    char[] titleChar = title.toCharArray();
		for(char c : titleChar){
			if(StringUtils.isEasternLetter(c)){
				Trace.i("ExtraOptionsPopupManager", Character.toString(c) + " is non latin title");
				break;
			}
		}
		
		if (BookFile.isCachedFile(bookMarkDetails.getFileExtension())) {
				BookFile<BookInfo> bookFile = new BookFile<BookInfo>(bookMarkDetails.getFilePath());
				BookInfo bookInfo = bookFile.loadBookInfo();
				for (int i = 0; i < bookInfo.getSplitFileCount(); i++) {
					if (!listener.onCompleted(total)) {
						break;
					}
				}
		}
		return total;
	}
	
	/**
	 * Passed to convertChineseBook as its dialog click callback: it dismisses the popup through
	 * the outer instance, then calls the completion listener, which must be non-null.
	 */
	private class MyPositiveButtonClickedListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			ExtraOptionsPopupManager.this.popUp.dismiss();
			onChineseCoversionCompletedListener.onCompleted();
		}
	}
	
	/**
	 * Returns true to keep counting and false to stop.
	 */
	private interface CountWordsListener {
		boolean onCompleted(long total);
	}
}

/*
 * Shows a plain-text book one screen at a time, using a byte offset into the file, kept in
 * bookMarkDetails, as the reading position. Each page is drawn by reading up to textBufferSize
 * bytes from that offset into bookView, then cutting the text down to the lines the layout can
 * show. The next page starts after the byte length of the text shown. The previous page is rebuilt
 * from the bytes before the offset. Jumps, searches and charset changes all end in jumpToIndex,
 * which stores the offset, redraws and refreshes the percentage label. textBufferSize is measured
 * on the first layout pass and again whenever preferences change.
 */
package com.branerex;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Layout;
import android.text.Spanned;
import android.util.FloatMath;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Toast;

import com.velmelia.android.Trace;
import com.velmelia.common.io.FileFormat;
import com.velmelia.common.io.FileUtils;
import com.velmelia.common.io.IOUtils;
import com.velmelia.common.io.RandomAccessFileHelper;
import com.branerex.bookmark.HighlightManager;
import com.branerex.bookmark.ManualBookmarkActivity;
import com.branerex.listener.OnJumpToProgressChangedListener;
import com.branerex.listener.OnLayoutChangedListener;
import com.branerex.manager.CharsetSettingsPopupManager;
import com.branerex.manager.ExtraOptionsPopupManager;
import com.branerex.manager.JumpToPopupManager;
import com.branerex.manager.PageChangingAnimationManager;
import com.branerex.misc.HideUnreadableCharacterTransformationMethod;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class TxtActivity extends BookActivity {

	private static final String TAG = TxtActivity.class.getName();

	private boolean canLoadPreviousText = true;
	private int textBufferSize;

	private File book;

	private RandomAccessFileHelper fileHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		book = new File(bookMarkDetails.getFilePath());
		fileHelper = new RandomAccessFileHelper(bookMarkDetails.getFilePath());
		bookMarkDetails.setFileSize(book.length());

		bookView.setOnLayoutChangedListener(new OnLayoutChangedListener() {
			@Override
			public void onLayoutChanged(int width, int height, boolean perferencesChanged) {
				Trace.i(TAG, "setOnLayoutChangedListener,  perferencesChanged: " + perferencesChanged);
				// textBufferSize is 0 until the first layout pass measures it, and a preference
				// change can alter how many bytes fit, so the buffer is measured and the page
				// re-read in both cases.
				if (textBufferSize == 0 || perferencesChanged) {
					Trace.i(TAG, "readFileAsString");
					textBufferSize = bookView.measureBufferSize(bookMarkDetails.getCharset());
					try {
						String text = IOUtils.readFileAsString(
								book,
								"r",
								bookMarkDetails.getIndex(),
								bookMarkDetails.getIndex() + textBufferSize,
								bookMarkDetails.getCharset());
						// The whole buffer is set first so getVisibleText can read line positions
						// from bookView's layout, then it is replaced by just the lines that fit.
						bookView.setText(text);
						bookView.setText(getVisibleText(true));
						HighlightManager.instance().highlight();
					} catch (IOException e) {
						throw new RuntimeException(e);
					}
				}
			}
		});
		// Both views get the same transformation so the dummy view used for the flip animation
		// shows the same characters as bookView.
		bookView.setTransformationMethod(new HideUnreadableCharacterTransformationMethod());
		dummyBookView.setTransformationMethod(new HideUnreadableCharacterTransformationMethod());
		bookTitleView.setText(bookMarkDetails.getName());

		bookTitleView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popup = new ExtraOptionsPopupManager(TxtActivity.this, bookMarkDetails, bookTitleView.getText().toString(), null,
						new ExtraOptionsPopupManager.OnChineseCoversionCompletedListener() {
							@Override
							public void onCompleted() {
								// The helper is reopened on the same path so later reads go
								// through a new handle after the conversion, and reading restarts
								// at offset 0.
								fileHelper.close();
								fileHelper = new RandomAccessFileHelper(bookMarkDetails.getFilePath());
								jumpToIndex(0L);
							}
						}).popupWindow();
				openOptionsMenu();
			}
		});

		updatePercentage();
	}

	@Override
	protected void onStart() {
		Trace.d(TAG, "onStart");
		super.onStart();
	};

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		super.onSharedPreferenceChanged(sharedPreferences, key);
	}

	@Override
	protected void onResume() {
		Trace.d(TAG, "onResume");
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		fileHelper.close();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// A plain-text book has no table of contents, so that item is dropped from the inherited
		// menu.
		menu.removeItem(R.id.toc);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		// Handle item selection
		if (popup != null && popup.isShowing()) {
			popup.dismiss();
		}
		switch (item.getItemId()) {
			case R.id.charset:
				CharsetSettingsPopupManager charsetSettingManager = new CharsetSettingsPopupManager(this, bookView);
				charsetSettingManager.popupWindow(bookMarkDetails, new CharsetSettingsPopupManager.OnCharsetChangedListener() {
					@Override
					public void onCharsetChanged(String charset) {
						// Re-reads from the same byte offset so the page is decoded with the new
						// charset.
						jumpToIndex(bookMarkDetails.getIndex());
					}
				});
				break;
			case R.id.manualBookmark:
				Intent intent = new Intent(this, ManualBookmarkActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("bookMarkDetails", bookMarkDetails);
				bundle.putString("fileFormat", FileFormat.TXT);
				// The text now on screen is passed along as the bookmark's description.
				bundle.putString("description", bookView.getText().toString());
				bundle.putString("percentage", percentageView.getText().toString());
				intent.putExtras(bundle);
				startActivity(intent);
				break;

			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	@Override
	protected void nextPage(View v) {
		long index = 0;

		try {
			// byte-length in its encoding, not String length
			index = bookMarkDetails.getIndex() + bookView.getText().toString().getBytes(bookMarkDetails.getCharset()).length;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// An offset at or past the file size means nothing is left to show.
		if (index >= bookMarkDetails.getFileSize()) {
			Toast.makeText(this, getApplicationContext().getString(R.string.reached_last_page), Toast.LENGTH_SHORT).show();
		} else {
			// The flip animation starts before jumpToIndex replaces the text.
			PageChangingAnimationManager.flip(bookView, dummyBookView, true);
			jumpToIndex(index);
		}
	}

	/**
	 * Reads through the shared fileHelper rather than reopening the file. For example, offset 1000
	 * with a buffer of 2048 reads bytes 1000 to 3048, and the result is then trimmed to the
	 * visible lines.
	 */
	private void jumpToIndex(long index) {
		bookMarkDetails.setIndex(index);
		try {
			bookView.setText(fileHelper.readAsString(index, index + textBufferSize, bookMarkDetails.getCharset()));
			bookView.setText(getVisibleText(true));
			HighlightManager.instance().highlight();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		updatePercentage();
	}

	@Override
	protected void jumpTo(float percentage) {
		if (percentage == 0) {
			jumpToIndex(0L);
		} else {
			// byte-length in its encoding, not String length
			int estimatedIndex = (int) FloatMath.floor(bookMarkDetails.getFileSize() * percentage);
			int index = 0;
			try {
				// skip leading unreadable chars
				String text;
				while (true) {
					text = IOUtils.readFileAsString(book, "r", estimatedIndex, estimatedIndex + textBufferSize, bookMarkDetails.getCharset());
					if (text.length() > 0) {
						Trace.i(TAG, "text.charAt(0): " + text.charAt(0));
					}
					if (text.length() == 0 || text.charAt(0) != '\ufffd') {
						break;
					} else {
						// move past a partially read character
						estimatedIndex++;
					}
				}
				// start from the beginning of the next line, skipping the "\n"
				if (text.indexOf('\n') != -1) {
					// Byte length of the text up to and including the first newline, e.g.
					// "abcde\n" in a single-byte charset gives 6.
					index = text.substring(0, text.indexOf('\n')).getBytes(bookMarkDetails.getCharset()).length
							+ "\n".getBytes(bookMarkDetails.getCharset()).length;
				}
				// Example: estimatedIndex 250000, 5 bytes before the newline and a 1-byte newline
				// give 250006. Without a newline in the buffer, the page starts at estimatedIndex.
				index = estimatedIndex + index;
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			jumpToIndex(index);
		}
	}

	@Override
	protected void previousPage(View v) {
		if (canLoadPreviousText) {
			if (bookMarkDetails.getIndex() == 0L) {
				Toast.makeText(this, getApplicationContext().getString(R.string.reached_first_page), Toast.LENGTH_SHORT).show();
			} else {
				PageChangingAnimationManager.flip(bookView, dummyBookView, false);
				canLoadPreviousText = false;
				// Reads up to one buffer of bytes ending at the current offset. For example,
				// offset 1500 with a buffer of 2048 gives -548, which is clamped to 0, so bytes 0
				// to 1500 are read.
				long index = bookMarkDetails.getIndex() - textBufferSize;
				if (index < 0) {
					index = 0L;
				}
				try {
					// The untrimmed text is drawn transparent so it is not seen before the delayed
					// step cuts it to the last visible lines.
					bookView.setTextColor(Color.TRANSPARENT);
					bookView.setText(IOUtils.readFileAsString(book, "r", index, bookMarkDetails.getIndex(), bookMarkDetails
							.getCharset()));
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
				// The short delay gives bookView time to lay out the new text before
				// getVisibleText reads its line positions.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						TxtActivity.this.bookView.setText(getVisibleText(false));
						TxtActivity.this.bookView.setTextColor(dummyBookView.getCurrentTextColor());
						try {
							// re-calculate index
							long index = bookMarkDetails.getIndex()
									- getVisibleText(false).toString().getBytes(bookMarkDetails.getCharset()).length;
							bookMarkDetails.setIndex((index < 0L) ? 0L : index);
							HighlightManager.instance().highlight();
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						updatePercentage();
						canLoadPreviousText = true;
					}
				}, 10L);
			}
		}
	}

	protected CharSequence getVisibleText(boolean readForward) {
		int start, end;
		Layout layout = bookView.getLayout();
		if (readForward) {
			start = layout.getLineStart(0);
			end = layout.getLineEnd(getVisibleLinesCount(layout.getLineCount()) - 1);
		} else {
			int firstLine = layout.getLineCount() - getVisibleLinesCount(layout.getLineCount());
			if (firstLine < 0) {
				firstLine = 0;
			}
			start = layout.getLineStart(firstLine);
			end = layout.getLineEnd(layout.getLineCount() - 1);
		}
		return bookView.getText().subSequence(start, end);
	}

	protected int getVisibleLinesCount(int lineCount) {
		return (lineCount > bookView.maxLineCount) ? bookView.maxLineCount : lineCount;
	}

	public void test(View v) {
		Trace.e("VisibleText length", getVisibleText(true).toString().getBytes().length + "");
		Trace.e("Visible Text:", getVisibleText(true).toString());

	}

	/**
	 * The formatted string is parsed back, so the stored percentage equals the one displayed. For
	 * example, offset 250006 in a 1000000-byte file gives 25.0006 before formatting.
	 */
	private void updatePercentage() {
		long index = bookMarkDetails.getIndex();
		long fileSize = bookMarkDetails.getFileSize();
		double percentage = (double) index / fileSize * 100;
		String percentageString = numberFormat.format(percentage);
		percentageView.setText(percentageString + "%");
		Trace.i(TAG, "percentageString: " + percentageString);
		bookMarkDetails.setPercentage(Float.valueOf(percentageString));
	}

	@Override
	protected void popupJumpToWindow() {
		popup = new JumpToPopupManager(this, bookView, bookMarkDetails, new OnJumpToProgressChangedListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The seek bar progress is divided by the file size to give the fraction jumpTo
				// expects.
				jumpTo((float) progress / bookMarkDetails.getFileSize());
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		}, new JumpToPopupManager.OnSearchListener() {
			@Override
			public void onSearch(String searchValue) {
				// A search is not started while the loading dialog from another task is showing.
				if (!loadingDialog.isShowing()) {
					new SearchTextTask().execute(searchValue);
				}
			}
		}).popupWindow(-1F);
	}

	/**
	 * Searches the file in the background for the given text. It starts at the current offset and
	 * wraps around to the beginning, then jumps to the match and marks it.
	 */
	public class SearchTextTask extends AsyncTask<String, Void, Long> {

		long startTime;
		String text;

		public SearchTextTask() {
			super();
			this.startTime = System.currentTimeMillis();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showLoadingDialog(loadingDialog.getContext().getString(R.string.searching) + " ...");
		}

		@Override
		protected Long doInBackground(String... params) {
			text = params[0];
			String charset = bookMarkDetails.getCharset();
			String filePath = bookMarkDetails.getFilePath();
			long index = bookMarkDetails.getIndex();

			try {
				// Reads exactly as many bytes as the query takes in the charset, to check whether
				// the page already starts with a match.
				String meaturedText = IOUtils.readFileAsString(filePath, "r", index, index + text.getBytes(charset).length, charset);
				Trace.i(TAG, "meaturedText: " + meaturedText);
				if (meaturedText.length() != text.length()) {
					Trace.e(TAG, "meaturedText length incorrect: " + meaturedText + ", char length: " + meaturedText.length());
				}
				if (text.equalsIgnoreCase(meaturedText)) {
					// skip the match already at the current index
					index = index + text.getBytes(charset).length;
					Trace.i(TAG, "search index: " + index + ", length: " + text.getBytes(charset).length);
				}
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			// Searches from the current offset first, with -1 passed as the end bound. If nothing
			// is found, it searches again from 0 up to the current offset, so the search wraps
			// around once. -1 after both searches means no match.
			long indexOfText = FileUtils.searchForByteIndex(filePath, text, index, -1, charset);
			if (indexOfText == -1) {
				indexOfText = FileUtils.searchForByteIndex(filePath, text, 0L, index, charset);
			}
			Trace.i(TAG, "FileUtils.scanForIndex: " + indexOfText);
			return indexOfText;
		}

		@Override
		protected void onPostExecute(Long result) {
			if (result >= 0) {
				// After the jump the page starts at the match, so the span from 0 to the query's
				// character length covers the matched text.
				jumpToIndex(result);
				bookView.getText().setSpan(SELECTED_REGION_SPAN, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			} else {
				Toast.makeText(TxtActivity.this, text + " not found.", Toast.LENGTH_SHORT).show();
			}
			// The dialog is dismissed whether or not a match was found.
			loadingDialog.dismiss();
			Trace.i("SearchTextAsynTask", "======== Completed. " + (System.currentTimeMillis() - startTime) + " ms.");
		}
	}
}

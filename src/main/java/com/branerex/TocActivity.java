/*
 * Shows a book's table of contents as a list, highlights the chapter that holds the reader's
 * current split file, and reopens the reader at a tapped chapter. LoadTocTask runs initialise off
 * the UI thread to read the stored entries, then binds the adapter and highlights one entry. If
 * the stored list is empty, or has a single entry not named as the first page, PopulateTocTask
 * scans the start of each split file for headings, saves the result and refills tocItemList in
 * place. loadingDialog is opened by LoadTocTask and closed by whichever task finishes the load.
 */
package com.branerex;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Layout;
import android.text.ParcelableSpan;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import com.velmelia.android.Trace;
import com.velmelia.common.io.FileFormat;
import com.velmelia.common.io.RandomAccessFileHelper;
import com.velmelia.common.utils.StringUtils;
import com.branerex.adapter.TocListAdapter;
import com.branerex.book.BookFile;
import com.branerex.book.BookInfo;
import com.branerex.book.SelectableTOCItem;
import com.branerex.bookmark.BookMarkDetails;
import com.branerex.epub.EpubInfo;
import com.branerex.manager.ApplicationManager;
import com.branerex.utils.HtmlUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TocActivity extends ListActivity {
	/**
	 * Replaced once by initialise; after that it is only cleared and refilled in place, so the
	 * adapter built on it sees the changes.
	 */
	private List<SelectableTOCItem> tocItemList;
	private TocListAdapter adapter;
	private ProgressDialog loadingDialog;
	private BookMarkDetails bookMarkDetails;
	/**
	 * Read from the intent; it picks the entry highlighted on first load.
	 */
	private int currentSplittedFileNumber;

	/**
	 * The fileSizeArray holds for each splitted file the number of bytes.
	 */
	private String[] fileSizeArray;

	/**
	 * An EpubInfo for EPUB books and a BookInfo otherwise; either way it is filled from the book's
	 * stored info properties.
	 */
	private BookInfo bookInfo;

	/**
	 * The fileNumberToHrefMapper maps splitted file number to its content
	 * href; it is only set for EPUB books.
	 */
	private HashMap<Integer, String> fileNumberToHrefMapper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getListView().setBackgroundResource(R.drawable.shelf_bg);
		getListView().setCacheColorHint(Color.TRANSPARENT);

		new LoadTocTask().execute();
	}

	/**
	 * Runs on the background thread from LoadTocTask; the intent must carry both the
	 * "bookMarkDetails" and "currentSplittedFileNumber" extras, or the unboxing to int fails.
	 */
	private void initialise() {
		Intent intent = getIntent();
		bookMarkDetails = (BookMarkDetails) intent.getExtras().getSerializable("bookMarkDetails");

		BookFile<BookInfo> bookFile = new BookFile<BookInfo>(bookMarkDetails.getFilePath());
		if (FileFormat.EPUB.equalsIgnoreCase(bookMarkDetails.getFileExtension())) {
			bookInfo = new EpubInfo();
			bookInfo.populateProperties(bookFile.loadInfoProperties());
			// Only this branch sets the mapper, so a null mapper later marks a non-EPUB book in
			// populateToc.
			this.fileNumberToHrefMapper = ((EpubInfo) bookInfo).getFileNumberToHrefMapper();
		} else {
			bookInfo = new BookInfo();
			bookInfo.populateProperties(bookFile.loadInfoProperties());
		}

		currentSplittedFileNumber = (Integer) intent.getExtras().getSerializable("currentSplittedFileNumber");
		fileSizeArray = bookInfo.getFileSizeArray();
		tocItemList = bookInfo.getTocItemList();
		tocItemList = getSelectedTocItemList(currentSplittedFileNumber, tocItemList);
	}

	/**
	 * Must run on the UI thread after the adapter is set.
	 */
	private void updateAndHighlightTocList() {
		adapter.notifyDataSetChanged();

		for (int i = 0; i < tocItemList.size(); i++) {
			if (tocItemList.get(i).isSelected()) {
				int index = i;
				// Scrolls so up to three entries show above the selected one: selected at 7
				// scrolls to 4, while selected at 2 scrolls to 2.
				if (i >= 3) {
					index -= 3;
				}

				setSelection(index);
				break;
			}
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The list position indexes tocItemList directly.
		SelectableTOCItem selectedTocItem = tocItemList.get(position);
		Intent intent = ApplicationManager.getIntentByFileFormat(bookMarkDetails.getFileExtension());
		// Reuses a reader already in the task stack and closes whatever sits above it.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		Bundle b = new Bundle();
		// Changes the shared bookMarkDetails so the reader opens the chapter's split file at index
		// 0.
		bookMarkDetails.setFileNumber(selectedTocItem.getSplitFileNumber());
		bookMarkDetails.setIndex(0, true);
		b.putSerializable("bookMarkDetails", bookMarkDetails);
		intent.putExtras(b);
		startActivity(intent);
	}

	/**
	 * Needs fileSizeArray from initialise, one entry per split file. Entries are added in
	 * ascending file number, the order getSelectedTocItemList relies on.
	 */
	private ArrayList<SelectableTOCItem> populateToc(BookMarkDetails details) {
		ArrayList<SelectableTOCItem> tocItemList = new ArrayList<SelectableTOCItem>();
		BookFile<BookInfo> bookFile = new BookFile<BookInfo>(details.getFilePath());
		TextPaint textPaint = new TextPaint();
		Spanned cleanedText = null;
		for (int i = 0; i < fileSizeArray.length; i++) {
			/* Only get first 2k for checking the header. */
			File file = new File(bookFile.getSplittedFilePath(i));
			RandomAccessFileHelper fileHelper = new RandomAccessFileHelper(file);
			String html = null;
			SelectableTOCItem tocItem = new SelectableTOCItem();
			try {
				// Reads at most 2048 bytes from the start of the file.
				byte[] data = fileHelper.read(0, 2 * 1024);
				html = new String(data, details.getCharset());
				html = HtmlUtils.cleanHtml(html);
				cleanedText = Html.fromHtml(html);
			} catch (Exception e) {
				Trace.e(TAG, e.getMessage(), e);
				// The previous file's text must not stand in for this one.
				cleanedText = null;
			}
			// Reached on failure too, because the catch block swallows the exception.
			fileHelper.close();
			Spanned firstLineText = measureFirstLineText(cleanedText, textPaint);

			// A file whose start gives no line, or an empty one, adds no entry.
			if (firstLineText == null || firstLineText.length() == 0) {
				continue;
			}

			// For EPUB, every file listed in the mapper with a non-empty first line becomes an
			// entry named after that line.
			if (fileNumberToHrefMapper != null) {
				if (fileNumberToHrefMapper.containsKey(i)) {
					tocItem.setChapterName(StringUtils.trim(firstLineText.toString()));
					tocItem.setSplitFileNumber(i);
					tocItemList.add(tocItem);
				}
			} else {
				// A bold or bold italic style marks a heading. Any absolute or relative size
				// span also marks a heading.
				if (containsTypefaces(firstLineText, Typeface.BOLD, Typeface.BOLD_ITALIC)
						|| containsSpans(firstLineText, new Class[] { AbsoluteSizeSpan.class, RelativeSizeSpan.class })
						|| isHeaderText(firstLineText.toString())) {
					tocItem.setChapterName(StringUtils.trim(firstLineText.toString()));
					tocItem.setSplitFileNumber(i);
					tocItemList.add(tocItem);
				}
			}
		}

		// With no headings found, one entry pointing at file 0 is added.
		if (tocItemList.size() == 0) {
			SelectableTOCItem tocItem = new SelectableTOCItem();
			tocItem.setChapterName(getString(R.string.first_page));
			tocItem.setSplitFileNumber(0);
			tocItemList.add(tocItem);
		}

		// A lone entry is always named as the first page, so LoadTocTask's check on the next open
		// treats the stored list as complete and skips the rescan.
		if (tocItemList.size() == 1) {
			tocItemList.get(0).setChapterName(getString(R.string.first_page));
		}

		return tocItemList;
	}

	/**
	 * Returns true as soon as any one of the given span classes occurs anywhere in the text.
	 */
	private boolean containsSpans(Spanned text, Class<? extends ParcelableSpan>... spanClazzArray) {
		boolean contains = false;
		int length = text.length();
		for (int i = 0; i < spanClazzArray.length; i++) {
			ParcelableSpan spans[] = text.getSpans(0, length, spanClazzArray[i]);
			if (spans.length > 0) {
				Trace.d(TAG, "Span: " + spanClazzArray[i].getSimpleName() + " found.");
				contains = true;
				break;
			}
		}
		return contains;
	}

	private boolean containsTypefaces(Spanned text, int... typefaces) {
		boolean contains = false;
		int length = text.length();
		// Only the first StyleSpan is compared, so text with an italic span followed by a bold one
		// returns false.
		StyleSpan spans[] = text.getSpans(0, length, StyleSpan.class);
		if (spans.length == 0) {
			return false;
		}

		for (int i = 0; i < typefaces.length; i++) {
			if (spans[0].getStyle() == typefaces[i]) {
				contains = true;
				Trace.d(TAG, "typeface: " + typefaces[i] + " found.");
				break;
			}
		}
		return contains;
	}

	/**
	 * Three tests in turn: text starting with an English letter that is unchanged by upper-casing
	 * and trimming, e.g. "INTRODUCTION" but not "Introduction"; a "CHAPTER" prefix after
	 * upper-casing or the 第…章 markers; or text that parses as an integer. The caller ensures the
	 * text is non-empty, so charAt(0) has a character to read.
	 */
	private boolean isHeaderText(String text) {
		boolean isHeader = false;
		String tempText = StringUtils.trim(text.toUpperCase());
		if (StringUtils.isEnglishLetter(text.charAt(0)) && tempText.equals(text)) {
			isHeader = true;
		} else {
			if (tempText.startsWith("CHAPTER") || text.startsWith("第") || text.endsWith("章")) {
				isHeader = true;
			} else {
				try {
					// Trimmed text such as "12" or "-5" parses and counts as a heading.
					Integer.valueOf(tempText);
					isHeader = true;
				} catch (NumberFormatException e) {
					Trace.i(TAG, text + " is not a Number");
				}
			}
		}

		return isHeader;
	}

	/**
	 * Returns the first laid-out line that holds a letter or digit. If no line does, it returns
	 * the last line that could be cut out, or null for null input.
	 */
	public static Spanned measureFirstLineText(Spanned text, TextPaint textPaint) {
		Spanned firstLineText = null;

		if (text == null) {
			return firstLineText;
		}

		// A fixed 800-pixel width keeps the line breaks independent of the screen size.
		Layout layout = new StaticLayout(text, textPaint, 800, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0f, true);
		for (int i = 0; i < layout.getLineCount(); i++) {
			try {
				firstLineText = new SpannableString(text.subSequence(layout.getLineStart(i), layout.getLineEnd(i)));
			} catch (IndexOutOfBoundsException e) {
				Trace.e(TAG, "no text found for the line at " + i + "/" + layout.getLineCount() + ", maybe an image.");
				// The previous line's text is kept while the loop moves on.
				continue;
			}

			char[] charArray = firstLineText.toString().trim().toCharArray();
			boolean atLeastOneCharIsLetterOrDigit = false;
			for (int j = 0; j < charArray.length; j++) {
				if (Character.isLetterOrDigit(charArray[j])) {
					atLeastOneCharIsLetterOrDigit = true;
					break;
				}
			}

			if (atLeastOneCharIsLetterOrDigit) {
				break;
			}
		}

		return firstLineText;
	}

	/**
	 * This method finds and highlight the current chapter in the given
	 * tocItemList.
	 * 
	 * @param fileNumber
	 *            the splitFileNumber for the current position
	 * @param tocItemList
	 * @return The highlighted tocItemList.
	 */
	public static List<SelectableTOCItem> getSelectedTocItemList(int fileNumber, List<SelectableTOCItem> tocItemList) {
		// An empty list comes back unchanged, with nothing selected.
		if (tocItemList.size() == 0) {
			return tocItemList;
		}
		// All flags are cleared first, so at most one entry ends up selected.
		for (SelectableTOCItem selectableTocItem : tocItemList) {
			selectableTocItem.setSelected(false);
		}

		int lastFileNumber = tocItemList.get(tocItemList.size() - 1).getSplitFileNumber();
		// A file past the last entry's file belongs to the last chapter: with entries at 0, 5 and
		// 9, file 12 selects the entry at 9.
		if (fileNumber > lastFileNumber) {
			tocItemList.get(tocItemList.size() - 1).setSelected(true);
			return tocItemList;
		}

		for (int i = 0; i < tocItemList.size(); i++) {
			SelectableTOCItem selectableTocItem = tocItemList.get(i);
			if (fileNumber == selectableTocItem.getSplitFileNumber()) {
				selectableTocItem.setSelected(true);
				return tocItemList;
			}

			// With entries at 0, 5 and 9, file 7 selects the entry at 5. On the last entry
			// fileNumber cannot exceed its number, so the first test fails and get(i + 1) is never
			// reached. A file before the first entry's file selects nothing.
			if ((fileNumber > selectableTocItem.getSplitFileNumber())
					&& (fileNumber < tocItemList.get(i + 1).getSplitFileNumber())) {
				selectableTocItem.setSelected(true);
				Trace.i(TAG, selectableTocItem.getChapterName() + " selected.");
				return tocItemList;
			}
		}
		return tocItemList;
	}

	private static final String TAG = "TocActivity";

	/**
	 * Also resets the list's selection flags; returns null when no entry gets selected.
	 */
	public static String getSelectedChapter(int fileNumber, List<SelectableTOCItem> tocItemList) {
		tocItemList = getSelectedTocItemList(fileNumber, tocItemList);
		String chapter = null;
		for (SelectableTOCItem tocItem : tocItemList) {
			if (tocItem.isSelected()) {
				chapter = tocItem.getChapterName();
				break;
			}
		}

		return chapter;
	}

	public class LoadTocTask extends AsyncTask<Void, String, List<SelectableTOCItem>> {
		long startTime = System.currentTimeMillis();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Shows an indeterminate dialog that PopulateTocTask reuses when a rescan follows.
			loadingDialog = ProgressDialog.show(TocActivity.this, "", getApplicationContext().getString(R.string.loading) + " ...", true);
			loadingDialog.setIcon(android.R.drawable.ic_dialog_info);
			loadingDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		}

		@Override
		protected List<SelectableTOCItem> doInBackground(Void... params) {
			initialise();
			// The result reaches onPostExecute through fields, not the return value.
			return null;
		}

		@Override
		protected void onPostExecute(List<SelectableTOCItem> result) {
			adapter = new TocListAdapter(TocActivity.this.getApplicationContext(),
					R.layout.toclist_item, tocItemList);

			setListAdapter(adapter);
			updateAndHighlightTocList();

			Trace.i(TAG, "tocItemList size: " + tocItemList.size());

			if (tocItemList.size() > 100) {
				getListView().setFastScrollEnabled(true);
			}

			// A rescan is needed when the list is empty, or when it holds one entry not named as
			// the first page.
			if (tocItemList.size() == 0 || (tocItemList.size() == 1 && !tocItemList.get(0).getChapterName().equals(getString(R.string.first_page)))) {
				new PopulateTocTask().execute();
			} else {
				loadingDialog.cancel();
			}
		}
	}

	public class PopulateTocTask extends AsyncTask<Void, String, List<SelectableTOCItem>> {
		long startTime = System.currentTimeMillis();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingDialog.setMessage(getApplicationContext().getString(R.string.index_toc) + " ...");
			// Keeps the screen on so the device does not sleep during the scan.
			getListView().setKeepScreenOn(true);

		}

		@Override
		protected List<SelectableTOCItem> doInBackground(Void... params) {
			return TocActivity.this.populateToc(bookMarkDetails);
		}

		@Override
		protected void onPostExecute(List<SelectableTOCItem> result) {
			loadingDialog.cancel();
			getListView().setKeepScreenOn(false);
			tocItemList.clear();
			// The highlight now uses the bookmark's file number, which the earlier load did not
			// use.
			tocItemList.addAll(getSelectedTocItemList(bookMarkDetails.getFileNumber(), result));
			BookFile<BookInfo> bookFile = new BookFile<BookInfo>(bookMarkDetails.getFilePath());
			// Saving the scanned list lets later opens load it directly and skip the scan.
			bookFile.storeTocProperty(tocItemList);
			updateAndHighlightTocList();
			Trace.i("PopulateTocTask", "======== Completed. " + (System.currentTimeMillis() - startTime) + " ms.");

		}
	}
}

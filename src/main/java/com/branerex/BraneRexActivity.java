/*
 * Routes an incoming view intent to a reader screen for the file it names, or to the bookshelves
 * when the intent or file is unusable. All checks run in onStart: the intent needs both a data URI
 * and a MIME type, and the file must exist and be nonempty. Any failure calls gotoBookShelves and
 * returns early. Otherwise the file extension selects the reader activity. Bookmark details for
 * the file are then passed as a serializable extra, and this activity finishes.
 */
package com.branerex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velmelia.android.Trace;
import com.velmelia.common.io.FileFormat;
import com.velmelia.common.io.FileUtils;
import com.branerex.bookmark.BookMarkDetails;
import com.branerex.bookmark.BookMarkManager;
import com.branerex.mobi.MobiFile;

import java.io.File;

public class BraneRexActivity extends Activity {
	private static final String TAG = BraneRexActivity.class.getName();
	protected BookMarkDetails bookMarkDetails;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Trace.d(TAG, "onCreate: ");
	}

	@Override
	protected void onStart() {
		Trace.i(TAG, "onStart");
		super.onStart();

		Intent intent = getIntent();
		// Both the URI and the type must be present, so an intent that carries only a path is
		// still sent to the bookshelves.
		if (intent.getData() == null || intent.getType() == null) {
			gotoBookShelves();
			return;
		}

		String filePath = intent.getData().getPath();
		File bookFile = new File(filePath);
		if (!bookFile.exists()) {
			gotoBookShelves();
			return;
		}

		// An empty file is rejected like a missing one, so no reader is opened on a zero-byte
		// book.
		if (bookFile.length() == 0) {
			gotoBookShelves();
			return;
		}

		Trace.i(TAG, "Intent.ACTION_VIEW - filePath:" + filePath + "Data: "
				+ intent.getData() + ", Type: " + intent.getType());
		// Compared case-insensitively, so "BOOK.EPUB" and "book.epub" both open EpubActivity.
		String fileFormat = FileUtils.getFileExtenstion(filePath);
		Intent readerIntent;
		if (FileFormat.EPUB.equalsIgnoreCase(fileFormat)) {
			readerIntent = new Intent(this, EpubActivity.class);
		} else if (MobiFile.isMobiFormat(fileFormat)) {
			readerIntent = new Intent(this, MobiActivity.class);
		} else if (FileFormat.UMD.equalsIgnoreCase(fileFormat)) {
			readerIntent = new Intent(this, UmdActivity.class);
		} else if (FileFormat.TXT.equalsIgnoreCase(fileFormat)) {
			readerIntent = new Intent(this, TxtActivity.class);
		} else {
			readerIntent = new Intent(this, TxtActivity.class);
		}

		// Built only after every check has passed, so it always describes an existing, nonempty
		// file.
		bookMarkDetails = BookMarkManager.createBookMarkDetails(new File(
				filePath));

		Bundle bundle = new Bundle();
		bundle.putSerializable("bookMarkDetails", bookMarkDetails);
		readerIntent.putExtras(bundle);
		// If the chosen reader is already in the task, the activities above it are cleared rather
		// than a second copy being stacked.
		readerIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(readerIntent);
		finish();
	}

	@Override
	protected void onResume() {
		Trace.i(TAG, "onResume");
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		Trace.i(TAG, "onDestroy");
		super.onDestroy();
	}

	/**
	 * The shared exit for every rejected intent in onStart.
	 */
	private void gotoBookShelves() {
		Intent shelvesIntent = new Intent(this, BookShelvesActivity.class);
		shelvesIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(shelvesIntent);
		// Finishing keeps this routing screen off the back stack, so back leaves the bookshelves.
		finish();
	}
}

/*
 * Robolectric tests that write a synthetic UMD book to emulated external storage, then drive
 * UmdActivity, TocActivity, FilesListActivity and BookShelvesActivity against it and inspect the
 * data files the app leaves beside the book. setUp resets the bookmark singleton, the browser
 * folder and the cover cache, then rewrites journey.umd with buildUmd and deletes its data
 * directory, so every test starts from a book that has never been parsed. The open helpers launch
 * UmdActivity with a serialized BookMarkDetails extra and block until the reader shows text,
 * because every assertion reads the page. buildUmd assembles '#' function blocks and '$' data
 * blocks through the function, data and le helpers, all integers little-endian.
 */
package com.branerex.umd;

import static com.branerex.TestSupport.bookText;
import static com.branerex.TestSupport.setStatic;
import static com.branerex.TestSupport.turnPage;
import static com.branerex.TestSupport.turnUntil;
import static com.branerex.TestSupport.waitFor;
import static com.branerex.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.branerex.BookShelvesActivity;
import com.branerex.FilesListActivity;
import com.branerex.R;
import com.branerex.TocActivity;
import com.branerex.UmdActivity;
import com.branerex.book.BookFile;
import com.branerex.book.SelectableTOCItem;
import com.branerex.bookmark.BookMarkDetails;
import com.branerex.bookmark.BookMarkManager;
import com.branerex.shelves.BookCoverManager;
import com.velmelia.common.io.IOUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.zip.Deflater;

/**
 * The UMD jobs: open, reopen at the saved page, TOC, shelf cover, import. The book is built here:
 * two CJK chapters (the second over 43008 bytes as split HTML, so it is cut in two files), about
 * 52 KB of text (two zlib content blocks) and a red cover.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UmdTest {

	private static final String TITLE = "远行之书";
	private static final String[] CHAPTERS = { "第一章 开端", "第二章 远行" };
	/**
	 * Each pattern's %d is the line index, so every line is distinct and a page can be placed by
	 * the number it shows.
	 */
	private static final String[] LINES = { "开端的文字，第%d行。", "远行的路上风景很好，第%d行。" };
	/**
	 * In UTF-16LE with the U+2029 ending, chapter 1 takes 7580 bytes (10×22 + 90×24 + 200×26) and
	 * chapter 2 takes 48180 bytes, so the text totals 55760 bytes.
	 */
	private static final int[] LINE_COUNTS = { 300, 1400 };

	/**
	 * Path of the generated book, written again before every test.
	 */
	private File umd;

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Nulling the static manager keeps a bookmark manager from an earlier test from carrying
		// over.
		setStatic(BookMarkManager.class, "bookMarkManager", null);
		// the browser reopens the folder it showed last; start at the card
		setStatic(FilesListActivity.class, "CURRENT_DIRECTORY", null);
		// Emptied so shelfShowsTheUmdCover must build the cover itself instead of getting a cached
		// one.
		BookCoverManager.COVER_CACHE.clear();
		File dir = new File(Environment.getExternalStorageDirectory(), "books");
		dir.mkdirs();
		umd = new File(dir, "journey.umd");
		write(umd, buildUmd());
		// Removing the parsed data forces the next open or import to read journey.umd from
		// scratch.
		IOUtils.deleteDiretory(BookFile.populateFileDataDirectory(umd.getPath()));
	}

	@Test
	public void openSplitsChaptersAndShowsFirstPage() throws Exception {
		ActivityController<UmdActivity> controller = open(BookMarkManager.createBookMarkDetails(umd));
		UmdActivity activity = controller.get();

		assertEquals(TITLE, ((TextView) activity.findViewById(R.id.bookTitle)).getText().toString());
		String firstPage = bookText(activity);
		assertTrue(firstPage, firstPage.startsWith(CHAPTERS[0]));
		assertTrue(firstPage, firstPage.contains(String.format(LINES[0], 0)));

		// chapter 1 is one file, chapter 2 is cut at a line end after 43008 bytes
		Properties info = new BookFile<>(umd.getPath()).loadInfoProperties();
		// Each TOC entry is the chapter name, "[-]", the index of its first split file, then
		// "[+]"; chapter 2 starts at file 1.
		assertEquals(CHAPTERS[0] + "[-]0[+]" + CHAPTERS[1] + "[-]1[+]", info.getProperty("TOC"));
		String[] sizes = info.getProperty("FileSize").split("\\[\\+\\]");
		// Three sizes, one per split file: chapter 1 fits one file and chapter 2 spans two.
		assertEquals(3, sizes.length);
		UmdFile umdFile = new UmdFile(umd.getPath());
		for (int i = 0; i < sizes.length; i++) {
			// Every recorded size must match the length on disk of the split file with the same
			// index.
			assertEquals(new File(umdFile.getSplittedFilePath(i)).length(), Long.parseLong(sizes[i]));
		}
		// Split files are read back as UTF-16BE, although the book stores its text as UTF-16LE.
		String cut = umdFile.loadSplittedFile(1, "UTF-16BE");
		assertTrue(Integer.parseInt(sizes[1]) > 43008);
		assertTrue(cut.startsWith("<h3>" + CHAPTERS[1] + "</h3>"));
		// File 1 is longer than 43008 bytes and still ends on a complete line, so the cut falls at
		// a line end past that size.
		assertTrue(cut.endsWith("。<br/>"));
		// File 2 opens with the start of a chapter 2 line, so no line is split across files.
		assertTrue(umdFile.loadSplittedFile(2, "UTF-16BE").startsWith("远行的路上"));

		// page turns go on into chapter 2
		String page = turnUntil(activity, CHAPTERS[1]);
		assertTrue(page, page.startsWith(CHAPTERS[1]));
	}

	@Test
	public void reopenAtSavedPage() throws Exception {
		ActivityController<UmdActivity> controller = open(BookMarkManager.createBookMarkDetails(umd));
		// One page past the chapter start leaves the reader inside split file 1 at a nonzero
		// index, which the reopen must restore.
		turnUntil(controller.get(), CHAPTERS[1]);
		String saved = turnPage(controller.get());
		// The activity runs all the way to destroy before the stored bookmark is read.
		controller.pause().stop().destroy();

		BookMarkDetails bookmark = BookMarkManager.getInstance().getBookMarkDetails(umd.getPath());
		assertEquals(1, bookmark.getFileNumber());
		assertTrue(bookmark.getIndex() > 0);

		// New details built from the path alone, as a fresh open would build them; the reader must
		// still land on the saved page.
		UmdActivity reopened = open(BookMarkManager.createBookMarkDetails(umd)).get();
		assertEquals(saved, bookText(reopened));
		assertEquals(TITLE, new UmdFile(umd.getPath()).loadInfoProperty("Title"));
	}

	@Test
	public void tocListsChaptersAndJumps() throws Exception {
		UmdActivity activity = open(BookMarkManager.createBookMarkDetails(umd)).get();
		// The menu click only records the TocActivity intent, so the test launches it by hand.
		shadowOf(activity).clickMenuItem(R.id.toc);
		Intent tocIntent = shadowOf(activity).getNextStartedActivity();
		assertEquals(TocActivity.class.getName(), tocIntent.getComponent().getClassName());

		TocActivity toc = Robolectric.buildActivity(TocActivity.class, tocIntent).setup().get();
		final ListView list = toc.getListView();
		// The chapter list arrives later, so the test waits until the adapter is set.
		waitFor(() -> list.getAdapter() != null);
		assertEquals(2, list.getAdapter().getCount());
		for (int i = 0; i < 2; i++) {
			assertEquals(CHAPTERS[i], ((SelectableTOCItem) list.getAdapter().getItem(i)).getChapterName());
		}

		// Clicking chapter 2 must yield details pointing at split file 1, the same index the TOC
		// property gives.
		shadowOf(list).performItemClick(1);
		Intent jump = shadowOf(toc).getNextStartedActivity();
		BookMarkDetails details = (BookMarkDetails) jump.getExtras().getSerializable("bookMarkDetails");
		assertEquals(1, details.getFileNumber());
		// Resolving through the package manager confirms that the jump intent reaches UmdActivity.
		assertEquals(UmdActivity.class.getName(),
				RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(jump, 0).activityInfo.name);
		UmdActivity jumped = open(Robolectric.buildActivity(UmdActivity.class, jump)).get();
		assertTrue(bookText(jumped).startsWith(CHAPTERS[1]));
	}

	@Test
	public void shelfShowsTheUmdCover() throws Exception {
		// One open parses the book and records its bookmark, which the shelf code reads.
		open(BookMarkManager.createBookMarkDetails(umd)).pause();
		UmdFile umdFile = new UmdFile(umd.getPath());
		assertNotNull(umdFile.loadCoverImage());
		BookMarkDetails details = BookMarkManager.getInstance().getBookMarkDetails(umd.getPath());

		final ImageView imageView = new ImageView(RuntimeEnvironment.getApplication());
		BookShelvesActivity.fetchDrawableOnThread(details, imageView);
		// The cover is fetched on another thread, so the test waits until the view gets a
		// drawable.
		waitFor(() -> imageView.getDrawable() != null);

		Bitmap cover = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
		// The 30×40 red PNG comes back as a 123×160 shelf cover, and a point near its centre is
		// still red.
		assertEquals(123, cover.getWidth());
		assertEquals(160, cover.getHeight());
		assertEquals(Color.RED, cover.getPixel(50, 80));
		// the raw image gives way to the composed shelf cover
		assertNull(umdFile.loadCoverImage());
		assertNotNull(umdFile.loadCover());
	}

	@Test
	public void anUndecodableCoverGivesAPlainOne() throws Exception {
		open(BookMarkManager.createBookMarkDetails(umd)).pause();
		UmdFile umdFile = new UmdFile(umd.getPath());
		// Replaces the extracted cover.raw with bytes that no image decoder accepts.
		write(new File(umdFile.getFileDataDirectory(), "cover.raw"), "not an image".getBytes("UTF-8"));
		BookMarkDetails details = BookMarkManager.getInstance().getBookMarkDetails(umd.getPath());

		Bitmap cover = ((BitmapDrawable) BookCoverManager.loadCoverImage(details,
				RuntimeEnvironment.getApplication().getResources())).getBitmap();
		// A cover that cannot be decoded yields a bitmap the size of UNKNOWN_COVER_BITMAP.
		assertEquals(BookCoverManager.UNKNOWN_COVER_BITMAP.getWidth(), cover.getWidth());
		assertEquals(BookCoverManager.UNKNOWN_COVER_BITMAP.getHeight(), cover.getHeight());
	}

	@Test
	public void importFromBrowser() throws Exception {
		Activity browser = Robolectric.buildActivity(FilesListActivity.class).setup().get();
		ListView list = (ListView) browser.findViewById(R.id.fileListView);
		int position = 0;
		// Steps through the adapter's File items until it reaches the books folder.
		while (!umd.getParentFile().equals(list.getAdapter().getItem(position))) {
			position++;
		}
		// A long click on the folder, confirmed in the dialog, imports the books in it; the
		// browser finishes when the import is done.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(browser::isFinishing);

		BookMarkDetails details = BookMarkManager.getInstance().getBookMarkDetails(umd.getPath());
		// The imported bookmark records UTF-16BE, the same charset used above to read the split
		// files.
		assertEquals("UTF-16BE", details.getCharset());
		UmdFile umdFile = new UmdFile(umd.getPath());
		Properties info = umdFile.loadInfoProperties();
		assertEquals(TITLE, info.getProperty("Title"));
		assertEquals("佚名", info.getProperty("Author"));
		assertNotNull(umdFile.loadCoverImage());
		// Import extracts the info properties and the cover but no split files; those appear only
		// on the first open.
		assertFalse(BookFile.splittedFileExist(umd.getPath()));

		// the imported book opens from its bookmark
		UmdActivity activity = open(details).get();
		assertTrue(bookText(activity).startsWith(CHAPTERS[0]));
	}

	@Test
	public void notAUmdFileFailsAndLeavesNoData() throws Exception {
		File bad = new File(umd.getParentFile(), "bad.umd");
		// Content with no UMD structure at all.
		write(bad, "not a umd book".getBytes("UTF-8"));
		UmdActivity activity = Robolectric.buildActivity(UmdActivity.class, intent(BookMarkManager.createBookMarkDetails(bad)))
				.setup().get();
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(activity.getString(R.string.open_book_error), ShadowToast.getTextOfLatestToast());
		// A failed open must leave no data directory behind.
		assertFalse(BookFile.populateFileDataDirectory(bad.getPath()).exists());
	}

	// ---- helpers

	private static Intent intent(BookMarkDetails details) {
		// "bookMarkDetails" is the same extra key TocActivity uses for its jump intent.
		Bundle bundle = new Bundle();
		bundle.putSerializable("bookMarkDetails", details);
		return new Intent(RuntimeEnvironment.getApplication(), UmdActivity.class).putExtras(bundle);
	}

	private static ActivityController<UmdActivity> open(BookMarkDetails details) throws Exception {
		return open(Robolectric.buildActivity(UmdActivity.class, intent(details)));
	}

	private static ActivityController<UmdActivity> open(ActivityController<UmdActivity> controller) throws Exception {
		// setup runs create, start and resume before the wait for visible text.
		final UmdActivity activity = controller.setup().get();
		waitFor(() -> bookText(activity).length() > 0);
		return controller;
	}

	// ---- a compact UMD builder: '#' function blocks, '$' data blocks, little-endian

	private static byte[] buildUmd() throws Exception {
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		// offsets holds the 4-byte start of each chapter within text, and titles holds a length
		// byte plus the UTF-16LE name of each chapter.
		ByteArrayOutputStream offsets = new ByteArrayOutputStream();
		ByteArrayOutputStream titles = new ByteArrayOutputStream();
		for (int c = 0; c < CHAPTERS.length; c++) {
			// The chapter start is the number of text bytes written so far: 0 for chapter 1 and
			// 7580 for chapter 2.
			le(offsets, text.size(), 4);
			byte[] title = CHAPTERS[c].getBytes("UTF-16LE");
			// A single length byte: "第一章 开端" is 6 characters, so 12 bytes.
			titles.write(title.length);
			titles.write(title);
			for (int i = 0; i < LINE_COUNTS[c]; i++) {
				text.write((String.format(LINES[c], i) + "\u2029").getBytes("UTF-16LE"));
			}
		}
		byte[] textBytes = text.toByteArray();

		// A 30×40 solid red PNG serves as the cover.
		Bitmap bitmap = Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The fixed 4-byte signature comes first.
		le(out, 0xDE9A9B89, 4);
		function(out, 0x01, new byte[] { 1, 0x12, 0x34 });
		function(out, 0x02, TITLE.getBytes("UTF-16LE"));
		function(out, 0x03, "佚名".getBytes("UTF-16LE"));
		// Carries the uncompressed text length, 55760 bytes.
		function(out, 0x0B, le(textBytes.length));
		// Functions 0x83 and 0x84 each carry the check of the data block written right after them:
		// 0x3001 holds the offsets and 0x3002 the titles.
		function(out, 0x83, le(0x3001));
		data(out, 0x3001, offsets.toByteArray());
		function(out, 0x84, le(0x3002));
		data(out, 0x3002, titles.toByteArray());
		ByteArrayOutputStream blockList = new ByteArrayOutputStream();
		// The text is deflated in 0x8000-byte pieces: 55760 bytes give 32768 and 22992, stored as
		// checks 0x4001 and 0x4002 and listed in blockList.
		for (int offset = 0, check = 0x4001; offset < textBytes.length; offset += 0x8000, check++) {
			Deflater deflater = new Deflater();
			deflater.setInput(textBytes, offset, Math.min(0x8000, textBytes.length - offset));
			deflater.finish();
			// A 64 KB buffer exceeds the deflated size of any 32 KB piece, so one deflate call
			// drains the finished input.
			byte[] buffer = new byte[0x10000];
			int length = deflater.deflate(buffer);
			data(out, check, java.util.Arrays.copyOf(buffer, length));
			le(blockList, check, 4);
		}
		function(out, 0xF1, new byte[16]);
		function(out, 0x0A, le(7));
		function(out, 0x81, le(0x3003));
		// The block list, listing the content checks in order, follows function 0x81.
		data(out, 0x3003, blockList.toByteArray());
		function(out, 0x82, new byte[] { 1, 4, 0x30, 0, 0 });
		// The PNG is stored as data block 0x3004, right after function 0x82.
		data(out, 0x3004, png.toByteArray());
		// out.size() plus this block's own 9 bytes equals the final file length.
		function(out, 0x0C, le(out.size() + 9));
		return out.toByteArray();
	}

	/**
	 * Header is '#', a 2-byte id, a zero byte and one length byte that counts the 5 header bytes
	 * plus the data; as write(int) keeps 8 bits, data must stay under 251 bytes (the largest here
	 * is 16).
	 */
	private static void function(ByteArrayOutputStream out, int id, byte[] data) throws Exception {
		out.write('#');
		le(out, id, 2);
		out.write(0);
		out.write(data.length + 5);
		out.write(data);
	}

	/**
	 * Header is '$', a 4-byte check and a 4-byte length that counts the 9 header bytes plus the
	 * data.
	 */
	private static void data(ByteArrayOutputStream out, int check, byte[] data) throws Exception {
		out.write('$');
		le(out, check, 4);
		le(out, data.length + 9, 4);
		out.write(data);
	}

	/**
	 * Encodes four bytes lowest first, so le(0x3001) gives 01 30 00 00.
	 */
	private static byte[] le(int value) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		le(out, value, 4);
		return out.toByteArray();
	}

	private static void le(ByteArrayOutputStream out, int value, int bytes) {
		for (int i = 0; i < bytes; i++) {
			// write(int) keeps only the low 8 bits of each shifted value, so the loop yields one
			// byte per step.
			out.write(value >>> (8 * i));
		}
	}
}

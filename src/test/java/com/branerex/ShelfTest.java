/*
 * Drives the shelf, the file browser, the launcher router and About end to end. Each screen is
 * built from the intent the previous screen recorded as started, because the sandbox does not
 * start activities by itself. Books are small text files written under a books folder in external
 * storage and put on the shelf through the bookmark manager singleton. Static state survives
 * between tests, so setUp clears that singleton, the browser's current directory and the cover
 * cache. The helpers find list rows by file name and idle after each tap, so posted UI work has
 * run before the next check.
 */
package com.branerex;

import static com.branerex.TestSupport.idle;
import static com.branerex.TestSupport.setStatic;
import static com.branerex.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.branerex.bookmark.BookMarkDetails;
import com.branerex.bookmark.BookMarkManager;
import com.branerex.shelves.BookCoverManager;
import com.branerex.utils.Constants;
import com.branerex.view.BookImageView;
import com.branerex.vocabulary.VocabularyActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.regex.Pattern;

/** The shelf, the file browser and About, started the way the launcher and the shelf start them. */
@RunWith(RobolectricTestRunner.class)
public class ShelfTest {
	/**
	 * The books folder under this test's external storage, created again in each setUp.
	 */
	private File books;

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Singletons and statics live for the whole sandbox: start every test from scratch.
		setStatic(BookMarkManager.class, "bookMarkManager", null);
		// With this cleared the browser starts from external storage again rather than from where
		// an earlier test left it.
		setStatic(FilesListActivity.class, "CURRENT_DIRECTORY", null);
		// Drops covers cached by earlier tests, so each test draws its own.
		BookCoverManager.COVER_CACHE.clear();
		// mkdirs does nothing if the folder already exists, so this is safe to repeat for every
		// test.
		new File(Constants.DATA_DIRECTORY_PATH).mkdirs();
		// the browser starts at this test's external storage, which Constants may predate
		books = new File(Environment.getExternalStorageDirectory(), "books");
		books.mkdirs();
	}

	@Test
	public void shelfShowsStoredBooksNewestFirstAndTapOpensTheReader() throws Exception {
		// old.txt is shelved before new.epub, so newest first puts new.epub at child 0.
		shelve(write(books, "old.txt"));
		shelve(write(books, "new.epub"));
		BookShelvesActivity shelf = launch();

		AdapterView<?> grid = shelf.findViewById(R.id.grid_shelves);
		assertEquals(2, grid.getChildCount());
		assertEquals(new File(books, "new.epub").getAbsolutePath(), ((BookImageView) grid.getChildAt(0)).getFilePath());
		assertEquals(new File(books, "old.txt").getAbsolutePath(), ((BookImageView) grid.getChildAt(1)).getFilePath());
		// each cover is drawn off the UI thread (a plain cover here: the files hold no cover)
		for (int i = 0; i < 2; i++) {
			BookImageView cover = (BookImageView) grid.getChildAt(i);
			// waitFor polls for up to 30 s and idles on each round, so the drawable posted back
			// from the worker can be set.
			waitFor(() -> cover.getDrawable() != null);
		}

		// Clicks position 0, the epub; the shelf answers by starting a reader intent that carries
		// the bookmark.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Intent reader = shadowOf(shelf).getNextStartedActivity();
		assertEquals("com.branerex.action.ReadEpub", reader.getAction());
		BookMarkDetails details = (BookMarkDetails) reader.getSerializableExtra("bookMarkDetails");
		assertEquals(new File(books, "new.epub").getAbsolutePath(), details.getFilePath());
		// Resolving through the package manager shows that the manifest maps this action to
		// EpubActivity.
		assertEquals(EpubActivity.class.getName(), resolve(reader));
	}

	@Test
	public void tapOnABookWhoseFileIsGoneOnlyWarns() throws Exception {
		File gone = write(books, "gone.txt");
		shelve(gone);
		// The bookmark is stored before the file is deleted, so the shelf lists an entry whose
		// file no longer exists.
		gone.delete();
		BookShelvesActivity shelf = launch();
		AdapterView<?> grid = shelf.findViewById(R.id.grid_shelves);

		grid.performItemClick(grid.getChildAt(0), 0, 0);
		assertEquals(shelf.getString(R.string.file_not_exist_error), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(shelf).getNextStartedActivity());
	}

	@Test
	public void removingABookTakesItOffTheShelfAndDeletesTheTickedFile() throws Exception {
		File keep = write(books, "keep.txt");
		File drop = write(books, "drop.txt");
		shelve(keep);
		shelve(drop);
		// A stored 12.3% lets the dialog's bar and text be checked against a known value.
		BookMarkManager.getInstance().getBookMarkDetails(drop.getAbsolutePath()).setPercentage(12.3f);
		BookShelvesActivity shelf = launch();
		AdapterView<?> grid = shelf.findViewById(R.id.grid_shelves);

		// Child 0 is drop.txt, shelved last and so shown first; true means the long press was
		// handled.
		assertTrue(grid.getChildAt(0).performLongClick());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		TextView info = dialog.findViewById(R.id.textView);
		assertTrue(info.getText().toString().contains("FILE: " + drop.getAbsolutePath()));
		// the bar rounds the progress up, the text shows it as stored
		assertEquals(13, ((ProgressBar) dialog.findViewById(R.id.progressBar)).getProgress());
		assertEquals("12.3%", ((TextView) dialog.findViewById(R.id.progressTextView)).getText().toString());
		((CheckBox) dialog.findViewById(R.id.deleteBookCheckBox)).setChecked(true);
		// With the delete box ticked, confirming removes both the bookmark and the file; the idle
		// that follows runs the grid refresh.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		// The adapter count and the child count are both checked, so the data and the laid-out
		// views agree after the removal.
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals(1, grid.getChildCount());
		assertEquals(keep.getAbsolutePath(), ((BookImageView) grid.getChildAt(0)).getFilePath());
		assertNull(BookMarkManager.getInstance().getBookMarkDetails(drop.getAbsolutePath()));
		assertFalse(drop.exists());
		assertTrue(keep.exists());
	}

	@Test
	public void bookDialogConvertsABookToTraditionalChineseAndOpensIt() throws Exception {
		File book = new File(books, "zh.txt");
		// Written as UTF-8; the charset in the reader's bookmark is checked against this at the
		// end.
		try (FileOutputStream out = new FileOutputStream(book)) {
			out.write("\u7b80\u4f53\u4e2d\u6587\u4e66\u7b7e\uff0c\u8fd9\u662f\u4e00\u672c\u4e66\u3002\n".getBytes("UTF-8"));
		}
		// a temp file left by a conversion that failed midway
		java.nio.file.Files.write(new File(book.getPath() + ".temp").toPath(), "half".getBytes("UTF-8"));
		shelve(book);
		BookShelvesActivity shelf = launch();
		AdapterView<?> grid = shelf.findViewById(R.id.grid_shelves);
		assertTrue(grid.getChildAt(0).performLongClick());
		// The convert button opens a confirm dialog, which the next line takes as the latest
		// dialog and confirms.
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.convertToTraditionalChineseButton).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The conversion runs off the UI thread; the wait ends when the latest dialog shows the
		// success string.
		waitFor(() -> shelf.getString(R.string.convert_succeed).equals(
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));

		// The book is rewritten in place, even though the .temp file written earlier was present,
		// and its bytes are compared whole as UTF-8.
		assertEquals("\u7c21\u9ad4\u4e2d\u6587\u66f8\u7c64\uff0c\u9019\u662f\u4e00\u672c\u66f8\u3002\n",
				new String(java.nio.file.Files.readAllBytes(book.toPath()), "UTF-8"));
		// Confirming the success dialog opens the converted book in its reader.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent reader = shadowOf(shelf).getNextStartedActivity();
		assertEquals("com.branerex.action.ReadTxt", reader.getAction());
		assertEquals("UTF-8", ((BookMarkDetails) reader.getSerializableExtra("bookMarkDetails")).getCharset());
	}

	@Test
	public void shelfButtonsAndMenuOpenAboutVocabularyAndTheBrowser() throws Exception {
		BookShelvesActivity shelf = launch();
		// Each click is followed by reading the next started intent, which takes it off the queue,
		// so every check sees only the intent of that click.
		shelf.findViewById(R.id.zoIcon).performClick();
		assertEquals(AboutActivity.class.getName(), shadowOf(shelf).getNextStartedActivity().getComponent().getClassName());
		shelf.findViewById(R.id.wordListButton).performClick();
		assertEquals(VocabularyActivity.class.getName(), shadowOf(shelf).getNextStartedActivity().getComponent().getClassName());
		shelf.findViewById(R.id.openBookButton).performClick();
		// Checked by resolving through the manifest, which works whether the intent names a
		// component or only an action.
		assertEquals(FilesListActivity.class.getName(), resolve(shadowOf(shelf).getNextStartedActivity()));

		// clickMenuItem returns whether the shelf handled the item; the browser item starts the
		// ListFiles action.
		assertTrue(shadowOf(shelf).clickMenuItem(R.id.openBook));
		assertEquals("com.branerex.action.ListFiles", shadowOf(shelf).getNextStartedActivity().getAction());
		assertTrue(shadowOf(shelf).clickMenuItem(R.id.vocabularyNotebook));
		assertEquals(VocabularyActivity.class.getName(), shadowOf(shelf).getNextStartedActivity().getComponent().getClassName());
		assertTrue(shadowOf(shelf).clickMenuItem(R.id.about));
		assertEquals(AboutActivity.class.getName(), shadowOf(shelf).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void browserListsAFolderOfBooksAndOpensOneThroughBraneRexActivity() throws Exception {
		// Next to the two books there are a .doc file and a sub folder; the expected rows list the
		// folder first, then the books by name, and leave out the .doc.
		File book = write(books, "b.epub");
		write(books, "a.txt");
		write(books, "notes.doc");
		new File(books, "sub").mkdirs();
		FilesListActivity browser = openBrowser();

		// The browser opens at external storage, so the books folder is one tap away.
		tap(browser, "books");
		assertEquals(books.getPath() + "/", text(browser, R.id.headerTextView));
		assertEquals("sub|a.txt|b.epub", rows(browser));

		tap(browser, "b.epub");
		Intent open = shadowOf(browser).getNextStartedActivity();
		assertEquals(BraneRexActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(Uri.fromFile(book), open.getData());
		assertEquals("application/epub+zip", open.getType());
		// The browser finishes itself once it has handed the book on.
		assertTrue(browser.isFinishing());
		// which hands the book to its reader
		BraneRexActivity home = Robolectric.buildActivity(BraneRexActivity.class, open).setup().get();
		// For an epub data type the router starts EpubActivity directly.
		assertEquals(EpubActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theRouterFinishesWhenItSendsTheUserToTheShelf() throws Exception {
		// An existing but zero-length file; together with a missing file and the plain launcher
		// intent it makes three cases that all end on the shelf.
		File empty = new File(books, "empty.txt");
		empty.createNewFile();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		for (Intent intent : new Intent[] { launcher,
				new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(books, "gone.txt")), "text/plain"),
				new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(empty), "text/plain") }) {
			BraneRexActivity home = Robolectric.buildActivity(BraneRexActivity.class, intent).setup().get();
			assertEquals(BookShelvesActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
			// In all three cases the router finishes and does not stay under the shelf.
			assertTrue(home.isFinishing());
		}
	}

	@Test
	public void upBackAndHeaderControlsOfTheBrowser() throws Exception {
		new File(books, "sub").mkdirs();
		FilesListActivity browser = openBrowser();
		tap(browser, "books");
		tap(browser, "sub");
		assertEquals(new File(books, "sub").getPath() + "/", text(browser, R.id.headerTextView));
		// The sub folder is empty, so the no-file image is shown.
		assertEquals(View.VISIBLE, browser.findViewById(R.id.noFileImageView).getVisibility());

		// Up moves one folder toward the root, and the Back key then does the same until external
		// storage is reached.
		browser.findViewById(R.id.upButton).performClick();
		assertEquals(books.getPath() + "/", text(browser, R.id.headerTextView));
		// onKeyUp is called directly; true means the browser used the key to go up.
		assertTrue(browser.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		assertEquals(Environment.getExternalStorageDirectory().getPath() + "/", text(browser, R.id.headerTextView));
		// at external storage the key is left to the default back action
		assertFalse(browser.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));

		// The header's back button closes the browser even though it is already at external
		// storage.
		browser.findViewById(R.id.backButton).performClick();
		assertTrue(browser.isFinishing());
	}

	@Test
	public void longPressOnAFolderImportsItsBooksOntoTheShelf() throws Exception {
		write(books, "one.txt");
		write(books, "two.txt");
		write(books, "notes.doc");
		// One level down, outside what the import takes.
		write(new File(books, "sub"), "deeper.txt");
		FilesListActivity browser = openBrowser();

		// The books row sits at the external storage root where the browser starts; a long press
		// asks whether to import the folder.
		assertTrue(row(browser, "books").performLongClick());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The import runs in the background and finishes the browser when it is done, so waiting
		// for isFinishing waits for the import.
		waitFor(browser::isFinishing);

		// only the supported files right inside the folder
		assertEquals(2, BookMarkManager.getInstance().getBookMarkDetailsList().size());
		assertNotNull(BookMarkManager.getInstance().getBookMarkDetails(new File(books, "one.txt").getAbsolutePath()));
		assertNotNull(BookMarkManager.getInstance().getBookMarkDetails(new File(books, "two.txt").getAbsolutePath()));
		// A new launch reads the same singleton, so the shelf shows the two imported books.
		AdapterView<?> grid = launch().findViewById(R.id.grid_shelves);
		assertEquals(2, grid.getChildCount());
	}

	@Test
	public void aboutShowsTheBuildAndMailsTheDefectWithTheLog() throws Exception {
		// An error.log in the application folder is what the defect mail attaches.
		File log = write(new File(Constants.APPLICATION_DIRECTORY_PATH), "error.log");
		AboutActivity about = openAbout();

		assertEquals(about.getString(R.string.app_name), text(about, R.id.titleTextView));
		assertEquals("1.0", text(about, R.id.versionTextView));
		// versionCode, then the time of the classes.dex entry of the package file
		assertTrue(text(about, R.id.buildTextView), Pattern.matches("1-\\d{8}-\\d{4}", text(about, R.id.buildTextView)));
		// With no books shelved the rate button stays invisible; the rate test shows it appearing
		// once two books are shelved.
		assertEquals(View.INVISIBLE, about.findViewById(R.id.rateButton).getVisibility());

		about.findViewById(R.id.defectButton).performClick();
		// The mail goes through a chooser; chosen unwraps the send intent inside it.
		Intent mail = chosen(about);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("Defect of Zo Reader  1.0", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(Uri.fromFile(log), mail.getParcelableExtra(Intent.EXTRA_STREAM));

		about.findViewById(R.id.feedbackButton).performClick();
		mail = chosen(about);
		assertEquals("Feedback of Zo Reader 1.0", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// Feedback does not attach the log, even though it exists here.
		assertFalse(mail.hasExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void defectMailWithoutALogHasNoAttachment() throws Exception {
		// Deleted first, so the result does not depend on a log left by an earlier test.
		new File(Constants.APPLICATION_DIRECTORY_PATH, "error.log").delete();
		AboutActivity about = openAbout();
		about.findViewById(R.id.defectButton).performClick();
		assertFalse(chosen(about).hasExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void rateButtonShowsFromTwoBooksAndOpensTheMarket() throws Exception {
		// Two shelved books are enough for the rate button to show.
		shelve(write(books, "one.txt"));
		shelve(write(books, "two.txt"));
		AboutActivity about = openAbout();
		View rate = about.findViewById(R.id.rateButton);
		assertEquals(View.VISIBLE, rate.getVisibility());

		rate.performClick();
		// Confirming the rate dialog starts a view of the market URI for the app's package id.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Uri.parse("market://details?id=com.branerex"), shadowOf(about).getNextStartedActivity().getData());
	}

	// --- helpers ---

	/** The launcher intent goes to BraneRexActivity, which sends the user to the shelf. */
	private BookShelvesActivity launch() {
		// Limited to this package so resolution can only pick this app's launcher activity.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		assertEquals(BraneRexActivity.class.getName(), resolve(launcher));
		BraneRexActivity home = Robolectric.buildActivity(BraneRexActivity.class, launcher).setup().get();
		// The router only records the shelf intent, and the shelf is built from it here.
		Intent toShelf = shadowOf(home).getNextStartedActivity();
		BookShelvesActivity shelf = Robolectric.buildActivity(BookShelvesActivity.class, toShelf).setup().get();
		// Idles so the shelf's posted loading has filled the grid before callers count its
		// children.
		idle();
		return shelf;
	}

	/** The intent of the shelf's open button, resolved through the manifest. */
	private FilesListActivity openBrowser() {
		BookShelvesActivity shelf = launch();
		// Goes through the shelf, so the browser gets the same intent a user's tap produces.
		shelf.findViewById(R.id.openBookButton).performClick();
		FilesListActivity browser = Robolectric.buildActivity(FilesListActivity.class,
				shadowOf(shelf).getNextStartedActivity()).setup().get();
		idle();
		return browser;
	}

	private AboutActivity openAbout() {
		BookShelvesActivity shelf = launch();
		shelf.findViewById(R.id.zoIcon).performClick();
		return Robolectric.buildActivity(AboutActivity.class, shadowOf(shelf).getNextStartedActivity()).setup().get();
	}

	/**
	 * Takes the next started intent off the queue, requires it to be a chooser and returns the
	 * intent wrapped in EXTRA_INTENT.
	 */
	private static Intent chosen(Activity activity) {
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	private static String resolve(Intent intent) {
		// resolveActivity gives null when nothing in the manifest matches, and the field access
		// then fails the test.
		return RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
	}

	private static void shelve(File file) {
		// Stores the bookmark before any activity is launched, so the shelf finds it when it
		// starts.
		BookMarkManager.getInstance().addBookMark(BookMarkManager.createBookMarkDetails(file), false);
	}

	private static File write(File dir, String name) throws IOException {
		// Creates the folder if needed; the text names the file, so every book written here is
		// non-empty.
		dir.mkdirs();
		File file = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(("Text of " + name + "\n").getBytes("UTF-8"));
		}
		return file;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static AdapterView<?> list(Activity activity) {
		return activity.findViewById(R.id.fileListView);
	}

	/**
	 * Joins the file names of the laid-out rows with a bar, for example sub|a.txt|b.epub; only
	 * rows that exist as views are counted.
	 */
	private static String rows(Activity activity) {
		AdapterView<?> list = list(activity);
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			names.append(i == 0 ? "" : "|").append(((TextView) list.getChildAt(i).findViewById(R.id.fileName)).getText());
		}
		return names.toString();
	}

	private static View row(Activity activity, String name) {
		AdapterView<?> list = list(activity);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (name.equals(((TextView) row.findViewById(R.id.fileName)).getText().toString())) {
				return row;
			}
		}
		// Lists the rows that are present, so a failure shows what the list held.
		throw new AssertionError("no row " + name + " in " + rows(activity));
	}

	private static void tap(Activity activity, String name) {
		AdapterView<?> list = list(activity);
		View row = row(activity, name);
		// An item click needs the adapter position and id, so both are taken from the row before
		// clicking.
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		idle();
	}
}

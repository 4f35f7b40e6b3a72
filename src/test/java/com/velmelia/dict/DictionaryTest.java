/*
 * Drives the dictionary feature end to end under Robolectric: tapping a word in the reader raises
 * the definition popup, the settings screen reorders, disables and deletes dictionaries, the
 * download list fetches a zip from a local file host, and the import list registers a StarDict
 * folder. Each test installs its own dictionaries on the shadowed external storage through the
 * TestSupport helpers. Lookups, deletions and downloads run on AsyncTask's shared pool, so the
 * tests pair idle() with waitFor polls instead of asserting straight after a click. The helpers at
 * the bottom start the activities, read list rows and build the archive that serve() hosts.
 */
package com.velmelia.dict;

import static com.branerex.TestSupport.idle;
import static com.branerex.TestSupport.installStarDict;
import static com.branerex.TestSupport.setStatic;
import static com.branerex.TestSupport.text;
import static com.branerex.TestSupport.waitFor;
import static com.branerex.TestSupport.write;
import static com.branerex.TestSupport.writeStarDict;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.branerex.R;
import com.branerex.TxtActivity;
import com.branerex.bookmark.BookMarkManager;
import com.branerex.utils.Constants;
import com.branerex.view.BookView;
import com.velmelia.common.io.IOUtils;
import com.branerex.vocabulary.VocabularyDatabase;
import com.branerex.perferences.BraneRexPreferences.VocabularyWordSortBy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The definition popup, dictionary settings, download and import. */
@RunWith(RobolectricTestRunner.class)
public class DictionaryTest {
	/**
	 * Headword and definition pairs. "apple" and "apply" share the prefix "app", so the suggestion
	 * test expects exactly two matches, and "walk" is the stem that "Walked" falls back to.
	 */
	private static final String[][] TINY = { { "apple", "a round fruit" }, { "apply", "to put to use" },
			{ "walk", "to move on foot" } };
	/**
	 * Defines only "walk", so a lookup of "Walked" hits both installed dictionaries while "apple"
	 * hits only TINY.
	 */
	private static final String[][] OTHER = { { "walk", "a stroll" } };

	/**
	 * The dictionary directory; the deletion tests check which files remain under it.
	 */
	private File dicts;
	/**
	 * Set by each startSettings call so that a test can later pause that same activity; it stays
	 * null until then.
	 */
	private ActivityController<DictionarySettingsActivity> settingsController;

	@Before
	public void setUp() throws Exception {
		// External storage is reported as mounted before any folder is made under it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		new File(Constants.DATA_DIRECTORY_PATH).mkdirs();
		// Removing the settings database means every test starts with no registered dictionaries,
		// which the row counts and the no-dictionary panel rely on.
		new File(Constants.DATA_DIRECTORY_PATH, "dict_settings.db").delete();
		dicts = new File(Constants.DICTIONARY_DIRECTORY_PATH);
		dicts.mkdirs();
		// Clears the import folder, the hosted files and the zip source that serve() builds, so
		// import and download tests never see files left by an earlier test.
		for (String folder : new String[] { "dictdata", "host", "host-source" }) {
			IOUtils.deleteDiretory(new File(Environment.getExternalStorageDirectory(), folder));
		}
		// The download tests assert that this folder is absent after a cancel or a delete, so it
		// must start empty.
		IOUtils.deleteDiretory(new File(DataFileHostDownloader.DICTS_DESTINATION_DIRECTORY));
		// Resetting the singleton makes the next getInstance read the fresh, empty settings
		// database.
		setStatic(DictionaryManager.class, "INSTANCE", null);
	}

	@After
	public void tearDown() throws Exception {
		setStatic(DictionaryManager.class, "INSTANCE", null); // the singleton outlives this class in the sandbox
	}

	// ---- the definition popup ----

	@Test
	public void tapInReaderListsEveryDictionaryWithStemFallback() throws Exception {
		// The order of installation sets the order of the results: Tiny answers in the main
		// explanation text and Other gets an added view.
		installStarDict("tiny", "Tiny", TINY);
		installStarDict("other", "Other", OTHER);
		// "Walked" is not a headword, so finding "walk" proves the stem fallback.
		PopupWindow popup = tapInReader("Walked home.");
		View root = popup.getContentView();
		waitForLookup(root);

		assertEquals("walk", word(root).getText().toString()); // the headword of the stem
		assertTrue(text(root, R.id.explanationText).contains("to move on foot"));
		LinearLayout layout = root.findViewById(R.id.explanationLayout);
		// With two matching dictionaries the layout has five children; the unknown-word case in
		// the next test has four, so each dictionary after the first adds one view.
		assertEquals(5, layout.getChildCount()); // the later dictionary's view before the last child
		View second = layout.getChildAt(3);
		assertTrue(second instanceof WordDefinitionView);
		// The name text carries a trailing space, and the assertion compares it exactly.
		assertEquals("Other ", text(second, R.id.dictionaryNameText));
		assertTrue(text(second, R.id.definitionText).contains("a stroll"));
	}

	@Test
	public void searchActionForUnknownWordShowsNotFound() throws Exception {
		installStarDict("tiny", "Tiny", TINY);
		installStarDict("other", "Other", OTHER);
		View root = tapInReader("Walked home.").getContentView();
		waitForLookup(root);

		EditText word = word(root);
		word.setText("zebra");
		// Firing the search editor action runs the same lookup as the keyboard's search key.
		word.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitForLookup(root);
		assertEquals(WordDefinition.UNKNOWN, text(root, R.id.explanationText));
		// Four children means no view is added for dictionaries that lack the word. The
		// no-dictionary panel stays hidden because dictionaries are installed.
		assertEquals(4, ((LinearLayout) root.findViewById(R.id.explanationLayout)).getChildCount());
		assertEquals(View.GONE, root.findViewById(R.id.noDictionaryLinearLayout).getVisibility());

		// An empty field still completes a lookup and shows UNKNOWN rather than failing.
		word.setText(""); // a cleared field searched
		word.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitForLookup(root);
		assertEquals(WordDefinition.UNKNOWN, text(root, R.id.explanationText));
	}

	@Test
	public void noDictionaryPanelOpensTheSettings() throws Exception {
		// Nothing is installed here, so the popup shows the no-dictionary panel instead of
		// definitions.
		PopupWindow popup = tapInReader("Walked home.");
		View root = popup.getContentView();
		waitForLookup(root);
		assertEquals(View.VISIBLE, root.findViewById(R.id.noDictionaryLinearLayout).getVisibility());

		root.findViewById(R.id.noDictionaryButton).performClick();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(DictionarySettingsActivity.class.getName(), started.getComponent().getClassName());
		// Opening the settings also dismisses the popup.
		assertFalse(popup.isShowing());
	}

	@Test
	public void editingShowsSuggestionsAndPickingOneLooksItUp() throws Exception {
		installStarDict("tiny", "Tiny", TINY);
		final View root = tapInReader("Walked home.").getContentView();
		waitForLookup(root);
		EditText word = word(root);
		final ListView suggestions = root.findViewById(R.id.suggestionListView);

		long now = SystemClock.uptimeMillis();
		// A down/up pair at (1,1) taps the field, which turns on editing and fills suggestions
		// from its current text.
		word.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		word.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
		waitFor(() -> suggestions.getAdapter().getCount() == 1); // "walk", the word being edited
		word.setText("app");
		// "app" matches "apple" and "apply", and the assertions below expect them in that order.
		waitFor(() -> suggestions.getAdapter().getCount() == 2);
		assertEquals(View.VISIBLE, suggestions.getVisibility());
		assertEquals("apple", suggestions.getAdapter().getItem(0));
		assertEquals("apply", suggestions.getAdapter().getItem(1));

		// Position 1 picks "apply"; the pick fills the field, hides the list and starts a new
		// lookup.
		suggestions.performItemClick(null, 1, 1);
		waitForLookup(root);
		assertEquals(View.GONE, suggestions.getVisibility());
		assertEquals("apply", word.getText().toString());
		assertTrue(text(root, R.id.explanationText).contains("to put to use"));
	}

	@Test
	public void addsTheWordToTheVocabulary() throws Exception {
		installStarDict("tiny", "Tiny", TINY);
		// The capitalised "Apple" is expected to be stored in the vocabulary as "apple".
		View root = tapInReader("Apple pie.").getContentView();
		waitForLookup(root);

		root.findViewById(R.id.addVocabulary).performClick();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.added_to_notebook),
				ShadowToast.getTextOfLatestToast());
		// A separate VocabularyDatabase reads what the popup wrote; it is closed so the next test
		// can open it again.
		VocabularyDatabase database = new VocabularyDatabase();
		assertTrue(database.selectAllWords(VocabularyWordSortBy.Alphabetic).contains("apple"));
		database.close();
	}

	@Test
	public void longPressOptionsLookUpAndOpenSettings() throws Exception {
		installStarDict("tiny", "Tiny", TINY);
		PopupWindow popup = tapInReader("Apple pie.");
		View root = popup.getContentView();
		waitForLookup(root);

		root.findViewById(R.id.explanationLayout).performLongClick();
		AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
		// The options menu has nine entries. Index 4 opens the settings; the next test uses index
		// 1 to look the tapped word up again.
		assertEquals(9, options.getListView().getCount());
		shadowOf(options).clickOnItem(4); // dictionary settings
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(DictionarySettingsActivity.class.getName(), started.getComponent().getClassName());
		assertFalse(popup.isShowing());
	}

	@Test
	public void lookUpAgainDropsTheRunningSearch() throws Exception {
		installStarDict("tiny", "Tiny", TINY);
		installStarDict("other", "Other", OTHER);
		View root = tapInReader("Walked home.").getContentView();
		waitForLookup(root);
		LinearLayout layout = root.findViewById(R.id.explanationLayout);
		// The completed-task count of AsyncTask's shared pool shows when the first lookup's
		// background work has finished.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		for (int i = 0; i < 2; i++) { // the second look-up comes while the first one's results wait
			long done = pool.getCompletedTaskCount();
			layout.performLongClick();
			shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1); // look up "Walked"
			// Only on the first pass, this polls for up to 1500 × 20 ms = 30 s until the pool
			// completes one more task. The main looper is never idled, so the first search's
			// results are still queued when the second lookup begins.
			for (int wait = 0; i == 0 && pool.getCompletedTaskCount() == done && wait < 1500; wait++) {
				Thread.sleep(20); // not idling: the results stay queued
			}
		}
		waitForLookup(root);
		assertEquals(5, layout.getChildCount()); // one view for the later dictionary, not two
	}

	// ---- dictionary settings ----

	@Test
	public void settingsReorderDisableAndDeleteReachLookups() throws Exception {
		// All three dictionaries hold the single OTHER entry, so each reports a word count of 1
		// and each can answer "walk".
		installStarDict("a", "A", OTHER);
		installStarDict("b", "B", OTHER);
		installStarDict("c", "C", OTHER);
		DictionarySettingsActivity settings = startSettings();
		final ListView list = settings.findViewById(R.id.dictonaryListView);
		assertEquals(Arrays.asList("A", "B", "C"), rows(list));

		row(list, 2).findViewById(R.id.moveForwordButton).performClick(); // C up one
		assertEquals(Arrays.asList("A", "C", "B"), rows(list));
		// Clicking row 2, which is now B, opens its options popup. Its message states the word
		// count, 1 because OTHER has one entry.
		list.performItemClick(row(list, 2), 2, 2); // B's options: to the top
		PopupWindow options = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(((TextView) options.getContentView().findViewById(R.id.messageTextView)).getText().toString()
				.contains("WORD COUNT: 1"));
		options.getContentView().findViewById(R.id.moveToTopButton).performClick();
		assertEquals(Arrays.asList("B", "A", "C"), rows(list));

		((android.widget.CheckBox) row(list, 1).findViewById(R.id.enableDictionaryCheckBox)).setChecked(false);
		row(list, 2).findViewById(R.id.deleleDictionaryButton).performClick(); // C, after confirming
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the confirmed deletion finish and the list refresh before its rows are read.
		idle();
		assertEquals(Arrays.asList("B", "A"), rows(list));
		// Deletion removes the generated .zidx index.
		assertFalse(new File(dicts, "c/c.zidx").exists());
		assertTrue(new File(dicts, "c/c.ifo").exists()); // an imported dictionary keeps its own files

		// The stored settings follow the list order: B first, then A, which was unchecked above
		// and so is disabled.
		DictionarySettingsDatabase database = new DictionarySettingsDatabase();
		List<DictionarySettings> stored = database.selectAllDictionarySettings(true);
		database.close();
		assertEquals(2, stored.size());
		assertEquals("B", stored.get(0).getDescription());
		assertFalse(stored.get(1).isEnabled());

		settingsController.pause(); // leaving the screen reloads the lookups
		// Only B is searched, because A is disabled and C is deleted.
		assertEquals(Arrays.asList("B"), dictionariesSearched("walk"));
	}

	@Test
	public void deletesADictionaryWithoutItsFileRowAndInTurkish() throws Exception {
		installStarDict("a", "A", OTHER);
		installStarDict("b", "B", OTHER);
		// The settings database is opened directly to delete B's STARDICT row, leaving B's
		// settings row with no matching file row.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(
				Constants.DATA_DIRECTORY_PATH + File.separator + "dict_settings.db", null, 0);
		db.execSQL("DELETE FROM STARDICT WHERE BOOKNAME = 'B'");
		db.close();
		Locale locale = Locale.getDefault();
		// The Turkish locale changes how "i" and "I" convert between cases, so the deletion is
		// checked under it.
		Locale.setDefault(new Locale("tr", "TR"));
		try {
			ListView list = startSettings().findViewById(R.id.dictonaryListView);
			// Rows are deleted from the last to the first so that the index of the row still to
			// delete stays valid after each removal.
			for (int i = 1; i >= 0; i--) {
				row(list, i).findViewById(R.id.deleleDictionaryButton).performClick();
				((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				idle();
			}
			assertEquals(0, list.getAdapter().getCount());
		} finally {
			// The default locale is restored even if an assertion fails, so later tests run under
			// the usual locale.
			Locale.setDefault(locale);
		}
		DictionarySettingsDatabase database = new DictionarySettingsDatabase();
		assertTrue(database.selectAllDictionarySettings(true).isEmpty());
		// The StarDict row with id 1, the first dictionary's, is gone as well.
		assertNull(database.selectStarDictByID(1));
		database.close();
	}

	@Test
	public void indexKeepsOffsetsPastEmptyEntriesAndAStoppedBuildFails() throws Exception {
		// Entries with empty headwords sit at indexes 0 and 3, so finding "apple" and "walk" shows
		// that the offsets of later entries are still right.
		String[][] entries = { { "", "none" }, { "a-bomb", "a bomb" }, { "apple", "a round fruit" }, { "", "none" },
				{ "walk", "to move on foot" } };
		installStarDict("gaps", "Gaps", entries);
		assertEquals("a round fruit", DictionaryManager.getInstance().searchOnce("apple").getDefinition());
		assertEquals("to move on foot", DictionaryManager.getInstance().searchOnce("walk").getDefinition());

		File idx = new File(Constants.DICTIONARY_DIRECTORY_PATH, "gaps/gaps.idx");
		File zidx = new File(idx.getParentFile(), "stopped.zidx");
		// A progress callback that returns false stops the build. createZIndexFile then returns
		// false and leaves no partial index file behind.
		assertFalse(new StarDictionaryHelper(idx.getPath(), zidx.getPath()).createZIndexFile((total, index) -> false));
		assertFalse(zidx.exists());
	}

	// ---- download ----

	@Test
	public void downloadsThroughTheFileHost() throws Exception {
		// The QuickPE entry's URL, file size and file name decide what serve() hosts and where the
		// download lands.
		DataFileHostDownloader.Dictionary entry = DataFileHostDownloader.Dictionary.QuickPE;
		DataFileHostServer server = serve(entry);
		try {
			DictionaryDownloadListActivity list = startDownloadList();
			ListView listView = list.findViewById(R.id.fileListView);
			// The list has one row per enum constant, and each row's info text is that entry's
			// required space.
			assertEquals(DataFileHostDownloader.Dictionary.values().length, listView.getAdapter().getCount());
			View row = row(listView, 0);
			assertEquals(DataFileHostDownloader.Dictionary.values()[0].getSpaceRequired(), text(row, R.id.fileInfo));

			// Clicking the row shows a progress popup at once; the result dialog appears only when
			// the background download ends.
			listView.performItemClick(null, entry.ordinal(), entry.ordinal());
			assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
			waitFor(() -> ShadowDialog.getLatestDialog() != null);
			AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
			assertTrue(shadowOf(done).getMessage().toString().contains(entry.getDisplayName() + " was downloaded."));
		} finally {
			server.stop();
		}
		File folder = new File(DataFileHostDownloader.populateDownloadDirectoryPath(entry));
		assertTrue(new File(folder, "pe.zidx").exists());
		assertFalse(new File(folder, entry.getFileName()).exists()); // the zip is removed
		// Reinitialising makes the manager read the settings row that the download added.
		DictionaryManager.getInstance().initializeDictionarySettings();
		WordDefinition found = DictionaryManager.getInstance().searchOnce("walk");
		assertEquals("to move on foot", found.getDefinition());

		ListView installed = startSettings().findViewById(R.id.dictonaryListView);
		assertEquals(Arrays.asList("Quick PE"), rows(installed));
		row(installed, 0).findViewById(R.id.deleleDictionaryButton).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(folder.exists()); // a downloaded dictionary goes with its folder
	}

	@Test
	public void cancellingTheDownloadLeavesNothing() throws Exception {
		DataFileHostDownloader.Dictionary entry = DataFileHostDownloader.Dictionary.QuickPE;
		DataFileHostServer server = serve(entry);
		try {
			DictionaryDownloadListActivity list = startDownloadList();
			ListView listView = list.findViewById(R.id.fileListView);
			listView.performItemClick(null, entry.ordinal(), entry.ordinal());
			PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
			final TextView status = popup.getContentView().findViewById(R.id.statusTextView);
			waitFor(() -> "connected".equals(status.getText().toString())); // then it waits a moment

			// Cancelling asks for confirmation, and the positive button confirms it.
			popup.getContentView().findViewById(R.id.cancelButton).performClick();
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
			assertFalse(popup.isShowing());
			// Waiting for the pool to drain lets the cancelled task finish its cleanup before the
			// folder's absence is checked.
			waitFor(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
			assertFalse(new File(DataFileHostDownloader.populateDownloadDirectoryPath(entry)).exists());
		} finally {
			server.stop();
		}
		DictionarySettingsDatabase database = new DictionarySettingsDatabase();
		// A cancelled download registers no dictionary.
		assertTrue(database.selectAllDictionarySettings(true).isEmpty());
		database.close();
	}

	@Test
	public void downloadWithoutAnInfoFileIsReportedAsFailed() throws Exception {
		DataFileHostDownloader.Dictionary entry = DataFileHostDownloader.Dictionary.QuickPE;
		// The hosted zip lacks pe.ifo, so the download cannot register a dictionary.
		DataFileHostServer server = serve(entry, "pe.ifo");
		try {
			ListView listView = startDownloadList().findViewById(R.id.fileListView);
			listView.performItemClick(null, entry.ordinal(), entry.ordinal());
			waitFor(() -> ShadowDialog.getLatestDialog() != null);
			String message = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
			// The message is passed to assertFalse so that a failure shows the actual text.
			assertFalse(message, message.contains("was downloaded."));
		} finally {
			server.stop();
		}
	}

	// ---- import ----

	@Test
	public void importsTheDictdataFolderOnce() throws Exception {
		// A dictdata folder on external storage makes the settings screen show its info text and
		// ask whether to import.
		File dictdata = new File(Environment.getExternalStorageDirectory(), "dictdata");
		writeStarDict(dictdata, "tiny", "Tiny", TINY);
		DictionarySettingsActivity settings = startSettings();
		assertEquals(View.VISIBLE, settings.findViewById(R.id.dictionarySettingsInfoTextView).getVisibility());
		final AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
		// Accepting starts the file list, with the folder passed as the "defaultDirectory" extra.
		question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent intent = shadowOf(settings).getNextStartedActivity();
		assertEquals(dictdata, intent.getSerializableExtra("defaultDirectory"));

		DictionaryFilesListActivity files = Robolectric.buildActivity(DictionaryFilesListActivity.class, intent).setup().get();
		ListView listView = files.findViewById(R.id.fileListView);
		assertEquals(1, listView.getAdapter().getCount()); // only the .ifo
		assertEquals("tiny.ifo", text(row(listView, 0), R.id.fileName));
		listView.performItemClick(null, 0, 0);
		// The import runs in the background; a dialog other than the question marks its end.
		waitFor(() -> ShadowDialog.getLatestDialog() != question);
		AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
		// The message must match exactly, including the trailing newline.
		assertEquals("Tiny was imported.\n", shadowOf(done).getMessage().toString());
		// Importing builds the .zidx index next to the imported files.
		assertTrue(new File(dictdata, "tiny.zidx").exists());

		listView.performItemClick(null, 0, 0); // a second time: refused
		AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(shadowOf(refused).getMessage().toString().contains("imported already"));
		DictionarySettingsDatabase database = new DictionarySettingsDatabase();
		// The refused second import left the count of settings rows at one.
		assertEquals(1, database.selectAllDictionarySettings(true).size());
		database.close();
		DictionaryManager.getInstance().initializeDictionarySettings();
		assertEquals("a round fruit", DictionaryManager.getInstance().searchOnce("apple").getDefinition());
	}

	// ---- helpers ----

	/** Opens a one-line book in the reader and taps its first word. */
	private static PopupWindow tapInReader(String content) throws Exception {
		// The same book file is rewritten on every call, so each tap sees only the given content.
		File book = new File(Environment.getExternalStorageDirectory(), "books/book.txt");
		book.getParentFile().mkdirs();
		write(book, content.getBytes(StandardCharsets.UTF_8));
		// The bookmark details extra tells the reader which file to open.
		Intent intent = new Intent("com.branerex.action.ReadTxt");
		intent.putExtra("bookMarkDetails", BookMarkManager.createBookMarkDetails(book));
		TxtActivity reader = Robolectric.buildActivity(TxtActivity.class, intent).setup().get();
		idle();
		final BookView bookView = reader.findViewById(R.id.includeBookView).findViewById(R.id.bookTextView);
		// Touch coordinates come from the text layout, so the poll waits until the layout exists
		// and the text has loaded.
		waitFor(() -> bookView.getLayout() != null && bookView.getText().length() > 0);
		// The point is one pixel right of character offset 1, inside the first word.
		float x = bookView.getXByOffset(1) + 1;
		float y = bookView.getYByOffset(1);
		long now = SystemClock.uptimeMillis();
		bookView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// The up event comes 50 ms after the down event, making a short tap.
		bookView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
		// The latest popup window is expected to be the definition popup.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertNotNull(popup);
		assertTrue(popup.isShowing());
		return popup;
	}

	/**
	 * idle() runs the main-thread work that is already posted; the loading panel turning GONE
	 * marks the end of the lookup.
	 */
	private static void waitForLookup(final View root) throws Exception {
		idle();
		waitFor(() -> root.findViewById(R.id.loadingLinearLayout).getVisibility() == View.GONE);
	}

	private static EditText word(View root) {
		return root.findViewById(R.id.explanationWord);
	}

	private DictionarySettingsActivity startSettings() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DictionarySettingsActivity.class);
		settingsController = Robolectric.buildActivity(DictionarySettingsActivity.class, intent).setup();
		idle();
		return settingsController.get();
	}

	/**
	 * The download list is reached through the settings screen's button. Robolectric only records
	 * the started intent, so the activity is then built from that intent.
	 */
	private DictionaryDownloadListActivity startDownloadList() {
		DictionarySettingsActivity settings = startSettings();
		settings.findViewById(R.id.downloadDictionaryButton).performClick();
		return Robolectric.buildActivity(DictionaryDownloadListActivity.class,
				shadowOf(settings).getNextStartedActivity()).setup().get();
	}

	/**
	 * Idling lets the list lay out its rows. getChildAt counts from the first visible row, so the
	 * adapter position is shifted by that amount.
	 */
	private static View row(ListView list, int position) {
		idle();
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/**
	 * Collects each row's description text in adapter order, for order assertions such as [A, C,
	 * B].
	 */
	private static List<String> rows(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(text(row(list, i), R.id.dictionarySettingsDescriptionTextView));
		}
		return names;
	}

	/**
	 * The list is read as soon as search returns, so it holds only the dictionary names reported
	 * by then.
	 */
	private static List<String> dictionariesSearched(String word) {
		final List<String> names = new ArrayList<String>();
		DictionaryManager.getInstance().search(word, false, new DictionaryManager.SearchResultListener() {
			public boolean foundDefinition(WordDefinition wordDefinition, String dictionaryName) {
				names.add(dictionaryName);
				return true;
			}
		});
		return names;
	}

	/**
	 * Starts the stand-in file host with a zip of the entry's exact byte count: a tiny dictionary
	 * with its .zidx, less the files named in left, padded by a stored entry.
	 */
	private DataFileHostServer serve(DataFileHostDownloader.Dictionary entry, String... left) throws IOException {
		File source = new File(Environment.getExternalStorageDirectory(), "host-source");
		writeStarDict(source, "pe", "Quick PE", TINY);
		// The callback always returns true, so the index build runs to completion and the zip
		// carries a .zidx.
		assertTrue(new StarDictionaryHelper(new File(source, "pe.idx").getPath(), new File(source, "pe.zidx").getPath())
				.createZIndexFile((total, index) -> true));
		for (String name : left) {
			new File(source, name).delete(); // a zip without it
		}
		File hosted = new File(Environment.getExternalStorageDirectory(), "host");
		hosted.mkdirs();
		// The hosted file is named after the text that follows "file=" in the entry's URL, e.g.
		// "abc" for "…?file=abc".
		String id = entry.getFileUrl().substring(entry.getFileUrl().indexOf("file=") + 5);
		// The first pass, without padding, measures the zip. The second adds a stored entry of the
		// missing byte count: e.g. a file size of 5000 and an unpadded zip of 3200 give 1800 bytes
		// of padding. The padding must not be negative, or the byte array cannot be created.
		byte[] zip = zip(source, 0);
		zip = zip(source, (int) (entry.getFileSize() - zip.length));
		assertEquals(entry.getFileSize(), zip.length);
		write(new File(hosted, id), zip);
		// The server serves the hosted folder on port 80 and must be stopped by the caller.
		return new DataFileHostServer(hosted.getAbsoluteFile(), 80);
	}

	/**
	 * Adds whichever of the four dictionary files exist, in a fixed order, followed by a
	 * readme.txt entry of padding zero bytes.
	 */
	private static byte[] zip(File source, int padding) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream out = new ZipOutputStream(bytes);
		for (String name : new String[] { "pe.ifo", "pe.idx", "pe.dict", "pe.zidx" }) {
			if (!new File(source, name).exists()) {
				continue;
			}
			out.putNextEntry(new ZipEntry(name));
			out.write(java.nio.file.Files.readAllBytes(new File(source, name).toPath()));
			out.closeEntry();
		}
		byte[] pad = new byte[padding];
		CRC32 crc = new CRC32();
		crc.update(pad);
		ZipEntry padEntry = new ZipEntry("readme.txt");
		// A stored entry is written uncompressed, so padding n bytes grows the zip by exactly n.
		// ZipOutputStream requires its size and CRC to be set before putNextEntry.
		padEntry.setMethod(ZipEntry.STORED);
		padEntry.setSize(padding);
		padEntry.setCrc(crc.getValue());
		out.putNextEntry(padEntry);
		out.write(pad);
		out.closeEntry();
		out.close();
		return bytes.toByteArray();
	}
}

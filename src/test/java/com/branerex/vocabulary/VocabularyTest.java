/*
 * Robolectric tests for VocabularyActivity: words go straight into VocabularyDatabase, the sort
 * order goes into default shared preferences, and the tests then check the activity's pager,
 * dialogs, HTML export and text-to-speech. setUp and tearDown delete the application directory and
 * the exported list and null DictionaryManager.INSTANCE, so dictionaries from installStarDict and
 * saved words never leak between tests. start keeps the controller so tearDown can take the
 * activity down. page finds a pager child by its "n/N" label, since the order of the pager's
 * children need not follow page positions.
 */
package com.branerex.vocabulary;

import static com.branerex.TestSupport.idle;
import static com.branerex.TestSupport.installStarDict;
import static com.branerex.TestSupport.setStatic;
import static com.branerex.TestSupport.text;
import static com.branerex.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.branerex.R;
import com.branerex.manager.TextToSpeechManager;
import com.branerex.perferences.BraneRexPreferences.VocabularyWordSortBy;
import com.branerex.utils.Constants;
import com.velmelia.dict.DictionaryManager;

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
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** The vocabulary notebook, started as the shelf's wordListButton starts it. */
@RunWith(RobolectricTestRunner.class)
public class VocabularyTest {
	/**
	 * Word and definition pairs installed as the StarDict "tiny"; "zebra" is deliberately missing.
	 */
	private static final String[][] ENTRIES = { { "apple", "a round fruit" }, { "banana", "a long yellow fruit" },
			{ "cherry", "a small red fruit" } };

	/**
	 * Set by start; it stays null in a test that never starts the activity, which tearDown checks.
	 */
	private ActivityController<VocabularyActivity> controller;

	@After
	public void tearDown() {
		if (controller != null) {
			// The activity is taken down before its files are deleted.
			controller.pause().stop().destroy();
		}
		// leave no words, dictionary or cached dictionary behind for other test classes
		delete(new File(Constants.APPLICATION_DIRECTORY_PATH));
		new File(Constants.SDCARD_DIRECTORY_PATH, "My-WordList.html").delete();
		// Nulling the singleton drops any dictionary loaded from the deleted directory.
		setStatic(DictionaryManager.class, "INSTANCE", null);
	}

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// the card can outlive a test: start each one with no words, dictionaries or export
		delete(new File(Constants.APPLICATION_DIRECTORY_PATH));
		new File(Constants.SDCARD_DIRECTORY_PATH, "My-WordList.html").delete();
		// Both directories are recreated after the wipe, because saveWords opens vocabulary.db
		// inside DATA_DIRECTORY_PATH.
		new File(Constants.DATA_DIRECTORY_PATH).mkdirs();
		new File(Constants.DICTIONARY_DIRECTORY_PATH).mkdirs();
		// Alphabetic order makes the shown order independent of insertion order.
		sortBy(VocabularyWordSortBy.Alphabetic);
		setStatic(DictionaryManager.class, "INSTANCE", null);
	}

	@Test
	public void browsesSavedWords() {
		// Inserted out of order; the alphabetic sort shows apple, banana, cherry.
		saveWords("cherry", "apple", "banana");
		VocabularyActivity activity = start();
		ViewPager pager = activity.viewPager;

		assertEquals("apple", text(page(pager, 0), R.id.wordTextView));
		// Labels read position+1 over the word count.
		assertEquals("1/3", text(page(pager, 0), R.id.wordPositionTextView));
		page(pager, 0).findViewById(R.id.nextPageButton).performClick();
		assertEquals("banana", text(page(pager, 1), R.id.wordTextView));
		activity.findViewById(R.id.gotoLast).performClick();
		assertEquals(2, pager.getCurrentItem());
		assertEquals("3/3", text(page(pager, 2), R.id.wordPositionTextView));
		assertEquals(View.INVISIBLE, page(pager, 2).findViewById(R.id.nextPageButton).getVisibility());
		volumeKey(activity, KeyEvent.KEYCODE_VOLUME_UP); // no page after the last
		assertEquals(2, pager.getCurrentItem());
		activity.findViewById(R.id.gotoFirst).performClick();
		// As asserted here, both volume keys step forward: up on the last page stays at 2, and
		// down from the first moves to 1.
		volumeKey(activity, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(1, pager.getCurrentItem());
		assertEquals(View.GONE, activity.findViewById(R.id.splashTextView).getVisibility());
	}

	@Test
	public void noSavedWordsShowsSplash() {
		VocabularyActivity activity = start();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.splashTextView).getVisibility());
		// With no words, the pager and the action row are hidden along with the word pages.
		assertEquals(View.GONE, activity.findViewById(R.id.pager).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.vocabularyActionLayout).getVisibility());
	}

	@Test
	public void showsDefinitionFromInstalledDictionary() throws Exception {
		installStarDict("tiny", "Tiny Test Dict", ENTRIES);
		saveWords("apple", "banana");
		VocabularyActivity activity = start();
		final View page = page(activity.viewPager, 0);

		// The button swaps the default layout for the explanation view, and the lookup then
		// finishes later.
		page.findViewById(R.id.showExplanationButton).performClick();
		assertEquals(View.GONE, page.findViewById(R.id.defaultLinearLayout).getVisibility());
		assertEquals(View.VISIBLE, page.findViewById(R.id.explanationScrollView).getVisibility());
		// The wait ends when the loading row hides.
		waitFor(() -> page.findViewById(R.id.loadingLinearLayout).getVisibility() == View.GONE);
		LinearLayout explanationLayout = (LinearLayout) page.findViewById(R.id.explanationLayout);
		assertEquals(2, explanationLayout.getChildCount()); // one definition, then the loading row
		View definition = explanationLayout.getChildAt(0);
		assertTrue(definition instanceof VocabularyWordDefinitionView);
		assertTrue(text(definition, R.id.definitionText).contains("a round fruit"));
		assertTrue(text(definition, R.id.dictionaryNameText).contains("Tiny Test Dict"));
	}

	@Test
	public void deletesWordAfterConfirm() {
		saveWords("apple", "banana", "cherry");
		VocabularyActivity activity = start();

		activity.findViewById(R.id.deleteWordButton).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The confirmation message quotes the current word.
		assertTrue(shadowOf(dialog).getMessage().toString().contains("\"apple\""));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// idle lets the deletion and the pager refresh run.
		idle();

		// Read straight from the database, independent of what the screen shows.
		assertEquals(Arrays.asList("banana", "cherry"), stored(VocabularyWordSortBy.Alphabetic));
		assertEquals("banana", text(page(activity.viewPager, 0), R.id.wordTextView));
		assertEquals("1/2", text(page(activity.viewPager, 0), R.id.wordPositionTextView));
	}

	@Test
	public void deletingLastWordShowsSplash() {
		saveWords("apple");
		VocabularyActivity activity = start();
		activity.findViewById(R.id.deleteWordButton).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(stored(VocabularyWordSortBy.Alphabetic).isEmpty());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.splashTextView).getVisibility());
	}

	@Test
	public void sortsByNewestFirstAndKeepsTheChoice() {
		saveWords("apple", "banana", "cherry");
		// CREATE_DATE is rewritten directly so the newest-first order is fixed: banana (2022),
		// cherry (2021), apple (2020).
		SQLiteDatabase db = SQLiteDatabase.openDatabase(Constants.DATA_DIRECTORY_PATH + "/vocabulary.db", null,
				SQLiteDatabase.OPEN_READWRITE);
		String[][] dates = { { "2020-01-01 10:00:00", "apple" }, { "2022-01-01 10:00:00", "banana" },
				{ "2021-01-01 10:00:00", "cherry" } };
		for (String[] date : dates) {
			db.execSQL("UPDATE VOCABULARY SET CREATE_DATE = ? WHERE WORD = ?", date);
		}
		db.close();
		VocabularyActivity activity = start();

		shadowOf(activity).clickMenuItem(R.id.sortBy);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The dialog lists one item per enum value, so an item's index is its ordinal.
		assertEquals(VocabularyWordSortBy.values().length, dialog.getListView().getCount());
		shadowOf(dialog).clickOnItem(VocabularyWordSortBy.CreateDateLast.ordinal());
		idle();

		assertEquals(VocabularyWordSortBy.CreateDateLast.name(), PreferenceManager
				.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("VOCABULARY_WORD_SORT_BY", null));
		ViewPager pager = activity.viewPager;
		// After the re-sort the pager is back on the first page.
		assertEquals(0, pager.getCurrentItem());
		assertEquals("banana", text(page(pager, 0), R.id.wordTextView));
		assertEquals("cherry", text(page(pager, 1), R.id.wordTextView));
		activity.findViewById(R.id.gotoLast).performClick();
		assertEquals("apple", text(page(pager, 2), R.id.wordTextView));
	}

	@Test
	public void exportsWordListWithDefinitions() throws Exception {
		installStarDict("tiny", "Tiny Test Dict", ENTRIES);
		// Alphabetic order numbers the rows apple 1, cherry 2, zebra 3.
		saveWords("cherry", "apple", "zebra");
		VocabularyActivity activity = start();
		final File exported = new File(Constants.SDCARD_DIRECTORY_PATH, "My-WordList.html");

		shadowOf(activity).clickMenuItem(R.id.export);
		final AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
		question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Export shows a progress dialog and then a result dialog; the wait ends at a showing
		// dialog that is neither the question nor a ProgressDialog.
		waitFor(() -> {
			Dialog latest = ShadowDialog.getLatestDialog();
			return latest != question && !(latest instanceof ProgressDialog) && latest.isShowing();
		});
		AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(shadowOf(done).getMessage().toString().endsWith("My-WordList.html"));

		String html = new String(Files.readAllBytes(exported.toPath()), StandardCharsets.UTF_8);
		// Each row holds the number, the word and the definition, in that order.
		assertTrue(html, html.contains("<td class=\"column1\">1</td><td class=\"column2\">apple</td><td>a round fruit"));
		assertTrue(html, html.contains("<td class=\"column1\">2</td><td class=\"column2\">cherry</td><td>a small red fruit"));
		// a word no dictionary knows still gets its row, with an empty definition
		assertTrue(html, html.contains("<td class=\"column1\">3</td><td class=\"column2\">zebra</td><td></td>"));
		// The row for the unknown word still falls inside the table.
		assertTrue(html, html.indexOf("zebra") < html.indexOf("</table>"));
		assertTrue(html, !html.contains("some definition"));
	}

	@Test
	public void speaksTheWordAndKeepsSpeakingOnPageChange() throws Exception {
		// Clearing the static engine makes the click start a new one, which is what triggers the
		// data check.
		setStatic(TextToSpeechManager.class, "TTS", null);
		saveWords("apple", "banana");
		VocabularyActivity activity = start();
		activity.findViewById(R.id.speakerButton).performClick();
		// the engine starts after the TTS data check; the word asked for meanwhile is spoken then
		Intent check = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.getAction());
		// The shadow runs neither the check nor the engine start, so the test supplies the result
		// and the init callback itself.
		shadowOf(activity).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals("apple", shadowOf(tts).getLastSpokenText());

		((CheckBox) activity.findViewById(R.id.keepSpeak)).setChecked(true);
		// With keepSpeak checked, moving to another page speaks that page's word.
		activity.findViewById(R.id.gotoLast).performClick();
		assertEquals("banana", shadowOf(tts).getLastSpokenText());
		((CheckBox) activity.findViewById(R.id.keepSpeak)).setChecked(false);
	}

	// ---- helpers ----

	private VocabularyActivity start() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), VocabularyActivity.class);
		controller = Robolectric.buildActivity(VocabularyActivity.class, intent).setup();
		// idle runs the work posted during setup so the pages exist before the test reads them.
		idle();
		return controller.get();
	}

	private static void sortBy(VocabularyWordSortBy sortBy) {
		// commit writes synchronously, so the activity sees the choice when it starts.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("VOCABULARY_WORD_SORT_BY", sortBy.name()).commit();
	}

	private static void saveWords(String... words) {
		VocabularyDatabase database = new VocabularyDatabase();
		for (String word : words) {
			// insertWord must return true for each new word.
			assertTrue(database.insertWord(word));
		}
		database.close();
	}

	private static List<String> stored(VocabularyWordSortBy sortBy) {
		VocabularyDatabase database = new VocabularyDatabase();
		List<String> words = database.selectAllWords(sortBy);
		database.close();
		return words;
	}

	private static void delete(File file) {
		// listFiles returns null for a plain or missing file, so recursion stops there; deleting a
		// missing file does nothing.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	/** The page the pager holds for this position, found by its "n/N" label. */
	private static View page(ViewPager pager, int position) {
		// idle lets the pager build its pages; it keeps only some pages as children, so a missing
		// label throws an AssertionError that reports the child count.
		idle();
		String label = (position + 1) + "/" + pager.getAdapter().getCount();
		for (int i = 0; i < pager.getChildCount(); i++) {
			View child = pager.getChildAt(i);
			if (label.equals(text(child, R.id.wordPositionTextView))) {
				return child;
			}
		}
		throw new AssertionError("no page " + label + " among " + pager.getChildCount() + " pages");
	}

	private static void volumeKey(VocabularyActivity activity, int keyCode) {
		// A down and an up event together form one full key press; idle then lets the page change
		// settle.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		idle();
	}
}

/*
 * Exercises the TXT reader as a file manager opens it, through BraneRexActivity. The tests cover
 * page turns by key and swipe, the two ends of a book, saving and restoring the position, the
 * clock, percentage and jump-to navigation, charsets, menus, display settings, manual bookmarks
 * and Chinese conversion. The static helpers at the end write books, open them, send keys, swipes
 * and searches, and pump the Robolectric main looper; HighlightTest imports them. Positions are
 * read from bookMarkDetails.getIndex and the shown page from the BookView's text. In these ASCII
 * books the byte index equals the character offset.
 */
package com.branerex;

import static com.branerex.TestSupport.idle;
import static com.branerex.TestSupport.setStatic;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import afzkl.development.mColorPicker.views.ColorPickerView;

import com.branerex.bookmark.BookMarkManager;
import com.branerex.bookmark.ManualBookmarkActivity;
import com.branerex.bookmark.ManualBookmarkDatabase;
import com.branerex.manager.ApplicationManager;
import com.branerex.perferences.BraneRexPreferences;
import com.branerex.utils.Constants;
import com.velmelia.dict.DictionarySettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

/** The TXT reader, opened as a file manager opens a book: a VIEW intent to BraneRexActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderTest {

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		new File(Constants.DATA_DIRECTORY_PATH).mkdirs();
		// Clearing the static manager by reflection gives each test a fresh BookMarkManager.
		setStatic(BookMarkManager.class, "bookMarkManager", null);
	}

	@Test
	public void turnsPagesBySwipeVolumeKeysAndDpad() throws Exception {
		// All ASCII, so the page index can be compared directly with string positions.
		String text = lines(300);
		TxtActivity a = open(book("turn.txt", text, "UTF-8")).get();
		String first = page(a);
		assertTrue(first.length() > 0 && text.startsWith(first));
		// fits confirms that the page's last character lies on a line the view shows.
		assertTrue(fits(a));

		key(a, KeyEvent.KEYCODE_VOLUME_DOWN);
		long second = a.bookMarkDetails.getIndex();
		// The next page starts right after the first, so its index equals the first page's length.
		assertEquals(first.length(), second);
		assertTrue(text.startsWith(page(a), (int) second));

		// A leftward drag of 150 pixels turns forward; the rightward drag below turns back.
		swipe(a.bookView, -150);
		long third = a.bookMarkDetails.getIndex();
		assertTrue(third > second && text.startsWith(page(a), (int) third));

		swipe(a.bookView, 150);
		idleFor(20);
		// The backward page ends exactly where the third page began, and its index is third minus
		// its length, so paging back lays out text that ends at the old start.
		assertTrue(text.substring(0, (int) third).endsWith(page(a)));
		assertEquals(third - page(a).length(), a.bookMarkDetails.getIndex());

		key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
		// DPAD_RIGHT turns forward again to the third page; DPAD_LEFT then moves back before it.
		assertEquals(third, a.bookMarkDetails.getIndex());
		key(a, KeyEvent.KEYCODE_DPAD_LEFT);
		idleFor(20);
		assertTrue(a.bookMarkDetails.getIndex() < third);
	}

	@Test
	public void pagesStopAtBothEnds() throws Exception {
		TxtActivity a = open(book("ends.txt", lines(30), "UTF-8")).get();
		key(a, KeyEvent.KEYCODE_DPAD_LEFT);
		// On the first page a backward turn only shows the first-page toast and leaves the index
		// at 0.
		assertEquals(a.getString(R.string.reached_first_page), ShadowToast.getTextOfLatestToast());
		assertEquals(0, a.bookMarkDetails.getIndex());
		// Turns forward, at most 20 times, until the page shows the last line; one more turn must
		// then only show the last-page toast.
		for (int i = 0; i < 20 && !page(a).contains("Line 30:"); i++) {
			key(a, KeyEvent.KEYCODE_VOLUME_UP);
		}
		long last = a.bookMarkDetails.getIndex();
		key(a, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(a.getString(R.string.reached_last_page), ShadowToast.getTextOfLatestToast());
		assertEquals(last, a.bookMarkDetails.getIndex());
		assertTrue(page(a).contains("Line 30:"));
	}

	@Test
	public void positionIsSavedOnPauseAndRestoredOnReopening() throws Exception {
		File file = book("resume.txt", lines(300), "UTF-8");
		ActivityController<TxtActivity> controller = open(file);
		key(controller.get(), KeyEvent.KEYCODE_VOLUME_UP);
		key(controller.get(), KeyEvent.KEYCODE_VOLUME_UP);
		// After two forward turns the index is nonzero, so restoring it is a real test.
		long index = controller.get().bookMarkDetails.getIndex();
		String shown = page(controller.get());
		String percentage = controller.get().percentageView.getText().toString();
		// Tearing the activity down through pause is what saves the position.
		controller.pause().stop().destroy();

		// as after a restart: the recent books come back from the preferences
		setStatic(BookMarkManager.class, "bookMarkManager", null);
		// The reopened reader must show the same index, page text and percentage.
		TxtActivity again = open(file).get();
		assertEquals(index, again.bookMarkDetails.getIndex());
		assertEquals(shown, page(again));
		assertEquals(percentage, again.percentageView.getText().toString());
	}

	@Test
	public void clockFormatIsChosenFromTheTimeOptions() throws Exception {
		TxtActivity a = open(book("clock.txt", lines(20), "UTF-8")).get();
		TextView time = a.findViewById(R.id.timeView);
		// Tapping the clock shows a popup of four formats, and the fourth is checked by default.
		time.performClick();
		RadioGroup formats = latestPopup().getContentView().findViewById(R.id.timeRadioGroup);
		assertEquals(4, formats.getChildCount());
		assertTrue(((RadioButton) formats.getChildAt(3)).isChecked()); // kk:mm by default

		formats.getChildAt(0).performClick();
		// Choosing the first format stores "hh:mm:ss" under TIME_FORMAT. A second of looper time
		// lets the clock tick, so the shown time takes the new format.
		assertEquals("hh:mm:ss", prefs().getString("TIME_FORMAT", null));
		idleFor(1000);
		assertTrue(time.getText().toString().matches("\\d\\d:\\d\\d:\\d\\d"));
	}

	@Test
	public void percentageJumpGoesToTheNextLineStart() throws Exception {
		String text = lines(300);
		TxtActivity a = open(book("percent.txt", text, "UTF-8")).get();
		assertEquals("0%", a.percentageView.getText().toString());
		a.percentageView.performClick();
		PopupWindow popup = latestPopup();
		EditText field = popup.getContentView().findViewById(R.id.percentageEditText);
		// The field starts at the current percentage, one decimal.
		assertEquals("0.0", field.getText().toString());
		field.setText("1000");
		assertEquals("100", field.getText().toString()); // over 100 is cut back
		field.setText("50");
		// The Done action performs the jump and closes the popup.
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);

		long index = a.bookMarkDetails.getIndex();
		// The target is half the length, moved on to just past the next newline. The character at
		// the halfway point lies inside a line, so the index is the start of the following line.
		assertEquals(text.indexOf('\n', (int) (text.length() * 0.5f)) + 1, index);
		assertTrue(text.startsWith(page(a), (int) index));
		// The label shows that index as a percentage of the length, formatted by the activity's
		// numberFormat.
		assertEquals(a.numberFormat.format(100.0 * index / text.length()) + "%", a.percentageView.getText().toString());
		assertFalse(popup.isShowing());
	}

	@Test
	public void jumpToMovesWithTheBarAndFindsTextWrappingAround() throws Exception {
		String text = lines(300).replace("Line 250: ", "Line 250: Unicorn ");
		TxtActivity a = open(book("search.txt", text, "UTF-8")).get();
		shadowOf(a).clickMenuItem(R.id.jumpTo);
		View content = a.popup.getContentView();

		SeekBar bar = content.findViewById(R.id.indexLocationBar);
		// The bar's maximum is the book's length in characters.
		assertEquals(text.length(), bar.getMax());
		bar.setProgress(text.length() / 4);
		long index = a.bookMarkDetails.getIndex();
		// Setting the bar to a quarter moves the page to the next line start after that point.
		// That is within 60 characters, since each line is shorter than that, and it is preceded
		// by a newline.
		assertTrue(index > text.length() / 4 && index < text.length() / 4 + 60);
		assertEquals('\n', text.charAt((int) index - 1));

		search(a, content, "UNICORN");
		// The search ignores case: "UNICORN" finds "Unicorn", and the page starts at the match.
		assertEquals(text.indexOf("Unicorn"), a.bookMarkDetails.getIndex());
		Spanned shown = a.bookView.getText();
		// The match is marked with the selection span over page characters 0 to 7.
		assertEquals(0, shown.getSpanStart(BookActivity.SELECTED_REGION_SPAN));
		assertEquals(7, shown.getSpanEnd(BookActivity.SELECTED_REGION_SPAN));

		search(a, content, "Line 10:"); // before the page: the search wraps to the start
		assertEquals(text.indexOf("Line 10:"), a.bookMarkDetails.getIndex());
	}

	@Test
	public void charsetMenuRereadsThePageInTheChosenCharset() throws Exception {
		String text = lines(5) + "Grüße aus Köln\n" + lines(5);
		TxtActivity a = open(book("charset.txt", text, "UTF-8")).get();
		assertEquals("UTF-8", a.bookMarkDetails.getCharset());
		// The UTF-8 book is detected as UTF-8, so the umlauts show correctly.
		assertTrue(page(a).contains("Grüße"));

		shadowOf(a).clickMenuItem(R.id.charset);
		RadioGroup charsets = latestPopup().getContentView().findViewById(R.id.charsetRadioGroup);
		// The charset list sits inside a ScrollView.
		assertTrue(charsets.getParent() instanceof ScrollView);
		assertTrue(radio(charsets, "UTF-8").isChecked());
		radio(charsets, "ISO-8859-1").performClick();
		assertEquals("ISO-8859-1", a.bookMarkDetails.getCharset());
		// Rereading the same bytes as ISO-8859-1 turns each two-byte UTF-8 letter into two Latin-1
		// characters, so "Grüße" shows as "GrÃ¼Ã" followed by more characters.
		assertTrue(page(a).contains("GrÃ¼Ã"));
	}

	@Test
	public void menuItemsAndTitleOptions() throws Exception {
		TxtActivity a = open(book("menu.txt", lines(20), "UTF-8")).get();
		Menu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		// A TXT book has no table-of-contents item, but it does have the charset item.
		assertNull(menu.findItem(R.id.toc));
		assertNotNull(menu.findItem(R.id.charset));

		shadowOf(a).clickMenuItem(R.id.favorites);
		assertEquals(BookShelvesActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		shadowOf(a).clickMenuItem(R.id.dictionaries);
		assertEquals(DictionarySettingsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		shadowOf(a).clickMenuItem(R.id.bookSettings);
		// Book settings are started for a result, unlike favorites and dictionaries.
		assertEquals(BraneRexPreferences.class.getName(), shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());

		a.bookTitleView.performClick();
		TextView title = a.popup.getContentView().findViewById(R.id.titleTextView);
		// The title popup shows the file name without its extension and hides the chapter line.
		assertEquals("menu", title.getText().toString());
		assertEquals(View.GONE, a.popup.getContentView().findViewById(R.id.chapterTextView).getVisibility());
	}

	@Test
	public void displaySettingsChangeThePage() throws Exception {
		TxtActivity a = open(book("display.txt", lines(300), "UTF-8")).get();
		// Records the line count and text size so they can be compared after the changes.
		int lineCount = a.bookView.maxLineCount;
		float size = a.bookView.getTextSize();
		shadowOf(a).clickMenuItem(R.id.displaySettings);
		PopupWindow popup = latestPopup();
		View c = popup.getContentView();

		c.findViewById(R.id.increaseTextSizeImageButton).performClick();
		// Each control changes the view at once; the preferences are checked only after the popup
		// is dismissed.
		assertTrue(a.bookView.getTextSize() > size);
		c.findViewById(R.id.moreButton).performClick();
		assertEquals(View.VISIBLE, c.findViewById(R.id.fontSpinner).getVisibility());
		c.findViewById(R.id.boldStyleCheckBox).performClick();
		// Masking with BOLD tests the bold bit whatever other style bits are set.
		assertEquals(Typeface.BOLD, a.bookView.getTypeface().getStyle() & Typeface.BOLD);
		c.findViewById(R.id.nightModeRadioButton).performClick();
		int nightBackground = ApplicationManager.getDisplayColor(BraneRexPreferences.DisplayMode.NightMode, BookActivity.ColorType.Background);
		assertEquals(nightBackground, ((ColorDrawable) a.bookView.getBackground()).getColor());

		c.findViewById(R.id.displayModeSettingsButton).performClick();
		AlertDialog colours = (AlertDialog) ShadowDialog.getLatestDialog();
		ColorPickerView picker = colours.findViewById(R.id.color_picker_view);
		// Picking a colour applies it to the text at once; OK stores it for night mode.
		picker.setColor(0xFF00FF00, true);
		assertEquals(0xFF00FF00, a.bookView.getCurrentTextColor());
		colours.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0xFF00FF00, prefs().getInt("NIGHT_MODE_TEXT_COLOR", 0));

		popup.dismiss();
		idle();
		// One size increase is stored as "22", bold as font style "1", and the mode by its name.
		assertEquals("22", prefs().getString("TEXT_SIZE", null));
		assertEquals("1", prefs().getString("FONT_STYLE", null));
		assertEquals("NightMode", prefs().getString("DISPLAY_MODE", null));
		// the page is measured and filled again for the larger text
		assertTrue(a.bookView.maxLineCount < lineCount);
		assertTrue(page(a).length() > 0 && fits(a));
	}

	@Test
	public void manualBookmarksAreListedOpenedAndDeleted() throws Exception {
		String text = lines(300);
		File file = book("marks.txt", text, "UTF-8");
		TxtActivity a = open(file).get();
		// Moves off the first page so the bookmark has a nonzero position.
		key(a, KeyEvent.KEYCODE_VOLUME_UP);
		long index = a.bookMarkDetails.getIndex();
		String shown = page(a);
		String percentage = a.percentageView.getText().toString();

		shadowOf(a).clickMenuItem(R.id.manualBookmark);
		ManualBookmarkActivity m = Robolectric.buildActivity(ManualBookmarkActivity.class,
				shadowOf(a).getNextStartedActivity()).setup().get();
		ListView list = m.findViewById(R.id.bookMarkListView);
		assertEquals(0, list.getAdapter().getCount());
		m.findViewById(R.id.saveBookmarkButton).performClick();
		m.findViewById(R.id.saveBookmarkButton).performClick(); // the same place again is refused
		// The second save only shows a toast, and the list keeps one row.
		assertEquals(m.getString(R.string.bookmark_has_added), ShadowToast.getTextOfLatestToast());
		assertEquals(1, list.getAdapter().getCount());
		// Idling lets the list lay out its row before the child views are read.
		idle();
		View row = list.getChildAt(0);
		assertEquals(percentage, ((TextView) row.findViewById(R.id.bookmarkPercentageTextView)).getText().toString());
		// The row's description is the beginning of the page's text.
		assertTrue(shown.startsWith(((TextView) row.findViewById(R.id.bookmarkDescriptionTextView)).getText().toString()));

		key(a, KeyEvent.KEYCODE_VOLUME_UP); // the reader moves on
		// Clicking the row sends an intent that resolves to TxtActivity. The reopened reader shows
		// the bookmarked index and page even though the first reader has moved on.
		list.performItemClick(row, 0, 0);
		Intent back = shadowOf(m).getNextStartedActivity();
		assertEquals(TxtActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(back, 0).activityInfo.name);
		TxtActivity reopened = start(back).get();
		assertEquals(index, reopened.bookMarkDetails.getIndex());
		assertEquals(shown, page(reopened));

		row.findViewById(R.id.deleleBookmarkButton).performClick();
		// Deleting asks for confirmation; after OK, both the list and the database are empty.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, list.getAdapter().getCount());
		ManualBookmarkDatabase db = new ManualBookmarkDatabase();
		assertEquals(0, db.selectAllBookmarkByFilePath(file.getAbsolutePath()).size());
		db.close();
	}

	@Test
	public void aBookmarkOnABlankPageIsSavedWithTodaysDate() throws Exception {
		// Two hundred newlines before the only text, so the first page shows nothing but blank
		// lines.
		File file = book("blank.txt", new String(new char[200]).replace('\0', '\n') + "The end.\n", "UTF-8");
		TxtActivity a = open(file).get();
		shadowOf(a).clickMenuItem(R.id.manualBookmark);
		ManualBookmarkActivity m = Robolectric.buildActivity(ManualBookmarkActivity.class,
				shadowOf(a).getNextStartedActivity()).setup().get();
		m.findViewById(R.id.saveBookmarkButton).performClick();
		assertEquals(1, ((ListView) m.findViewById(R.id.bookMarkListView)).getAdapter().getCount());
		ManualBookmarkDatabase db = new ManualBookmarkDatabase();
		long created = db.selectAllBookmarkByFilePath(file.getAbsolutePath()).get(0).getLastReadingDate().getTime();
		db.close();
		// Even on a blank page the bookmark is saved, with a creation time within a minute of now.
		assertTrue(Math.abs(System.currentTimeMillis() - created) < 60_000);
	}

	@Test
	public void theClockStopsWithItsReader() throws Exception {
		ActivityController<TxtActivity> c = open(book("clock.txt", lines(20), "UTF-8"));
		TextView time = c.get().findViewById(R.id.timeView);
		c.pause().stop().destroy();
		time.setText("stopped");
		// The text was overwritten after teardown. Two seconds of looper time must leave it
		// unchanged, which shows the clock's updates stopped with the activity.
		idleFor(2000);
		assertEquals("stopped", time.getText().toString());
	}

	@Test
	public void aPageEndingAtTheFileEndIsTheLastOne() throws Exception {
		// The first book only measures how many lines a page shows.
		int n = open(book("measure.txt", lines(5), "UTF-8")).get().bookView.maxLineCount;
		StringBuilder text = new StringBuilder();
		// Builds exactly that many short lines, so one page holds the whole file. For example,
		// with maxLineCount 30, lines L1 to L30 fill the page and a forward turn shows only the
		// last-page toast.
		for (int i = 1; i <= n; i++) {
			text.append("L").append(i).append('\n');
		}
		TxtActivity a = open(book("exact.txt", text.toString(), "UTF-8")).get();
		key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(a.getString(R.string.reached_last_page), ShadowToast.getTextOfLatestToast());
		assertEquals(0, a.bookMarkDetails.getIndex());
		assertTrue(page(a).startsWith(text.toString()));
	}

	@Test
	public void titleOptionsConvertAGbkBookThatThenReadsToItsEnd() throws Exception {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 200; i++) {
			// Two hundred lines of simplified Chinese, written as GBK bytes.
			text.append("第").append(i).append("行：简体中文书签，头发和面包。\n");
		}
		File file = book("gbk.txt", text.toString(), "GBK");
		TxtActivity a = open(file).get();
		a.bookTitleView.performClick();
		a.popup.getContentView().findViewById(R.id.convertToTraditionalChineseButton).performClick();
		// Confirms the conversion. The loop then waits, for up to about five seconds, while the
		// confirmation or a progress dialog is still the latest dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 0; i < 500 && (ShadowAlertDialog.getLatestAlertDialog() == question
				|| ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog); i++) {
			Thread.sleep(10);
			idle();
		}
		// Accepts the dialog that follows the conversion.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(page(a).startsWith("第0行：簡體中文書籤，頭髮和麵包。"));
		for (int i = 0; i < 100 && !page(a).contains("第199行"); i++) {
			key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
		}
		assertTrue(page(a).contains("第199行"));
	}

	// ---- helpers, also used by HighlightTest ----

	static String lines(int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i <= count; i++) {
			sb.append("Line ").append(i).append(": the quick brown fox jumps over the lazy dog.\n");
		}
		return sb.toString();
	}

	static File book(String name, String text, String charset) throws IOException {
		File dir = new File(Constants.APPLICATION_DIRECTORY_PATH, "books");
		dir.mkdirs();
		File file = new File(dir, name);
		// Writes the text in the given charset into the application's books directory, replacing
		// any earlier file of that name.
		Files.write(file.toPath(), text.getBytes(charset));
		return file;
	}

	/** A file manager's VIEW intent goes to BraneRexActivity, which starts the reader. */
	static ActivityController<TxtActivity> open(File file) {
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "text/plain");
		// Setup runs BraneRexActivity through creation; the intent it starts must target
		// TxtActivity and is then used to build the reader.
		Activity router = Robolectric.buildActivity(BraneRexActivity.class, view).setup().get();
		Intent sent = shadowOf(router).getNextStartedActivity();
		assertEquals(TxtActivity.class.getName(), sent.getComponent().getClassName());
		return start(sent);
	}

	static ActivityController<TxtActivity> start(Intent intent) {
		ActivityController<TxtActivity> controller = Robolectric.buildActivity(TxtActivity.class, intent).setup();
		// Idling after setup lets page loading posted during creation finish before the test reads
		// the page.
		idle();
		return controller;
	}

	static void idleFor(long millis) {
		// Advances the main looper's clock by millis and runs the delayed callbacks that fall due,
		// such as clock ticks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	static String page(BookActivity a) {
		// The current page's text, so offsets on it are relative to the page start.
		return a.bookView.getText().toString();
	}

	/** The page's last character lies on a line the view shows. */
	static boolean fits(BookActivity a) {
		// Line numbers count from 0, so any line below maxLineCount is within the view.
		return a.bookView.getLayout().getLineForOffset(page(a).length() - 1) < a.bookView.maxLineCount;
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	static PopupWindow latestPopup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	static void key(Activity a, int keyCode) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		// Idling after the key-up runs the work posted by the page turn.
		idle();
	}

	static void swipe(View v, float dx) {
		long t = SystemClock.uptimeMillis();
		// The drag starts at the view's centre. The move and up events 50 and 100 ms later cover
		// dx pixels horizontally, negative for leftward.
		float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + dx, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, y, 0));
		idle();
	}

	static RadioButton radio(RadioGroup group, String label) {
		for (int i = 0; i < group.getChildCount(); i++) {
			RadioButton button = (RadioButton) group.getChildAt(i);
			if (button.getText().toString().equals(label)) {
				return button;
			}
		}
		// No button with that label fails the test, and the message names the label.
		throw new AssertionError(label);
	}

	/** Types into the jump-to search field, taps search and waits for SearchTextTask. */
	static void search(TxtActivity a, View jumpTo, String text) throws InterruptedException {
		((EditText) jumpTo.findViewById(R.id.searchEditText)).setText(text);
		// The index before the search lets the wait loop notice that the page has moved.
		long before = a.bookMarkDetails.getIndex();
		jumpTo.findViewById(R.id.searchButton).performClick();
		// Waits up to about five seconds while the loading dialog shows or the index is unchanged.
		// A match at the current index therefore waits the full time.
		for (int i = 0; i < 500 && (a.loadingDialog.isShowing() || a.bookMarkDetails.getIndex() == before); i++) {
			Thread.sleep(10);
			idle();
		}
		assertFalse(a.loadingDialog.isShowing());
	}
}

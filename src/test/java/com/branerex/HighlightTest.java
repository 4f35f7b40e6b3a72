/*
 * Drives the TXT reader's long-press selection end to end under Robolectric. Each test opens a
 * book through ReaderTest's helpers, long-presses a word with longPress to bring up the options
 * panel, and then works its buttons. Highlights are checked in two places: the database rows read
 * back by rows, which use byte offsets into the file, and the spans on the shown page, read by
 * highlights and assertHighlight, which use character offsets into the page. setUp runs before
 * every test so that no bookmark state carries over between them.
 */
package com.branerex;

import static com.branerex.ReaderTest.book;
import static com.branerex.ReaderTest.idleFor;
import static com.branerex.ReaderTest.key;
import static com.branerex.ReaderTest.lines;
import static com.branerex.ReaderTest.open;
import static com.branerex.ReaderTest.search;
import static com.branerex.TestSupport.idle;
import static com.branerex.TestSupport.setStatic;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.Spinner;

import com.branerex.bookmark.HighlightBackgroundColorSpan;
import com.branerex.bookmark.HighlightManager;
import com.branerex.bookmark.BookMarkManager;
import com.branerex.bookmark.HighlightSpan;
import com.branerex.bookmark.ManualBookmark;
import com.branerex.bookmark.ManualBookmarkDatabase;
import com.branerex.manager.ApplicationManager;
import com.branerex.selection.GoogleTranslateToLanguage;
import com.branerex.selection.SelectionRegion;
import com.branerex.utils.Constants;
import com.branerex.view.BookView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.List;

/** Selecting text in the TXT reader with a long press: copy, highlights, translate. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HighlightTest {
	// multi-byte characters before the word, so the byte offsets TXT stores differ from characters
	static final String TEXT = "Première ligne: déjà vu.\nÉté chaud; là-bas the dolphin swims.\n" + lines(200);

	@Before
	public void setUp() throws Exception {
		// The reader's storage checks then see a mounted state, and the data directory exists
		// before the bookmark database is used.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		new File(Constants.DATA_DIRECTORY_PATH).mkdirs();
		// Clearing the singleton field by reflection makes each test build a fresh BookMarkManager
		// instead of reusing one left by an earlier test.
		setStatic(BookMarkManager.class, "bookMarkManager", null);
	}

	@Test
	public void highlightIsSavedShownUpdatedAndDeleted() throws Exception {
		File file = book("highlight.txt", TEXT, "UTF-8");
		TxtActivity a = open(file).get();
		// The book opens on its first page, which starts at 0, so this character offset in TEXT is
		// also the word's offset on the shown page.
		int word = TEXT.indexOf("dolphin");

		View panel = longPress(a, word);
		panel.findViewById(R.id.bookMarkButton).performClick();
		// The description field starts out holding the selected word.
		EditText description = panel.findViewById(R.id.bookMarkEditText);
		assertEquals("dolphin", description.getText().toString());
		panel.findViewById(R.id.bgColour2RadioButton).performClick();
		description.setText("a dolphin");
		panel.findViewById(R.id.saveBookmarkButton).performClick();
		assertFalse(a.popup.isShowing());

		ManualBookmark saved = rows(file).get(0);
		// Stored offsets count UTF-8 bytes. The six accented letters before the word (è, é, à, É,
		// é, à) take two bytes each, so bytes is word + 6. The end is bytes + 7 because "dolphin"
		// is plain ASCII.
		int bytes = TEXT.substring(0, word).getBytes("UTF-8").length;
		assertEquals(bytes, saved.getSelectStart());
		assertEquals(bytes + 7, saved.getSelectEnd());
		assertEquals(ManualBookmark.HighlightStyle.BgColour2, saved.getHighlightStyle());
		assertEquals(ApplicationManager.getHighlightColour(ManualBookmark.HighlightStyle.BgColour2), saved.getHighlightColour());
		// The saved description is the typed text with a newline added.
		assertEquals("a dolphin\n", saved.getDescription());
		assertHighlight(a, word, HighlightBackgroundColorSpan.class);

		// a page turn and back draws it again
		key(a, KeyEvent.KEYCODE_VOLUME_UP);
		// The page after the first holds no highlight spans.
		assertEquals(0, highlights(a).length);
		key(a, KeyEvent.KEYCODE_DPAD_LEFT);
		// The extra 20 ms of looper time lets work posted by the backward turn run before the
		// page's spans are checked.
		idleFor(20);
		assertHighlight(a, word, HighlightBackgroundColorSpan.class);

		// a long press on it opens the highlight for editing
		panel = longPress(a, word + 2);
		// A press inside an existing highlight opens that highlight for editing instead of making
		// a new selection, so no selection span is put on the page.
		assertEquals(-1, a.bookView.getText().getSpanStart(BookActivity.SELECTED_REGION_SPAN));
		assertEquals(View.VISIBLE, panel.findViewById(R.id.bookMarkEditLinearLayout).getVisibility());
		assertEquals("a dolphin\n", ((EditText) panel.findViewById(R.id.bookMarkEditText)).getText().toString());
		panel.findViewById(R.id.underlineRadioButton).performClick();
		((EditText) panel.findViewById(R.id.bookMarkEditText)).setText("updated");
		panel.findViewById(R.id.saveBookmarkButton).performClick();
		// Editing updates the same row: there is still one at index 0, and its style and text have
		// changed.
		saved = rows(file).get(0);
		assertEquals(ManualBookmark.HighlightStyle.Underline, saved.getHighlightStyle());
		assertEquals("updated", saved.getDescription());
		// The page span's class follows the new style.
		assertHighlight(a, word, HighlightManager.HighlightUnderlineSpan.class);

		panel = longPress(a, word);
		assertEquals(View.VISIBLE, panel.findViewById(R.id.deleteBookmarkButton).getVisibility());
		panel.findViewById(R.id.deleteBookmarkButton).performClick();
		// Deleting removes both the database row and the span on the current page.
		assertEquals(0, rows(file).size());
		assertEquals(0, highlights(a).length);
	}

	@Test
	public void highlightFollowsTheTextOnAPageThatStartsElsewhere() throws Exception {
		File file = book("shifted.txt", TEXT, "UTF-8");
		TxtActivity a = open(file).get();
		int word = TEXT.indexOf("dolphin");
		View panel = longPress(a, word);
		panel.findViewById(R.id.bookMarkButton).performClick();
		panel.findViewById(R.id.strikethroughRadioButton).performClick();
		// Saves the highlight with the strikethrough style, then moves the page away from the
		// start of the book.
		panel.findViewById(R.id.saveBookmarkButton).performClick();

		shadowOf(a).clickMenuItem(R.id.jumpTo);
		// The search leaves a page that begins at "chaud", in the middle of the second line.
		search(a, a.popup.getContentView(), "chaud");
		int pageStart = TEXT.indexOf("chaud");
		// The five accented letters before "chaud" (è, é, à, É, é) make the byte index pageStart +
		// 5.
		assertEquals(TEXT.substring(0, pageStart).getBytes("UTF-8").length, a.bookMarkDetails.getIndex());
		// The stored byte offsets are mapped onto the new page relative to its start, so the span
		// starts at word - pageStart in page characters.
		assertHighlight(a, word - pageStart, HighlightManager.HighlightStrikethroughSpan.class);
	}

	@Test
	public void copyAndTranslateTheSelection() throws Exception {
		TxtActivity a = open(book("copy.txt", TEXT, "UTF-8")).get();
		int word = TEXT.indexOf("dolphin");
		View panel = longPress(a, word);
		// Before any button is pressed, the long-pressed word is wrapped by the selection span at
		// its character offset.
		assertEquals(word, a.bookView.getText().getSpanStart(BookActivity.SELECTED_REGION_SPAN));

		panel.findViewById(R.id.copyButton).performClick();
		ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("dolphin", clipboard.getText().toString());

		panel.findViewById(R.id.settingsButton).performClick();
		// Lets the panel's change of layout run before the spinner is used.
		idle();
		Spinner to = panel.findViewById(R.id.translateToSpinner);
		// The spinner position is the enum's ordinal; picking German stores the code "de".
		to.setSelection(GoogleTranslateToLanguage.German.ordinal());
		idle();
		assertEquals("de", ApplicationManager.getGoogleTranslateToLanguage());

		panel.findViewById(R.id.translateButton).performClick();
		// The translate button starts a VIEW intent whose URL carries the source language, the
		// chosen "de" and the selected word as q.
		Intent sent = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sent.getAction());
		assertEquals("http://translate.google.com/m/translate?sl=" + ApplicationManager.getGoogleTranslateFromLanguage()
				+ "&tl=de&twu=1&q=dolphin", sent.getDataString());
	}

	@Test
	public void wordEndingTheTextIsSelectedWhole() {
		// Offset 18 is the "i" inside "finale", which spans 17 to 23. The region is widened to the
		// whole word even though the word ends at the end of the text, so its end is 23, the
		// text's length.
		SelectionRegion region = BookView.getSelectionRegion("The last word is finale", 18, SelectionRegion.Options.All);
		assertEquals("finale", region.getSelectedText().toString());
		assertEquals(17, region.getStart());
		assertEquals(23, region.getEnd());
	}

	/** Presses the page at the character until the long press fires; returns the options panel. */
	static View longPress(TxtActivity a, int offset) {
		BookView v = a.bookView;
		Layout layout = v.getLayout();
		// Maps the character offset to touch coordinates. x is the glyph's leading edge, plus the
		// view's left padding, plus 2 pixels so the touch lands inside the character and not on
		// its edge. y is the middle of the line plus the top padding.
		int line = layout.getLineForOffset(offset);
		float x = layout.getPrimaryHorizontal(offset) + v.getTotalPaddingLeft() + 2;
		float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + v.getTotalPaddingTop();
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Advancing the looper past the system long-press timeout, with 100 ms to spare, lets the
		// long-press callback fire before the up event; an earlier up would be taken as a tap.
		idleFor(ViewConfiguration.getLongPressTimeout() + 100);
		v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		idle();
		assertTrue(a.popup.isShowing());
		return a.popup.getContentView();
	}

	static List<ManualBookmark> rows(File file) {
		// Opens a fresh connection for each query and closes it afterwards, so the test reads what
		// the activity has committed.
		ManualBookmarkDatabase db = new ManualBookmarkDatabase();
		List<ManualBookmark> rows = db.selectAllBookmarkByFilePath(file.getAbsolutePath());
		db.close();
		return rows;
	}

	static HighlightSpan[] highlights(TxtActivity a) {
		Spanned text = a.bookView.getText();
		// Collects every HighlightSpan on the current page, whatever its style class.
		return text.getSpans(0, text.length(), HighlightSpan.class);
	}

	static void assertHighlight(TxtActivity a, int start, Class<?> type) {
		HighlightSpan[] spans = highlights(a);
		// Requires exactly one highlight on the page, of the given class, covering seven
		// characters from start, which is the length of "dolphin" in every caller.
		assertEquals(1, spans.length);
		assertTrue(type.isInstance(spans[0]));
		assertEquals(start, a.bookView.getText().getSpanStart(spans[0]));
		assertEquals(start + 7, a.bookView.getText().getSpanEnd(spans[0]));
	}
}

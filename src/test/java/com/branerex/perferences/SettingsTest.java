/*
 * Checks the settings screen as a reader opens it. openSettingsFromReader writes a 200-line book,
 * starts TxtActivity on it, picks the bookSettings menu item and builds the settings screen from
 * the recorded intent while the reader stays paused. Each test picks spinner entries by their
 * stored value, then checks the preferences and what was applied. backToReader then hands the
 * settings result to the reader and resumes it. setUp clears the bookmark singleton, the
 * text-to-speech state and every preference, because statics and stored preferences outlast a
 * single test.
 */
package com.branerex.perferences;

import static com.branerex.TestSupport.setStatic;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.speech.tts.TextToSpeech;
import android.widget.LinearLayout;

import com.branerex.R;
import com.branerex.TxtActivity;
import com.branerex.bookmark.BookMarkDetails;
import com.branerex.bookmark.BookMarkManager;
import com.branerex.manager.ApplicationManager;
import com.branerex.manager.FontManager;
import com.branerex.manager.TextToSpeechManager;
import com.branerex.utils.Constants;
import com.branerex.view.BookView;
import com.branerex.view.CustomSpinner;
import com.velmelia.common.utils.CustomBase64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Locale;

/**
 * The settings screen (issue 10), opened from a reader's bookSettings item: each section's
 * spinner stores its value, and Back hands the reader a result that makes it lay out again.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private SharedPreferences preferences;
	/**
	 * Kept so the reader can stay paused while settings is open and be resumed after the result.
	 */
	private ActivityController<TxtActivity> readerController;
	/**
	 * Kept so the result is delivered to the reader as the answer to this exact request.
	 */
	private Intent settingsIntent;
	private BraneRexPreferences settings;

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		setStatic(BookMarkManager.class, "bookMarkManager", null);
		// The TTS singleton, its cached locale list and the shadow's engines are reset together,
		// so languages from one test do not carry into the next.
		setStatic(TextToSpeechManager.class, "TTS", null);
		TextToSpeechManager.AvailableLocals.clear();
		ShadowTextToSpeech.reset();
		preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// commit writes synchronously, so later reads see the cleared store.
		preferences.edit().clear().commit();
	}

	/** Job 1: timeout and orientation; the orientation change makes the reader lay out again. */
	@Test
	public void screenTimeoutAndOrientationAreStoredAndAppliedByTheReader() throws Exception {
		openSettingsFromReader();
		CustomSpinner timeout = (CustomSpinner) settings.findViewById(R.id.screenTimeoutSpinner);
		assertEquals("120", timeout.getSelectedValue(timeout.getSelectedItemPosition()));
		select(timeout, "300");
		select((CustomSpinner) settings.findViewById(R.id.screenOrientationSpinner), "landscape");
		// Each pick is written to the preferences at once, before Back is pressed.
		assertEquals("300", preferences.getString("SCREEN_TIMEOUT", null));
		assertEquals("landscape", preferences.getString("ORIENTATION", null));

		// An orientation change gives RESULT_OK, and the page text is then empty until the reader
		// lays out again.
		BookView page = backToReader(Activity.RESULT_OK);
		assertTrue(page.perferencesChanged);
		assertEquals("", page.getText().toString());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, readerController.get().getRequestedOrientation());
		// The 300 s pick is stored in the system setting as 300000 ms.
		assertEquals(300000, Settings.System.getInt(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.System.SCREEN_OFF_TIMEOUT));
	}

	/** Job 2: the definition word-selection mode. */
	@Test
	public void definitionSelectionModeIsStored() throws Exception {
		openSettingsFromReader();
		CustomSpinner mode = (CustomSpinner) settings.findViewById(R.id.definitionSelectionModeSpinner);
		assertArrayEquals(new String[] { "All", "Han", "English_Only", "None" }, mode.getEntryValues());
		select(mode, "English_Only");
		// The mode is read back through ApplicationManager, not from the preferences.
		assertEquals("English_Only", ApplicationManager.getDefinitionSelectionMode());
		// Nothing that needs a new layout changed, so the reader gets no OK.
		BookView page = backToReader(Activity.RESULT_CANCELED);
		assertEquals(false, page.perferencesChanged);
	}

	/** Job 3: default font (built-ins plus custom .ttf files) and style. */
	@Test
	public void fontAndStyleAreStoredAndTheReaderLaysOutAgain() throws Exception {
		File fonts = new File(Constants.CUSTOM_DIRECTORY_PATH, "fonts");
		fonts.mkdirs();
		// Four bytes are enough for the file to be listed by its name.
		try (FileOutputStream out = new FileOutputStream(new File(fonts, "Handwriting.ttf"))) {
			out.write(new byte[] { 0, 1, 0, 0 });
		}
		openSettingsFromReader();
		CustomSpinner font = (CustomSpinner) settings.findViewById(R.id.defaultFontSpinner);
		// The built-in faces come first, then the custom files by file name.
		assertArrayEquals(new String[] { "SANS_SERIF", "SERIF", "MONOSPACE", "Handwriting.ttf" }, font.getEntryValues());
		// The shown label drops the .ttf ending while the stored value keeps it.
		assertEquals("Handwriting", font.getAdapter().getItem(3));
		select(font, "SERIF");
		select((CustomSpinner) settings.findViewById(R.id.defaultFontStyleSpinner), "2");
		assertEquals("SERIF", preferences.getString("FONT", null));
		// FontManager.FONT_NAME changes at once, along with the preference.
		assertEquals("SERIF", FontManager.FONT_NAME);
		assertEquals("2", preferences.getString("FONT_STYLE", null));

		assertTrue(backToReader(Activity.RESULT_OK).perferencesChanged);
	}

	/** Job 4: the page-turn animation duration, from the layout's values. */
	@Test
	public void pageTurnDurationIsStoredAndApplied() throws Exception {
		openSettingsFromReader();
		CustomSpinner duration = (CustomSpinner) settings.findViewById(R.id.pageChangeAnimationDurationSpinner);
		assertEquals("400", duration.getSelectedValue(duration.getSelectedItemPosition()));
		select(duration, "1000");
		assertEquals("1000", preferences.getString("PAGE_CHANGE_ANIMATION_DURATION", null));

		// A duration change alone gives RESULT_CANCELED, yet the next turn, by volume up here,
		// uses the new 1000 ms animation.
		BookView page = backToReader(Activity.RESULT_CANCELED);
		readerController.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(1000, page.getAnimation().getDuration());
	}

	/** Job 5: the TTS section appears after the check passes and the engine lists languages. */
	@Test
	public void ttsLanguageSectionAppearsAfterTheCheckAndStoresTheLanguage() throws Exception {
		// The shadow reports an exact match as LANG_COUNTRY_VAR_AVAILABLE; an engine voice with a
		// variant makes plain en_US and fr_FR LANG_COUNTRY_AVAILABLE, as a device engine does.
		ShadowTextToSpeech.addLanguageAvailability(new Locale("en", "US", "voice"));
		ShadowTextToSpeech.addLanguageAvailability(new Locale("fr", "FR", "voice"));
		openSettingsFromReader();
		LinearLayout sections = (LinearLayout) settings.findViewById(R.id.preferencesRootLayout);
		// Before the TTS check passes there are four sections; the language section is added as a
		// fifth.
		assertEquals(4, sections.getChildCount());

		// The screen asks for the engine data check with a request for a result; delivering a pass
		// and then firing onInit covers both steps the section waits for.
		Intent check = shadowOf(settings).getNextStartedActivityForResult().intent;
		assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.getAction());
		shadowOf(settings).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
		initialiseTts();
		assertEquals(5, sections.getChildCount());

		CustomSpinner language = (CustomSpinner) settings.findViewById(R.id.ttsLanguageSpinner);
		// One spinner entry for each locale the manager collected.
		assertEquals(TextToSpeechManager.AvailableLocals.size(), language.getCount());
		// The stored default is US English.
		assertEquals(Locale.US, TextToSpeechManager.AvailableLocals.get(language.getSelectedItemPosition()));
		// Spinner values are encoded locales, so the value to pick is the encoded FRANCE.
		select(language, CustomBase64.encodeObject(Locale.FRANCE));
		assertEquals(Locale.FRANCE, CustomBase64.decodeToObject(preferences.getString("TTS_LANGUAGE", null)));
		// The language is applied to the engine right away, not only stored.
		assertEquals(Locale.FRANCE,
				shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getCurrentLanguage());
	}

	/** A stored TTS language that does not decode falls back to US English. */
	@Test
	public void undecodableTtsLanguageFallsBackToUsEnglish() throws Exception {
		preferences.edit().putString("TTS_LANGUAGE", "not a stored locale").commit();
		Activity activity = Robolectric.buildActivity(BraneRexPreferences.class).setup().get();
		// Called directly with a passing check instead of going through an activity result.
		TextToSpeechManager.attemptToCreateTTS(activity, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
		initialiseTts();
		assertEquals(Locale.US, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getCurrentLanguage());
	}

	/** Job 6 without changes: Back closes the screen and the reader keeps its page. */
	@Test
	public void backWithoutChangesClosesAndKeepsThePage() throws Exception {
		openSettingsFromReader();
		BookView page = backToReader(Activity.RESULT_CANCELED);
		assertEquals(false, page.perferencesChanged);
		// Without an OK the reader keeps the text it has laid out.
		assertTrue(page.getText().length() > 0);
	}

	/** The older fragment screen opens; a text size change relaunches the reader. */
	@Test
	public void fragmentScreenStoresTextSizeAndReopensTheReader() throws Exception {
		BookMarkDetails details = new BookMarkDetails();
		// Only a path is set; it is passed on to the reader the screen starts again.
		details.setFilePath("/sdcard/a.txt");
		Intent intent = new Intent().putExtra("FileFormat", "txt").putExtra("bookMarkDetails", details);
		ActivityController<BraneRexPreferencesWithFragment> controller = Robolectric.buildActivity(
				BraneRexPreferencesWithFragment.class, intent).setup();
		BraneRexPreferencesWithFragment screen = controller.get();
		settle();
		LinearLayout sections = (LinearLayout) screen.findViewById(R.id.preferencesRootLayout);
		// Two sections here, the text size spinner in the first.
		assertEquals(2, sections.getChildCount());
		// the support library wraps each fragment's view in a frame
		CustomSpinner textSize = (CustomSpinner) ((ViewGroup) sections.getChildAt(0)).getChildAt(0);
		assertEquals("20", textSize.getSelectedValue(textSize.getSelectedItemPosition()));
		select(textSize, "24");
		assertEquals("24", preferences.getString("TEXT_SIZE", null));
		// A text size change starts the reader again directly instead of returning a result.
		Intent reader = shadowOf(screen).getNextStartedActivity();
		assertEquals("com.branerex.action.ReadTxt", reader.getAction());
		assertEquals("/sdcard/a.txt", ((BookMarkDetails) reader.getSerializableExtra("bookMarkDetails")).getFilePath());

		// a UMD or MOBI book reopens in its own reader too
		String[][] others = { { "umd", "ReadUmd", "22" }, { "mobi", "ReadMobi", "28" } };
		for (String[] other : others) {
			controller.pause();
			controller = Robolectric.buildActivity(BraneRexPreferencesWithFragment.class,
					new Intent().putExtra("FileFormat", other[0]).putExtra("bookMarkDetails", details)).setup();
			settle();
			sections = (LinearLayout) controller.get().findViewById(R.id.preferencesRootLayout);
			select((CustomSpinner) ((ViewGroup) sections.getChildAt(0)).getChildAt(0), other[2]);
			// The action is com.branerex.action. followed by ReadUmd or ReadMobi.
			assertEquals("com.branerex.action." + other[1], shadowOf(controller.get()).getNextStartedActivity().getAction());
		}
	}

	private void openSettingsFromReader() throws Exception {
		File dir = new File(Constants.APPLICATION_DIRECTORY_PATH);
		dir.mkdirs();
		File book = new File(dir, "settings-test.txt");
		try (FileOutputStream out = new FileOutputStream(book)) {
			StringBuilder text = new StringBuilder();
			// 200 lines give the reader a page of text to lay out.
			for (int i = 0; i < 200; i++) {
				text.append("Line ").append(i).append(" of a plain book to read.\n");
			}
			out.write(text.toString().getBytes("UTF-8"));
		}
		BookMarkDetails details = BookMarkManager.createBookMarkDetails(book);
		Intent intent = new Intent("com.branerex.action.ReadTxt").putExtra("bookMarkDetails", details);
		readerController = Robolectric.buildActivity(TxtActivity.class, intent).setup();
		// settle lets the reader finish its delayed work before the menu is used.
		settle();
		assertTrue(shadowOf(readerController.get()).clickMenuItem(R.id.bookSettings));
		settingsIntent = shadowOf(readerController.get()).getNextStartedActivityForResult().intent;
		assertEquals(BraneRexPreferences.class.getName(), settingsIntent.getComponent().getClassName());
		// Paused as it would be behind the settings screen; backToReader resumes it.
		readerController.pause();
		settings = Robolectric.buildActivity(BraneRexPreferences.class, settingsIntent).setup().get();
		settle();
	}

	/** Presses Back, checks the result, hands it to the reader and returns the reader's page. */
	private BookView backToReader(int expectedResult) {
		settings.findViewById(R.id.backButton).performClick();
		assertTrue(settings.isFinishing());
		// Checked before delivery, since the code decides whether the reader lays out again.
		assertEquals(expectedResult, shadowOf(settings).getResultCode());
		// receiveResult hands the reader the code and data together with the intent it started.
		shadowOf(readerController.get()).receiveResult(settingsIntent, shadowOf(settings).getResultCode(),
				shadowOf(settings).getResultIntent());
		BookView page = (BookView) readerController.get().findViewById(R.id.includeBookView)
				.findViewById(R.id.bookTextView);
		readerController.resume();
		return page;
	}

	/** Picks the entry with the given value, as a tap in the drop-down does. */
	private static void select(CustomSpinner spinner, String value) {
		// Matches the stored value, not the label, then settles so the selection listener has run;
		// a value that is not there fails the test.
		String[] values = spinner.getEntryValues();
		for (int i = 0; i < values.length; i++) {
			if (value.equals(values[i])) {
				spinner.setSelection(i);
				settle();
				assertEquals(i, spinner.getSelectedItemPosition());
				return;
			}
		}
		throw new AssertionError("no value " + value);
	}

	private static void initialiseTts() {
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		assertNotNull(tts);
		// Fires the captured init listener with SUCCESS by hand, then settles so the work it posts
		// runs.
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		settle();
	}

	private static void settle() {
		// Unlike idle, this also runs tasks posted with delays of up to 100 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}
}

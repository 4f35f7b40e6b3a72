/*
 * Static helpers shared by the tests. They drive the paused main looper, poll for work finished on
 * other threads, reset private statics by reflection, write files, read text views and turn reader
 * pages. They can also build a tiny dictionary and install it the way the import does. idle and
 * waitFor are what the rest rests on: every page turn and every wait idles the looper, so posted
 * UI work runs before the next check.
 */
package com.branerex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.branerex.utils.Constants;
import com.velmelia.dict.DictionaryManager;
import com.velmelia.dict.DictionarySettingsDatabase;
import com.velmelia.dict.StarDictionaryHelper;
import com.velmelia.dict.StarDictionaryManifest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

/** Helpers the test classes share. */
public final class TestSupport {
	private TestSupport() {
	}

	/** Runs the work posted to the (paused) main looper. */
	public static void idle() {
		// Runs only the tasks already due; delayed ones stay queued.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles and polls until the condition holds; fails after 30 s. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// Uses wall-clock time, since the work being waited for runs on real threads and not on
		// the looper's clock.
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			idle();
			if (condition.call()) {
				return;
			}
			// Checked after the condition, so a condition that holds on the last round still
			// passes; the 20 ms sleep lets other threads work between rounds.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Sets a private static field, e.g. a singleton that outlives a test in the sandbox. */
	public static void setStatic(Class<?> type, String name, Object value) {
		try {
			// getDeclaredField finds only fields declared on this class, not inherited ones; a
			// wrong name ends as an AssertionError.
			java.lang.reflect.Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			// The null receiver works only because the field is static.
			field.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	public static File write(File file, byte[] data) throws IOException {
		// Creates missing parent folders first; an existing file is overwritten.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
		return file;
	}

	public static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	// ---- a reader's page

	public static String bookText(Activity activity) {
		// The page's text view sits inside the included book view, so the lookup goes through that
		// view.
		return text(activity.findViewById(R.id.includeBookView), R.id.bookTextView);
	}

	/** Turns one page; a turn is retried while the next split file is still being cached. */
	public static String turnPage(Activity activity) throws Exception {
		String before = bookText(activity);
		// Presses right at most 100 times and stops once the text differs; if it never changes,
		// the old text comes back without a failure.
		for (int i = 0; i < 100 && bookText(activity).equals(before); i++) {
			activity.onKeyUp(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
			idle();
			Thread.sleep(20);
		}
		return bookText(activity);
	}

	public static String turnUntil(Activity activity, String start) throws Exception {
		// At most 200 turns, and the text may still not start with the prefix, so callers check
		// what is returned.
		for (int i = 0; i < 200 && !bookText(activity).startsWith(start); i++) {
			turnPage(activity);
		}
		return bookText(activity);
	}

	// ---- a tiny StarDict dictionary

	/** Writes name.ifo/.idx/.dict ({word, definition} entries) into folder and returns the .ifo. */
	public static File writeStarDict(File folder, String name, String bookname, String[][] entries) throws IOException {
		ByteArrayOutputStream idx = new ByteArrayOutputStream();
		ByteArrayOutputStream dict = new ByteArrayOutputStream();
		for (String[] entry : entries) {
			byte[] definition = entry[1].getBytes(StandardCharsets.UTF_8);
			idx.write(entry[0].getBytes(StandardCharsets.UTF_8));
			idx.write(0);
			// Each index entry is the UTF-8 word, a zero byte, then the definition's offset and
			// length in the .dict as two big-endian 32-bit ints; a first definition of 5 bytes
			// gets offset 0 and length 5, and the next one starts at 5.
			idx.write(ByteBuffer.allocate(8).putInt(dict.size()).putInt(definition.length).array());
			dict.write(definition);
		}
		// Built after the loop because it records the entry count and the index size in bytes.
		String ifo = "StarDict's dict ifo file\nversion=2.4.2\nwordcount=" + entries.length + "\nidxfilesize="
				+ idx.size() + "\nbookname=" + bookname + "\nsametypesequence=m\n";
		write(new File(folder, name + ".idx"), idx.toByteArray());
		write(new File(folder, name + ".dict"), dict.toByteArray());
		return write(new File(folder, name + ".ifo"), ifo.getBytes(StandardCharsets.UTF_8));
	}

	/** Installs a dictionary in the dictionary folder as the import does: the .zidx index, then the database row. */
	public static void installStarDict(String name, String bookname, String[][] entries) throws IOException {
		File folder = new File(Constants.DICTIONARY_DIRECTORY_PATH, name);
		writeStarDict(folder, name, bookname, entries);
		StarDictionaryManifest manifest = new StarDictionaryManifest();
		manifest.setInfoFilePath(new File(folder, name + ".ifo").getPath());
		manifest.setIdxFilePath(new File(folder, name + ".idx").getPath());
		manifest.setDictFilePath(new File(folder, name + ".dict").getPath());
		manifest.setBookname(bookname);
		// The progress callback always returns true, and the test fails if building the index file
		// fails.
		assertTrue(new StarDictionaryHelper(manifest.getIdxFilePath(), manifest.getDefaultZIndexFilePath())
				.createZIndexFile((total, index) -> true));
		// The path is set only after the file exists, and the database row is inserted next.
		manifest.setzIndexFilePath(manifest.getDefaultZIndexFilePath());
		DictionarySettingsDatabase database = new DictionarySettingsDatabase();
		assertTrue(database.insertStarDictionary(manifest));
		database.close();
		// Reloads the manager's settings so the new row is seen at once.
		DictionaryManager.getInstance().initializeDictionarySettings();
	}
}

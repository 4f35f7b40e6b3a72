/*
 * Writes a UTF-8 text book under the application directory, builds its bookmark details with
 * charset UTF-8, and starts CharsetActivity with them through Robolectric. It checks that the
 * UTF-8 radio button starts checked, then clicks Big5. It expects the next started activity to
 * carry the same details with charset Big5 and to resolve to a class whose name ends in
 * TxtActivity.
 */
package com.branerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import com.branerex.bookmark.BookMarkDetails;
import com.branerex.bookmark.BookMarkManager;
import com.branerex.utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** CharsetActivity, which nothing in the app starts, opens with a book and reopens it in the charset picked. */
@RunWith(RobolectricTestRunner.class)
public class CharsetActivityTest {

	@Test
	public void pickingACharsetReopensTheReaderInIt() throws Exception {
		// The book lives under APPLICATION_DIRECTORY_PATH, so storage is marked mounted before
		// anything is written there.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File book = new File(Constants.APPLICATION_DIRECTORY_PATH, "charset.txt");
		// The directory may not exist in a fresh test environment, so it is created first.
		book.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(book)) {
			out.write("\u4e2d\u6587\u5185\u5bb9 UTF-8 text".getBytes("UTF-8"));
		}
		BookMarkDetails details = BookMarkManager.createBookMarkDetails(book);
		// Setting UTF-8 explicitly gives the checked-button assertion a known value to compare
		// against.
		details.setCharset("UTF-8");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CharsetActivity.class)
				.putExtra("bookMarkDetails", details);
		// setup runs the activity through create, start and resume, so its views exist before they
		// are searched.
		CharsetActivity activity = Robolectric.buildActivity(CharsetActivity.class, intent).setup().get();

		// The radio buttons sit in a group that is the scroll view's first child, and they are
		// matched by their label text.
		RadioGroup group = (RadioGroup) ((ScrollView) activity.findViewById(R.id.charsetScrollView)).getChildAt(0);
		RadioButton big5 = null;
		String checked = null;
		for (int i = 0; i < group.getChildCount(); i++) {
			RadioButton radio = (RadioButton) group.getChildAt(i);
			if ("Big5".equals(radio.getText().toString())) big5 = radio;
			if (radio.isChecked()) checked = radio.getText().toString();
		}
		assertEquals("UTF-8", checked);
		// If no button is labelled Big5, big5 is still null here and the test fails with an
		// exception.
		big5.performClick();

		// Robolectric records the intent the click started instead of launching anything, and this
		// call reads it back.
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals("Big5", ((BookMarkDetails) next.getSerializableExtra("bookMarkDetails")).getCharset());
		ResolveInfo reader = activity.getPackageManager().resolveActivity(next, 0);
		// resolveActivity looks up the target through the manifest, and the class name is checked
		// only by its suffix.
		assertTrue(reader.activityInfo.name.endsWith("TxtActivity"));
	}
}

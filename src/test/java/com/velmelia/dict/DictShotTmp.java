package com.velmelia.dict;

import static org.robolectric.Shadows.shadowOf;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.PopupWindow;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DictShotTmp {
	@Test
	public void shot() throws Exception {
		DictionaryTest t = new DictionaryTest();
		t.setUp();
		Method install = DictionaryTest.class.getDeclaredMethod("install", String.class, String.class, String[][].class);
		install.setAccessible(true);
		install.invoke(t, "tiny", "Tiny", new String[][] { { "apple", "a round fruit" }, { "walk", "to move on foot" } });
		install.invoke(t, "other", "Other", new String[][] { { "walk", "a stroll" } });
		Method tap = DictionaryTest.class.getDeclaredMethod("tapInReader", String.class);
		tap.setAccessible(true);
		PopupWindow p = (PopupWindow) tap.invoke(null, "Walked home.");
		Method w = DictionaryTest.class.getDeclaredMethod("waitForLookup", View.class);
		w.setAccessible(true);
		w.invoke(null, p.getContentView());
		save(p.getContentView().getRootView(), "/tmp/dict-popup.png");
		DictionarySettingsActivity s = org.robolectric.Robolectric.buildActivity(DictionarySettingsActivity.class).setup().get();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		save(s.getWindow().getDecorView(), "/tmp/dict-settings.png");
		DictionaryDownloadListActivity d = org.robolectric.Robolectric.buildActivity(DictionaryDownloadListActivity.class).setup().get();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		save(d.getWindow().getDecorView(), "/tmp/dict-download.png");
	}
	static void save(View v, String f) throws Exception {
		Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		try (FileOutputStream o = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
	}
}

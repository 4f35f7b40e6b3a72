/*
 * Starts the app inside Robolectric the way a device would. launch builds either a launcher MAIN
 * intent or, when the book property is set, a VIEW intent typed by mimeType. It then repeatedly
 * resolves the intent to an activity class, sets that activity up, lets its background work
 * settle, and follows whatever activity it starts next. At most ten hops are followed. The last
 * activity's window is then drawn into a bitmap and written as a PNG.
 */
package com.branerex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.velmelia.common.io.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app the way a device does, with Robolectric as its host: `mvn -q test -Prun`, or
 * `mvn -q test -Prun -Dbook=FILE` to open a book as a file manager would. It follows every
 * activity the app starts, prints the chain and writes target/launcher.png of the last screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	@Test
	public void launch() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// An empty value means no book was given, which selects the launcher path.
		String book = System.getProperty("book", "");
		Intent intent;
		if (book.isEmpty()) {
			intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		} else {
			// An absolute path makes the file URI independent of the working directory.
			File file = new File(book).getAbsoluteFile();
			intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), mimeType(file.getName()));
		}
		Activity activity = null;
		// The loop ends when an activity starts nothing (getNextStartedActivity returns null), or
		// after ten hops so that a chain of activities that keep starting each other cannot loop
		// forever.
		for (int i = 0; intent != null && i < 10; i++) {
			Class<? extends Activity> target = resolve(intent);
			System.out.println("-> " + target.getName() + "  " + intent);
			activity = Robolectric.buildActivity(target, intent).setup().get();
			settle();
			intent = shadowOf(activity).getNextStartedActivity();
		}
		View root = activity.getWindow().getDecorView();
		// A view that was never laid out has zero size, and createBitmap rejects zero dimensions,
		// so each side is at least 1 pixel.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/launcher.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + png.getAbsolutePath());
	}

	private static String mimeType(String name) {
		// Lower-casing lets "BOOK.EPUB" map the same way as "book.epub"; any unknown extension is
		// sent as plain text.
		String extension = FileUtils.getFileExtenstion(name).toLowerCase();
		switch (extension) {
			case "epub": return "application/epub+zip";
			case "mobi": case "prc": case "azw": return "application/x-mobipocket-ebook";
			case "umd": return "application/umd";
			default: return "text/plain";
		}
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> resolve(Intent intent) throws ClassNotFoundException {
		// An explicit intent already names its class. An implicit one is resolved through the
		// package manager, and if nothing matches, info is null and the next line throws.
		ComponentName component = intent.getComponent();
		if (component == null) {
			ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
			component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
		}
		return (Class<? extends Activity>) Class.forName(component.getClassName());
	}

	/** Lets the screen's background loading (AsyncTasks) finish and its results show. */
	private static void settle() throws InterruptedException {
		// Thirty rounds of idling the main looper, each followed by a 100 ms real sleep, give
		// background threads about three seconds to post their results, and each idle runs what
		// they posted.
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
	}
}

/*
 * Drives the EPUB and MOBI readers under Robolectric with native graphics, against books assembled
 * byte by byte in this class. setUp writes three books to the simulated SD card, resets the
 * bookmark singleton and the cover cache, and deletes each book's data directory, so every test
 * starts with a first open that must parse the book and rebuild its split files and info
 * properties. Tests open a reader through open(), which waits for text, then act through taps
 * computed from the page layout, menu clicks and dialog buttons. The builders share picPng, so any
 * change to it must come before a book is built.
 */
package com.branerex;

import static com.branerex.TestSupport.bookText;
import static com.branerex.TestSupport.idle;
import static com.branerex.TestSupport.setStatic;
import static com.branerex.TestSupport.turnPage;
import static com.branerex.TestSupport.turnUntil;
import static com.branerex.TestSupport.waitFor;
import static com.branerex.TestSupport.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.branerex.book.BookFile;
import com.branerex.book.SelectableTOCItem;
import com.branerex.bookmark.BookMarkDetails;
import com.branerex.bookmark.BookMarkManager;
import com.branerex.misc.ImageViewerActivity;
import com.branerex.mobi.MobiUtils;
import com.branerex.shelves.BookCoverManager;
import com.branerex.utils.Constants;
import com.branerex.view.BookView;
import com.velmelia.common.io.IOUtils;
import com.velmelia.common.utils.CustomBase64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * EPUB and MOBI reading, links, images, covers, the TOC and Chinese conversion. The books are
 * built here: an EPUB (two chapters, NCX, an inline image, two links, a cover), a PalmDOC MOBI
 * (EXTH, a page break, two image records, a filepos link) and a HUFF/CDIC MOBI.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EpubMobiTest {

	/**
	 * The HUFF/CDIC book's whole text, all ASCII, so the char count passed to mobi() as the text
	 * length equals its byte count; buildHuffMobi cuts it into tokens.
	 */
	private static final String HUFF_TEXT = "<html><head></head><body><h1>Huff Tale</h1><p>The quick brown fox"
			+ " jumps over the lazy dog.</p><p>Huffman codes decode this text.</p></body></html>";

	private File epub;
	private File mobi;
	private File huff;
	/**
	 * Bytes of the inline picture in both the EPUB and the PalmDOC MOBI; tests compare the image
	 * viewer's base64 data against it.
	 */
	private byte[] picPng;

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// BookMarkManager keeps a static instance; clearing it by reflection drops bookmarks an
		// earlier test left in memory.
		setStatic(BookMarkManager.class, "bookMarkManager", null);
		// Cleared so covers are decoded from the books again rather than reused from an earlier
		// test.
		BookCoverManager.COVER_CACHE.clear();
		File dir = new File(Constants.SDCARD_DIRECTORY_PATH, "books");
		dir.mkdirs();
		picPng = png(40, 30, Color.BLUE);
		epub = write(new File(dir, "rivers.epub"), buildEpub("Two Rivers"));
		mobi = write(new File(dir, "river.mobi"), buildPalmDocMobi());
		huff = write(new File(dir, "tale.azw"), buildHuffMobi());
		// Deleting the per-book data directory removes cached split files, info properties and
		// TOC, forcing a first open.
		for (File book : new File[] { epub, mobi, huff }) {
			IOUtils.deleteDiretory(BookFile.populateFileDataDirectory(book.getPath()));
		}
	}

	@Test
	public void epubFirstOpenShowsFirstPageTitleAndImage() throws Exception {
		EpubActivity activity = open(EpubActivity.class, epub).get();
		assertEquals("Two Rivers", title(activity));
		assertTrue(bookText(activity).startsWith("Chapter One"));
		ImageSpan[] images = page(activity).getSpans(0, page(activity).length(), ImageSpan.class);
		assertEquals(1, images.length);
		assertEquals(40, ((BitmapDrawable) images[0].getDrawable()).getBitmap().getWidth());

		Properties info = new BookFile<>(epub.getPath()).loadInfoProperties();
		// TOC is stored as name[-]index[+] per chapter: "Chapter One" maps to split file 0 and
		// "Chapter Two" to 1, one split file per spine item.
		assertEquals("Chapter One[-]0[+]Chapter Two[-]1[+]", info.getProperty("TOC"));
		assertEquals("OEBPS/images/cover.png", info.getProperty("Cover"));
		assertEquals("Ann Author", info.getProperty("Author"));
		// FileSize holds one entry per split file, separated by [+], so two chapters give two
		// entries.
		assertEquals(2, info.getProperty("FileSize").split("\\[\\+\\]").length);
		assertTrue(turnUntil(activity, "Chapter Two").startsWith("Chapter Two"));
	}

	@Test
	public void epubWithoutTitleShowsItsFileName() throws Exception {
		// With a null title the OPF has no dc:title element, and the reader is expected to fall
		// back to the file name without its extension.
		File untitled = write(new File(epub.getParentFile(), "untitled.epub"), buildEpub(null));
		IOUtils.deleteDiretory(BookFile.populateFileDataDirectory(untitled.getPath()));
		assertEquals("untitled", title(open(EpubActivity.class, untitled).get()));
	}

	@Test
	public void mobiFirstOpenReadsHeadersAndSplitsOnPageBreak() throws Exception {
		MobiActivity activity = open(MobiActivity.class, mobi).get();
		assertEquals("Mobi River", title(activity));
		assertTrue(bookText(activity).startsWith("Mobi One"));

		BookFile<?> book = new BookFile<>(mobi.getPath());
		Properties info = book.loadInfoProperties();
		assertEquals("Bo Writer", info.getProperty("Author"));
		assertEquals("Mobi House", info.getProperty("Publisher"));
		assertEquals(2, info.getProperty("FileSize").split("\\[\\+\\]").length);
		// The book is split at the page break: the tag stays at the end of file 0, and file 1
		// starts at the heading after it.
		assertTrue(book.loadSplittedFile(0, "UTF-8").endsWith("<mbp:pagebreak/>"));
		assertTrue(book.loadSplittedFile(1, "UTF-8").startsWith("<h1>Mobi Two</h1>"));
		assertTrue(turnUntil(activity, "Mobi Two").startsWith("Mobi Two"));
	}

	@Test
	public void huffCdicBookShowsItsText() throws Exception {
		MobiActivity activity = open(MobiActivity.class, huff).get();
		assertEquals("Huff Tale", title(activity));
		String text = bookText(activity);
		assertTrue(text, text.startsWith("Huff Tale") && text.contains("The quick brown fox jumps over the lazy dog.")
				&& text.contains("Huffman codes decode this text."));
	}

	@Test
	public void reopenReturnsToSavedPage() throws Exception {
		for (Class<? extends CachedBookActivity<?>> reader : Arrays.<Class<? extends CachedBookActivity<?>>>asList(
				EpubActivity.class, MobiActivity.class)) {
			// The EPUB reader gets the EPUB, the MOBI reader the PalmDOC MOBI.
			File book = reader == EpubActivity.class ? epub : mobi;
			ActivityController<? extends CachedBookActivity<?>> controller = open(reader, book);
			turnPage(controller.get());
			String saved = turnPage(controller.get());
			// Pausing and destroying the activity must persist the position, which the bookmark
			// index then shows as past the first page.
			controller.pause().stop().destroy();

			assertTrue(BookMarkManager.getInstance().getBookMarkDetails(book.getPath()).getIndex() > 0);
			assertEquals(saved, bookText(open(reader, book).get()));
		}
	}

	@Test
	public void epubLinksJumpToAnchorOrToastWhenUnknown() throws Exception {
		EpubActivity activity = open(EpubActivity.class, epub).get();
		// An href found in no chapter must leave the page where it was and only show a toast
		// quoting it.
		tapLink(activity, "missing.html#nowhere");
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("\"missing.html#nowhere\" not found.", ShadowToast.getTextOfLatestToast());
		assertTrue(bookText(activity).startsWith("Chapter One"));

		tapLink(activity, "ch2.html#deep");
		waitFor(() -> bookText(activity).contains("Deep water is here."));
		// The jump must land on the paragraph with id deep, 30 paragraphs into chapter two, not on
		// the chapter's first page.
		assertFalse(bookText(activity).startsWith("Chapter Two"));
	}

	@Test
	public void mobiFileposLinkLandsOnItsTargetInTheFirstFile() throws Exception {
		MobiActivity activity = open(MobiActivity.class, mobi).get();
		assertFalse(bookText(activity).contains("Target paragraph"));
		// A null URL taps the first link on the page, which here is the only one, the filepos
		// link.
		tapLink(activity, null);
		waitFor(() -> bookText(activity).contains("Target paragraph is here."));
	}

	@Test
	public void tappingAnImageOpensTheViewer() throws Exception {
		for (Class<? extends CachedBookActivity<?>> reader : Arrays.<Class<? extends CachedBookActivity<?>>>asList(
				EpubActivity.class, MobiActivity.class)) {
			CachedBookActivity<?> activity = open(reader, reader == EpubActivity.class ? epub : mobi).get();
			Spanned page = page(activity);
			ImageSpan image = page.getSpans(0, page.length(), ImageSpan.class)[0];
			// Tapping at the span start hits the image itself; the reader must start
			// ImageViewerActivity with the span's source as the "source" extra.
			tap(activity, page.getSpanStart(image));
			Intent intent = shadowOf(activity).getNextStartedActivity();
			assertEquals(ImageViewerActivity.class.getName(), intent.getComponent().getClassName());
			assertEquals(image.getSource(), intent.getStringExtra("source"));

			ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, intent).setup().get();
			WebView webView = (WebView) viewer.findViewById(R.id.imageWebView);
			waitFor(() -> shadowOf(webView).getLastLoadDataWithBaseURL() != null);
			// The viewer inlines the image as base64 data; the closing quote proves the whole
			// encoding, not just a prefix, is in the page.
			assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data
					.contains("base64," + CustomBase64.encodeBytes(picPng) + "'"));
		}
	}

	@Test
	public void theImageViewerClosesItsDialogAndKeepsALargeImageOutOfItsSavedState() throws Exception {
		// Seeded random pixels barely compress, giving a large PNG; picPng is replaced before
		// buildEpub so the new book carries it.
		picPng = noise(1200, 300);
		File big = write(new File(epub.getParentFile(), "big.epub"), buildEpub("Big"));
		IOUtils.deleteDiretory(BookFile.populateFileDataDirectory(big.getPath()));
		EpubActivity activity = open(EpubActivity.class, big).get();
		Spanned page = page(activity);
		tap(activity, page.getSpanStart(page.getSpans(0, page.length(), ImageSpan.class)[0]));
		Intent intent = shadowOf(activity).getNextStartedActivity();

		// destroyed, as on a rotation, while the image still loads
		ActivityController<ImageViewerActivity> gone = Robolectric.buildActivity(ImageViewerActivity.class, intent).create();
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		gone.destroy();
		assertFalse(loading.isShowing());

		ActivityController<ImageViewerActivity> viewer = Robolectric.buildActivity(ImageViewerActivity.class, intent).setup();
		WebView webView = viewer.get().findViewById(R.id.imageWebView);
		waitFor(() -> shadowOf(webView).getLastLoadDataWithBaseURL() != null);
		Bundle state = new Bundle();
		viewer.saveInstanceState(state);
		Parcel parcel = Parcel.obtain();
		parcel.writeBundle(state);
		// Once parcelled, the saved state must stay under 256 KiB, so the image bytes may not be
		// kept in it; after recreate the viewer must still show the same image.
		assertTrue(parcel.dataSize() < 256 * 1024);
		parcel.recycle();
		viewer.recreate();
		WebView shown = viewer.get().findViewById(R.id.imageWebView);
		assertTrue(shadowOf(shown).getLastLoadDataWithBaseURL().data.contains(CustomBase64.encodeBytes(picPng)));
	}

	@Test
	public void tocListsNcxChaptersAndOpensTheChosenOne() throws Exception {
		EpubActivity activity = open(EpubActivity.class, epub).get();
		ListView list = openToc(activity);
		assertEquals(Arrays.asList("Chapter One", "Chapter Two"), chapters(list));
		// Item 0 is marked selected because the open page lies in the first chapter.
		assertTrue(((SelectableTOCItem) list.getAdapter().getItem(0)).isSelected());

		shadowOf(list).performItemClick(1);
		// Choosing a chapter starts the reader again; resolving the intent checks that it targets
		// EpubActivity, and opening it must show the chosen chapter.
		Intent jump = shadowOf((Activity) list.getContext()).getNextStartedActivity();
		assertEquals(EpubActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(jump, 0).activityInfo.name);
		ActivityController<EpubActivity> reopened = Robolectric.buildActivity(EpubActivity.class, jump).setup();
		waitFor(() -> bookText(reopened.get()).length() > 0);
		assertTrue(bookText(reopened.get()).startsWith("Chapter Two"));
	}

	@Test
	public void mobiTocComesFromTheHeadingScan() throws Exception {
		ListView list = openToc(open(MobiActivity.class, mobi).get());
		// The MOBI TOC is filled in later from a scan for headings, so the test waits for both
		// entries; the result is also saved as the TOC property.
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals(Arrays.asList("Mobi One", "Mobi Two"), chapters(list));
		assertEquals("Mobi One[-]0[+]Mobi Two[-]1[+]", new BookFile<>(mobi.getPath()).loadInfoProperty("TOC"));
	}

	@Test
	public void shelfCoversComeFromTheBooks() throws Exception {
		// Each book is opened and paused first so the reader can record its cover; the shelf code
		// must then give a bitmap 123 pixels wide, green for the EPUB's manifest cover and red for
		// the MOBI's EXTH cover record.
		open(EpubActivity.class, epub).pause();
		open(MobiActivity.class, mobi).pause();
		for (File book : new File[] { epub, mobi }) {
			BookMarkDetails details = BookMarkManager.createBookMarkDetails(book);
			Bitmap cover = ((BitmapDrawable) BookCoverManager.loadCoverImage(details,
					RuntimeEnvironment.getApplication().getResources())).getBitmap();
			assertEquals(123, cover.getWidth());
			assertEquals(book == epub ? Color.GREEN : Color.RED, cover.getPixel(50, 80));
			assertNotNull(new BookFile<>(book.getPath()).loadCover());
		}
	}

	@Test
	public void titleOptionsConvertTheBookToTraditionalChinese() throws Exception {
		EpubActivity activity = open(EpubActivity.class, epub).get();
		// The first chapter holds a simplified-Chinese phrase; conversion must replace it with the
		// traditional form, both on screen and in split file 0.
		assertTrue(bookText(activity).contains("简体中文书签"));
		activity.findViewById(R.id.bookTitle).performClick();
		activity.popup.getContentView().findViewById(R.id.convertToTraditionalChineseButton).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		final android.app.AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		// After the question is confirmed a progress dialog may show; the wait ends on the next
		// alert dialog that is neither the question nor a progress dialog, and its positive button
		// is then pressed.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != question
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> bookText(activity).contains("簡體中文書籤"));
		assertTrue(new BookFile<>(epub.getPath()).loadSplittedFile(0, "UTF-8").contains("簡體中文書籤"));
	}

	@Test
	public void notAMobiFileShowsTheErrorAndKeepsNoData() throws Exception {
		// 200 zero bytes carry no BOOKMOBI header; opening must show the open-book error toast and
		// leave no split files behind.
		File bad = write(new File(mobi.getParentFile(), "bad.mobi"), new byte[200]);
		Robolectric.buildActivity(MobiActivity.class, intent(MobiActivity.class, bad)).setup();
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.open_book_error),
				ShadowToast.getTextOfLatestToast());
		assertFalse(BookFile.splittedFileExist(bad.getPath()));
	}

	@Test
	public void palmDocDecompressionHandlesEveryCodeAndStopsAtTheBufferEnd() {
		// "ab", a two-byte run "\u00e9!", space+'x', then copy 5 from distance 3 (overlapping)
		byte[] src = { 'a', 'b', 2, (byte) 0xe9, '!', (byte) 0xf8, (byte) 0x80, (byte) (3 << 3 | 2) };
		byte[] dst = new byte[20];
		// Traced: 'a' and 'b' are literals; 2 copies the next two bytes unchanged; 0xf8 is a space
		// plus 0xf8 ^ 0x80 = 'x'; the pair 0x80 0x1a has distance 0x1a >> 3 = 3 and length (0x1a &
		// 7) + 3 = 5. Six bytes are out, so the copy starts at '!' and rereads bytes it has just
		// written, giving "! x! " and 11 bytes in all.
		assertEquals(11, MobiUtils.decompress(src, dst));
		assertArrayEquals(new byte[] { 'a', 'b', (byte) 0xe9, '!', ' ', 'x', '!', ' ', 'x', '!', ' ' },
				Arrays.copyOf(dst, 11));
		// With a 4-byte buffer decompression stops once 'a', 'b', 0xe9 and '!' fill it, and
		// reports 4.
		assertEquals(4, MobiUtils.decompress(src, new byte[4]));
	}

	@Test
	public void aDeadLinkLeavesThePercentageJumpWorking() throws Exception {
		EpubActivity activity = open(EpubActivity.class, epub).get();
		tapLink(activity, "missing.html#nowhere");
		waitFor(() -> ShadowToast.getLatestToast() != null);
		// 90 percent lands in chapter two, whose paragraphs are numbered 100 to 134, so any of
		// them starts with "Paragraph 1" and the file number is 1.
		activity.percentageView.performClick();
		TextView field = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.percentageEditText);
		field.setText("90");
		field.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
		waitFor(() -> bookText(activity).startsWith("Paragraph 1") && !activity.loadingDialog.isShowing());
		assertEquals(1, activity.bookMarkDetails.getFileNumber());
	}

	@Test
	public void aGuideCoverPageIsFoundBesideTheOpfAndAnUnreadableOneGivesNoCover() throws Exception {
		// Both books have a cover only through the guide; in "broken" the cover page cannot be
		// inflated, yet the book must still open, with the Cover property left empty.
		File guide = book("guide.epub", guideEpub("<p>Guide text</p>", false));
		File broken = book("broken.epub", guideEpub("<p>Guide text</p>", true));
		assertTrue(bookText(open(EpubActivity.class, guide).get()).startsWith("Guide text"));
		assertTrue(bookText(open(EpubActivity.class, broken).get()).startsWith("Guide text"));
		// cover.png is resolved against the folder of cover.xhtml, giving OEBPS/images/cover.png.
		assertEquals("OEBPS/images/cover.png", new BookFile<>(guide.getPath()).loadInfoProperty("Cover"));
		assertEquals("", new BookFile<>(broken.getPath()).loadInfoProperty("Cover"));
	}

	@Test
	public void anImageWithoutSourceIsPagedWithAPlaceholder() throws Exception {
		File book = book("lost.epub", guideEpub("<p>Lost picture</p><p><img alt=\"lost\"/></p>", false));
		Spanned page = page(open(EpubActivity.class, book).get());
		assertTrue(page.toString().startsWith("Lost picture"));
		// An img with no src still gets an ImageSpan, whose drawable is expected to be 12 pixels
		// wide.
		assertEquals(12, page.getSpans(0, page.length(), ImageSpan.class)[0].getDrawable().getBounds().width());
	}

	@Test
	public void aLineTallerThanThePageTakesAPageOfItsOwn() throws Exception {
		// A text size of 600 makes one glyph taller than the page, so each letter of "Big" must
		// get a page of its own: "B", then "i".
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("TEXT_SIZE", "600").commit();
		EpubActivity activity = open(EpubActivity.class, book("huge.epub", guideEpub("<p>Big</p>", false))).get();
		assertEquals("B", bookText(activity).trim());
		assertEquals("i", turnPage(activity).trim());
	}

	// ---- driving the reader

	private static Intent intent(Class<? extends Activity> reader, File book) {
		// The reader takes its book as serialized BookMarkDetails under "bookMarkDetails", built
		// from the file.
		Bundle bundle = new Bundle();
		bundle.putSerializable("bookMarkDetails", BookMarkManager.createBookMarkDetails(book));
		return new Intent(RuntimeEnvironment.getApplication(), reader).putExtras(bundle);
	}

	private static <T extends Activity> ActivityController<T> open(Class<T> reader, File book) throws Exception {
		// setup takes the activity through create, start and resume; the book loads in the
		// background, so this waits for the first text.
		ActivityController<T> controller = Robolectric.buildActivity(reader, intent(reader, book)).setup();
		waitFor(() -> bookText(controller.get()).length() > 0);
		return controller;
	}

	private static BookView bookView(Activity activity) {
		return (BookView) activity.findViewById(R.id.includeBookView).findViewById(R.id.bookTextView);
	}

	private static Spanned page(Activity activity) {
		return bookView(activity).getText();
	}

	private static String title(Activity activity) {
		return ((TextView) activity.findViewById(R.id.bookTitle)).getText().toString();
	}

	/** Taps the middle of the link with this URL (any link when null) on the shown page. */
	private static void tapLink(Activity activity, String url) {
		Spanned page = page(activity);
		for (URLSpan link : page.getSpans(0, page.length(), URLSpan.class)) {
			if (url == null || url.equals(link.getURL())) {
				// The middle of the span's character range, so the tap falls inside the link text.
				tap(activity, (page.getSpanStart(link) + page.getSpanEnd(link)) / 2);
				return;
			}
		}
		throw new AssertionError("no link " + url);
	}

	private static void tap(Activity activity, int offset) {
		BookView view = bookView(activity);
		Layout layout = view.getLayout();
		int line = layout.getLineForOffset(offset);
		// x is the character's horizontal position plus padding and 2 pixels, so it lands inside
		// the glyph rather than on its edge; y is the middle of its line.
		float x = layout.getPrimaryHorizontal(offset) + view.getTotalPaddingLeft() + 2;
		float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + view.getTotalPaddingTop();
		long now = SystemClock.uptimeMillis();
		// Down and up 10 ms apart at one point make a tap rather than a long press or scroll; idle
		// then runs what the tap queued.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	private static ListView openToc(Activity reader) throws Exception {
		// The TOC menu item starts TocActivity; the captured intent is used to build it here, and
		// its adapter is set later, hence the wait.
		shadowOf(reader).clickMenuItem(R.id.toc);
		Intent intent = shadowOf(reader).getNextStartedActivity();
		ListView list = Robolectric.buildActivity(TocActivity.class, intent).setup().get().getListView();
		waitFor(() -> list.getAdapter() != null);
		return list;
	}

	private static List<String> chapters(ListView list) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(((SelectableTOCItem) list.getAdapter().getItem(i)).getChapterName());
		}
		return names;
	}

	private static byte[] png(int width, int height, int color) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// One flat colour gives a small, predictable PNG; quality 100 has no effect on lossless
		// PNG.
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	private static byte[] noise(int width, int height) {
		int[] pixels = new int[width * height];
		Random random = new Random(1);
		for (int i = 0; i < pixels.length; i++) {
			// Seed 1 makes the image identical on every run; the OR sets alpha to 0xFF so every
			// pixel is opaque.
			pixels[i] = random.nextInt() | 0xFF000000;
		}
		Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	private static String paragraphs(int from, int count) {
		StringBuilder text = new StringBuilder();
		// Each paragraph carries its number, from from to from + count - 1, so tests can tell
		// which part of the book a page shows.
		for (int i = from; i < from + count; i++) {
			text.append("<p>Paragraph ").append(i).append(" of the river story goes on with more words.</p>");
		}
		return text.toString();
	}

	// ---- the EPUB

	private byte[] buildEpub(String title) throws Exception {
		// The EPUB has a mimetype entry, a container pointing at OEBPS/content.opf, an OPF whose
		// cover meta names the manifest item cover-img, an NCX whose second point targets the #top
		// anchor, and two chapters; the deep anchor sits after 30 paragraphs so it is not on
		// chapter two's first page.
		String html = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\">"
				+ "<head><title>t</title></head><body>";
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		entry(zip, "mimetype", "application/epub+zip");
		entry(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\"><rootfiles>"
				+ "<rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
		entry(zip, "OEBPS/content.opf", "<?xml version=\"1.0\"?><package version=\"2.0\" xmlns=\"http://www.idpf.org/2007/opf\">"
				+ "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
				+ (title == null ? "" : "<dc:title>" + title + "</dc:title>")
				+ "<dc:creator>Ann Author</dc:creator><dc:publisher>Small Press</dc:publisher>"
				+ "<meta name=\"cover\" content=\"cover-img\"/></metadata><manifest>"
				+ "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
				+ "<item id=\"ch1\" href=\"text/ch1.html\" media-type=\"application/xhtml+xml\"/>"
				+ "<item id=\"ch2\" href=\"text/ch2.html\" media-type=\"application/xhtml+xml\"/>"
				+ "<item id=\"cover-img\" href=\"images/cover.png\" media-type=\"image/png\"/>"
				+ "<item id=\"pic\" href=\"images/pic.png\" media-type=\"image/png\"/></manifest>"
				+ "<spine toc=\"ncx\"><itemref idref=\"ch1\"/><itemref idref=\"ch2\"/></spine></package>");
		entry(zip, "OEBPS/toc.ncx", "<?xml version=\"1.0\"?><ncx version=\"2005-1\"><navMap>"
				+ "<navPoint id=\"n1\"><navLabel><text>Chapter One</text></navLabel><content src=\"text/ch1.html\"/></navPoint>"
				+ "<navPoint id=\"n2\"><navLabel><text>Chapter Two</text></navLabel><content src=\"text/ch2.html#top\"/></navPoint>"
				+ "</navMap></ncx>");
		entry(zip, "OEBPS/text/ch1.html", html + "<h1>Chapter One</h1><p>简体中文书签</p>"
				+ "<p><a href=\"ch2.html#deep\">Go deep</a> or <a href=\"missing.html#nowhere\">go nowhere</a></p>"
				+ "<p><img src=\"../images/pic.png\"/></p>" + paragraphs(0, 20) + "</body></html>");
		entry(zip, "OEBPS/text/ch2.html", html + "<h1 id=\"top\">Chapter Two</h1>" + paragraphs(100, 30)
				+ "<p id=\"deep\">Deep water is here.</p>" + paragraphs(130, 5) + "</body></html>");
		// Image entries are written as raw bytes; each putNextEntry closes the previous entry.
		zip.putNextEntry(new ZipEntry("OEBPS/images/cover.png"));
		zip.write(png(60, 80, Color.GREEN));
		zip.putNextEntry(new ZipEntry("OEBPS/images/pic.png"));
		zip.write(picPng);
		zip.close();
		return bytes.toByteArray();
	}

	private File book(String name, byte[] data) throws Exception {
		// Clears the book's data directory, as setUp does, so the test gets a first open.
		File book = write(new File(epub.getParentFile(), name), data);
		IOUtils.deleteDiretory(BookFile.populateFileDataDirectory(book.getPath()));
		return book;
	}

	/** OPF in OEBPS, one chapter, no manifest cover; the guide names a cover page beside the image. */
	private byte[] guideEpub(String chapter, boolean unreadableCoverPage) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		entry(zip, "META-INF/container.xml", "<container><rootfiles><rootfile full-path=\"OEBPS/content.opf\"/></rootfiles></container>");
		entry(zip, "OEBPS/content.opf", "<package><metadata><dc:title>Guide</dc:title></metadata><manifest>"
				+ "<item id=\"ch\" href=\"ch.html\" media-type=\"application/xhtml+xml\"/></manifest>"
				+ "<spine><itemref idref=\"ch\"/></spine><guide><reference type=\"cover\" href=\"images/cover.xhtml\"/></guide></package>");
		entry(zip, "OEBPS/ch.html", "<html><body>" + chapter + "</body></html>");
		entry(zip, "OEBPS/images/cover.xhtml", "<html><body><p>Cover page</p><img src=\"cover.png\"/></body></html>");
		zip.putNextEntry(new ZipEntry("OEBPS/images/cover.png"));
		zip.write(png(60, 80, Color.GREEN));
		zip.close();
		byte[] data = bytes.toByteArray();
		if (unreadableCoverPage) {
			// the cover page's deflated data starts with an invalid block type
			int name = new String(data, "ISO-8859-1").indexOf("OEBPS/images/cover.xhtml");
			// The two bytes before the name are the local header's little-endian extra-field
			// length, so name offset + name length + extra length is the first byte of deflated
			// data. Writing 7 there sets the final-block bit and block type 3.
			data[name + "OEBPS/images/cover.xhtml".length() + (data[name - 2] & 0xff | (data[name - 1] & 0xff) << 8)] = 7;
		}
		return data;
	}

	private static void entry(ZipOutputStream zip, String name, String text) throws Exception {
		// Text entries are stored as UTF-8; putNextEntry also closes the previous entry.
		zip.putNextEntry(new ZipEntry(name));
		zip.write(text.getBytes("UTF-8"));
	}

	// ---- the MOBI books: PalmDB records, record 0 holds the PalmDOC, MOBI and EXTH headers

	private byte[] buildPalmDocMobi() throws Exception {
		String text = "<html><head></head><body><h1>Mobi One</h1><p><a filepos=0000000000>Jump to target</a></p>"
				+ "<p><img recindex=\"00001\"/></p>" + paragraphs(0, 25) + "<p>Target paragraph is here.</p>"
				+ paragraphs(25, 4) + "<mbp:pagebreak/><h1>Mobi Two</h1>" + paragraphs(200, 180) + "</body></html>";
		// The ten-digit filepos becomes the char index of the target paragraph; all text before it
		// is ASCII, so that index equals the byte offset, and keeping ten digits leaves the offset
		// unchanged.
		text = text.replace("0000000000", String.format("%010d", text.indexOf("<p>Target")));
		byte[] bytes = text.getBytes("UTF-8");
		List<byte[]> records = new ArrayList<>();
		// The text is cut into 4096-byte records, the record size written in the PalmDOC header,
		// and each record is compressed on its own.
		for (int offset = 0; offset < bytes.length; offset += 4096) {
			records.add(palmDoc(Arrays.copyOfRange(bytes, offset, Math.min(bytes.length, offset + 4096))));
		}
		int textRecords = records.size();
		// Image records follow the text records; record 0 is added in front later, so the first
		// image ends up at index textRecords + 1.
		records.add(picPng);
		records.add(png(60, 80, Color.RED));
		// Compression 2 is PalmDOC. EXTH 503 gives the title "Mobi River", 100 the author, 101 the
		// publisher and 201 the cover offset; offset 1 picks the red image, while recindex 00001
		// in the text shows picPng.
		return mobi(2, textRecords, bytes.length, records, -1, "River", 503, "Mobi River", 100, "Bo Writer",
				101, "Mobi House", 201, 1);
	}

	/** Greedy PalmDOC LZ77: back references of 3-10 bytes, space+letter pairs, and literals. */
	private static byte[] palmDoc(byte[] in) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Greedy: at each position the longest match of up to 10 bytes among the previous 2047 is
		// taken, and a match may run into the bytes it copies.
		for (int i = 0; i < in.length;) {
			int best = 0;
			int distance = 0;
			for (int d = 1; d <= Math.min(i, 2047); d++) {
				int n = 0;
				while (n < 10 && i + n < in.length && in[i + n - d] == in[i + n]) {
					n++;
				}
				if (n > best) {
					best = n;
					distance = d;
				}
			}
			if (best >= 3) {
				// A match becomes two bytes, 10 then 11 distance bits and 3 length bits: distance
				// 3, length 5 gives 0x8000 | 24 | 2 = 0x801a.
				int pair = 0x8000 | distance << 3 | (best - 3);
				out.write(pair >> 8);
				out.write(pair);
				i += best;
			} else if (in[i] == ' ' && i + 1 < in.length && in[i + 1] >= 0x40) {
				out.write(in[i + 1] ^ 0x80);
				i += 2;
			} else {
				// The text here is printable ASCII, so no literal is read back as another code.
				out.write(in[i++]);
			}
		}
		return out.toByteArray();
	}

	/**
	 * A HUFF record whose 256 cache entries are all terminal 8-bit codes with maxcode 255, so the
	 * byte b stands for CDIC entry 255 - b. Entries are the text's words and single characters;
	 * "</p>" is a non-final entry holding the codes of its four characters.
	 */
	private byte[] buildHuffMobi() throws Exception {
		// The four characters of "</p>" come first, at indices 0 to 3, so their codes are 255 to
		// 252, the bytes stored in the last CDIC entry.
		List<String> words = new ArrayList<>(Arrays.asList("<", "/", "p", ">"));
		// Tokens are "</p>", runs of letters, or any single character.
		Matcher token = Pattern.compile("</p>|[A-Za-z]+|.", Pattern.DOTALL).matcher(HUFF_TEXT);
		ByteArrayOutputStream codes = new ByteArrayOutputStream();
		List<String> tokens = new ArrayList<>();
		while (token.find()) {
			tokens.add(token.group());
			if (!token.group().equals("</p>") && !words.contains(token.group())) {
				words.add(token.group());
			}
		}
		for (String t : tokens) {
			// Each token becomes one code byte; "</p>" takes index words.size(), the extra entry
			// appended last.
			codes.write(255 - (t.equals("</p>") ? words.size() : words.indexOf(t)));
		}

		ByteBuffer huffRecord = ByteBuffer.allocate(24 + 1024 + 256);
		// The ints after the magic put the cache table at 24 and, after its 1024 bytes, a 256-byte
		// table at 1048 that stays zero.
		huffRecord.put("HUFF".getBytes()).putInt(24).putInt(24).putInt(24 + 1024);
		huffRecord.position(24);
		for (int i = 0; i < 256; i++) {
			// Each entry packs code length 8 in the low bits, the terminal flag 0x80 and maxcode
			// 255 in the top 24 bits.
			huffRecord.putInt(255 << 8 | 0x80 | 8);
		}

		// The distinct words plus the entry for "</p>".
		int count = words.size() + 1;
		ByteArrayOutputStream entries = new ByteArrayOutputStream();
		ByteBuffer cdic = ByteBuffer.allocate(16 + 2 * count);
		// Magic, header length 16, entry count and 8 code bits.
		cdic.put("CDIC".getBytes()).putInt(16).putInt(count).putInt(8);
		for (String word : words) {
			// Offsets count from the start of the offset table, so each skips the 2 * count offset
			// bytes plus the entries already written.
			cdic.putShort((short) (2 * count + entries.size()));
			// 0x8000 in the length marks the entry as literal text rather than further codes.
			be(entries, 0x8000 | word.length(), 2);
			entries.write(word.getBytes("UTF-8"));
		}
		cdic.putShort((short) (2 * count + entries.size()));
		// Length 4 without the flag, so these four bytes are decoded again as codes.
		be(entries, 4, 2);
		entries.write(new byte[] { (byte) 255, (byte) 254, (byte) 253, (byte) 252 });
		ByteArrayOutputStream cdicRecord = new ByteArrayOutputStream();
		cdicRecord.write(cdic.array());
		cdicRecord.write(entries.toByteArray());

		List<byte[]> records = new ArrayList<>(Arrays.asList(codes.toByteArray(), huffRecord.array(),
				cdicRecord.toByteArray()));
		// 0x4448 selects HUFF/CDIC; one text record; with record 0 inserted, HUFF sits at index 2
		// and CDIC after it. With no 503 entry the title shown is the full name "Huff Tale".
		return mobi(0x4448, 1, HUFF_TEXT.length(), records, 2, "Huff Tale", 100, "Hu Author");
	}

	/** exth: type, value (String or Integer) pairs. Without type 503 the title is the full name. */
	private static byte[] mobi(int compression, int textRecords, int textLength, List<byte[]> records,
			int huffIndex, String fullName, Object... exth) throws Exception {
		// Each EXTH record is type, total length including these 8 header bytes, then the data;
		// Integer values take four big-endian bytes.
		ByteArrayOutputStream exthRecords = new ByteArrayOutputStream();
		for (int i = 0; i < exth.length; i += 2) {
			byte[] data = exth[i + 1] instanceof Integer ? ByteBuffer.allocate(4).putInt((Integer) exth[i + 1]).array()
					: ((String) exth[i + 1]).getBytes("UTF-8");
			be(exthRecords, (Integer) exth[i], 4);
			be(exthRecords, data.length + 8, 4);
			exthRecords.write(data);
		}
		byte[] name = fullName.getBytes("UTF-8");
		// -size & 3 is the distance to the next multiple of four: size 45 gives 3.
		int padding = -exthRecords.size() & 3; // the EXTH block is padded to four bytes, outside its length
		// 248 bytes: the 16-byte PalmDOC header plus a MOBI header declared 232 bytes long.
		ByteBuffer header = ByteBuffer.allocate(248);
		// PalmDOC header: compression, an unused short, text length, text record count, record
		// size 4096 and four zero bytes.
		header.putShort((short) compression).putShort((short) 0).putInt(textLength).putShort((short) textRecords)
				.putShort((short) 4096).putInt(0);
		header.put("MOBI".getBytes()).putInt(232).putInt(2).putInt(65001);
		// The full name follows the padded EXTH block directly: 248 + 12-byte EXTH header +
		// records + padding.
		header.putInt(84, 248 + 12 + exthRecords.size() + padding).putInt(88, name.length);
		// A HUFF book has no images, so -1; otherwise the first image follows record 0 and the
		// text records.
		header.putInt(108, huffIndex > 0 ? -1 : textRecords + 1);
		// 112 and 116 hold the HUFF record index and count (HUFF plus CDIC); the flags 0x50 at 128
		// include the EXTH-present bit 0x40.
		header.putInt(112, huffIndex > 0 ? huffIndex : 0).putInt(116, huffIndex > 0 ? 2 : 0).putInt(128, 0x50);
		ByteArrayOutputStream record0 = new ByteArrayOutputStream();
		record0.write(header.array());
		record0.write("EXTH".getBytes());
		be(record0, 12 + exthRecords.size(), 4);
		be(record0, exth.length / 2, 4);
		record0.write(exthRecords.toByteArray());
		record0.write(new byte[padding]);
		record0.write(name);
		// One to four zero bytes: the name always gets a terminating zero, and record 0 ends on a
		// multiple of four.
		record0.write(new byte[4 - record0.size() % 4]);
		records.add(0, record0.toByteArray());

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PalmDB header: name padded or cut to 32 bytes, 28 zero bytes of attributes, version and
		// dates, type and creator BOOKMOBI at 60, 8 zero bytes, then the record count at 76.
		out.write(Arrays.copyOf(fullName.getBytes("UTF-8"), 32));
		out.write(new byte[28]);
		out.write("BOOKMOBI".getBytes());
		out.write(new byte[8]);
		be(out, records.size(), 2);
		// The record list starts at 78, 8 bytes per record, with 2 gap bytes after it, so for the
		// 4-record HUFF book the first record begins at 78 + 32 + 2 = 112.
		int offset = 78 + 8 * records.size() + 2;
		for (int i = 0; i < records.size(); i++) {
			be(out, offset, 4);
			// The second int holds zero attributes and the record's index as its unique id.
			be(out, i, 4);
			offset += records.get(i).length;
		}
		out.write(new byte[2]);
		for (byte[] record : records) {
			out.write(record);
		}
		return out.toByteArray();
	}

	private static void be(ByteArrayOutputStream out, int value, int bytes) {
		for (int i = bytes - 1; i >= 0; i--) {
			// Big-endian, highest requested byte first; write(int) keeps only the low 8 bits of
			// each shifted value.
			out.write(value >>> (8 * i));
		}
	}
}

/*
 * Manages a book's cache directory under Constants.CACHE_DIRECTORY_PATH, named after the book
 * file's name alone. The directory holds numbered split text files "N.sp", an "info.prop"
 * properties file with the TOC and other metadata, and a "cover.pngz" cover image.
 * storeTocProperty reads info.prop and merges a TOC into it, so that file must already exist.
 * Format-specific subclasses supply getBitmapDrawable, while storeProperties and loadProperties do
 * nothing here. Because only the name is used, two books with the same file name in different
 * folders map to one directory.
 */
package com.branerex.book;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import com.velmelia.android.Trace;
import com.velmelia.common.io.FileFormat;
import com.velmelia.common.io.IOUtils;
import com.velmelia.common.io.RandomAccessFileHelper;
import com.velmelia.common.utils.StreamUtils;
import com.branerex.epub.domain.TOCItem;
import com.branerex.mobi.MobiFile;
import com.branerex.utils.Constants;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Properties;

public class BookFile<T extends BookInfo> {
	protected File fileDataDirectory;
	public T bookInfo;
	public File bookFile;
	private static final String TAG = BookFile.class.getName();

	public BookFile(String filePath) {
		bookFile = new File(filePath);
		fileDataDirectory = populateFileDataDirectory(filePath);
	}

	/**
	 * For "/sdcard/books/a.epub" this gives CACHE_DIRECTORY_PATH + "/a.epub".
	 */
	public static File populateFileDataDirectory(String filePath) {
		return new File(Constants.CACHE_DIRECTORY_PATH + File.separator
				+ new File(filePath).getName());
	}

	/**
	 * The presence of part 0 is taken as the sign that splitting has produced output for this
	 * book.
	 */
	public static boolean splittedFileExist(String filePath) {
		File file = new File(Constants.CACHE_DIRECTORY_PATH + File.separator
				+ new File(filePath).getName() + File.separator + 0 + ".sp");
		return file.exists();
	}

	public void storeProperties() {
	}

	public void loadProperties() {
	}

	public synchronized BitmapDrawable getBitmapDrawable(String absolutePath,
			BitmapFactory.Options options) {
		// Any subclass that can draw images must override this.
		throw new IllegalStateException("Should be overridden");
	}

	public File getFileDataDirectory() {
		return fileDataDirectory;
	}

	/**
	 * For number 3 this gives "<data directory>/3.sp".
	 */
	public String getSplittedFilePath(int number) {
		return getFileDataDirectory().getPath() + File.separator + number
				+ ".sp";
	}

	/**
	 * Reads the whole part and decodes it with the given charset. It returns null on any failure,
	 * including an unknown charset name.
	 */
	public String loadSplittedFile(final int fileNumber,
			final String characterSet) {
		String filePath = getSplittedFilePath(fileNumber);
		String htmlString = null;
		try (FileInputStream in = new FileInputStream(filePath)) {
			htmlString = new String(StreamUtils.toByteArray(in), characterSet);
		} catch (Exception e) {
			Trace.e(TAG, "Failed to load splitted File:" + filePath, e);
		}

		return htmlString;
	}

	/**
	 * Reads size bytes starting at offset start. On any failure the whole cache directory is
	 * removed and null is returned, so callers must treat null as "cache gone".
	 */
	public byte[] loadSplitFileByteArray(int fileNumber, int start, int size) {
		String filePath = getSplittedFilePath(fileNumber);
		byte[] buffer = null;
		try {
			RandomAccessFileHelper fileHelper = new RandomAccessFileHelper(filePath);
			buffer = fileHelper.read(start, size);
			fileHelper.close();
		} catch (Exception e) {
			Trace.e(TAG, "Failed to load splitted File bytes:" + filePath, e);
			// delete this corrupted cache directory.
			IOUtils.deleteDiretory(fileDataDirectory);
			buffer = null;
		}

		return buffer;
	}

	/**
	 * Receives the index of the part just written and the total count.
	 */
	public static interface OnFileSplittedListener {
		public boolean onFileSplitted(int currentSplittedFileIndex,
				int totalSplittedFileSize);
	}

	/**
	 * Writes "name[-]number[+]" for each item. Chapters "Intro" at part 0 and "One" at part 2 give
	 * "Intro[-]0[+]One[-]2[+]". If info.prop cannot be loaded, properties is null, setProperty
	 * throws, and the method returns false.
	 */
	public boolean storeTocProperty(
			List<? extends TOCItem> selectableTocItemList) {
		StringBuilder tocSB = new StringBuilder("");
		for (TOCItem tocItem : selectableTocItemList) {
			tocSB.append(escapeDelimiters(tocItem.getChapterName())
					+ BookInfo.DELIMITER_SEMI + tocItem.getSplitFileNumber()
					+ BookInfo.DELIMITER_FULL);
		}
		boolean result = true;

		Properties properties = loadInfoProperties();
		try {
			properties.setProperty("TOC", tocSB.toString());
			storeInfoProperties(properties);
		} catch (Exception e) {
			result = false;
			Trace.e(TAG, "Failed to load property file:" + "info.prop", e);
		}
		return result;
	}
	
	/**
	 * Strips delimiter markers from a chapter name so it cannot break later parsing. "A[+]B"
	 * becomes "AB".
	 */
	public static String escapeDelimiters(String str) {
		str = str.replaceAll(BookInfo.DELIMITER_SEMI_PATTERN, "");
		str = str.replaceAll(BookInfo.DELIMITER_FULL_PATTERN, "");
		return str;
	}

	/**
	 * Overwrites info.prop with the given properties and returns false if writing fails.
	 */
	public boolean storeInfoProperties(Properties properties) {
		boolean result = true;
		try (FileOutputStream out = new FileOutputStream(getFileDataDirectory()
				.getPath()
				+ File.separator + "info.prop")) {
			properties.store(out, "");
		} catch (Exception e) {
			result = false;
			Trace.e(TAG, "Failed to store properties", e);
		}

		return result;
	}

	/**
	 * Returns null rather than an empty Properties when the file is missing or unreadable.
	 */
	public Properties loadInfoProperties() {
		Properties properties = new Properties();
		try (FileInputStream in = new FileInputStream(getFileDataDirectory().getPath()
				+ File.separator + "info.prop")) {
			properties.load(in);
		} catch (Exception e) {
			properties = null;
			Trace.e(TAG, "Failed to load property file:" + "info.prop", e);
		}

		return properties;
	}

	public String loadInfoProperty(String key) {
		Properties prop = loadInfoProperties();
		return prop == null ? null : prop.getProperty(key);
	}

	public void storeCover(Bitmap bitmap) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value of 100 has no effect on the output.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
		byte[] data = bos.toByteArray();
		storeCover(data);
	}

	/**
	 * Null data is ignored. Unlike the other store methods, a write failure is rethrown as a
	 * RuntimeException.
	 */
	public void storeCover(byte[] data) {
		if (data != null) {
			try {
				BufferedOutputStream output = new BufferedOutputStream(
						new FileOutputStream(getFileDataDirectory()
								+ File.separator + "cover.pngz"));
				output.write(data);
				output.flush();
				output.close();
				Trace.i(TAG, "Stored Cover. size: " + data.length);
			} catch (FileNotFoundException e) {
				throw new RuntimeException(e);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

	}

	/**
	 * Returns null when the cover file is missing or cannot be read.
	 */
	public byte[] loadCover() {
		byte[] coverData = null;

		try (FileInputStream in = new FileInputStream(
				getFileDataDirectory() + File.separator + "cover.pngz")) {
			coverData = StreamUtils.toByteArray(in);
		} catch (FileNotFoundException e) {
			Trace.w(TAG, "Cover not found.");
		} catch (IOException e) {
			Trace.e(TAG, "Load cover error.");
		}
		return coverData;
	}

	/**
	 * Builds a new BookInfo from info.prop and leaves the bookInfo field unchanged.
	 */
	public BookInfo loadBookInfo() {
		BookInfo bookInfo = new BookInfo();
		bookInfo.populateProperties(loadInfoProperties());
		return bookInfo;
	}

	/**
	 * EPUB, Mobi and UMD books are split into a cache, while TXT and other formats are not.
	 */
	public static boolean isCachedFile(String fileFormat) {
		return FileFormat.EPUB.equalsIgnoreCase(fileFormat) || MobiFile.isMobiFormat(fileFormat) || FileFormat.UMD.equalsIgnoreCase(fileFormat);
	}

}

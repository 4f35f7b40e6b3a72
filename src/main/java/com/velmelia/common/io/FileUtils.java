/*
 * File-name and text-search helpers for book files. Name helpers split on dots, detectCharsetName
 * guesses an encoding from the file's first 4096 bytes, getFileFromZip returns one archive entry's
 * bytes, and getSortedFiles lists a directory with folders first. The search path runs
 * createSearchPattern, then searchForByteIndex, which scans the file in 8 KiB windows through
 * IOUtils.readFileAsString, tests each with matchByPattern and turns the character match position
 * back into a byte offset.
 */
package com.velmelia.common.io;

import com.velmelia.android.Trace;
import com.velmelia.common.utils.StreamUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.mozilla.universalchardet.UniversalDetector;

public abstract class FileUtils {

	private static final String TAG = FileUtils.class.getName();

	/**
	 * Returns the text after the last dot, or empty when there is none: "a.tar.gz" gives "gz",
	 * "readme" gives "", and "a." gives "" because split drops trailing empty strings.
	 */
	public static String getFileExtenstion(String name) {
		String[] names = name.split("\\.");
		return names.length == 1 ? "" : names[names.length - 1];
	}

	public static boolean isImage(String name) {
		String ext = getFileExtenstion(name);
		return ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg")
				|| ext.equalsIgnoreCase("png") || ext.equalsIgnoreCase("gif");
	}

	/**
	 * Strips the extension and its dot: "a.tar.gz" gives "a.tar", ".bashrc" gives "", and "a."
	 * gives "a".
	 */
	public static String getName(String fileName) {
		if (fileName == null)
			return null;
		else if (fileName.length() == 0)
			return "";
		else if (fileName.indexOf(".") != -1)
			return fileName.substring(0, fileName.length()
					- getFileExtenstion(fileName).length() - 1);
		return fileName;
	}

	public static String detectCharsetName(File file) throws IOException {
		Trace.i("detecting", file.getName());
		byte[] buf = new byte[4096];
		FileInputStream fis = new FileInputStream(file);
		UniversalDetector detector = new UniversalDetector(null);
		// only the first block is used for detection
		int nread = fis.read(buf);
		fis.close();
		// Only one read call is made, so at most the first 4096 bytes are analyzed; if the
		// detector reports nothing, the result is UTF-8.
		if (nread > 0) {
			detector.handleData(buf, 0, nread);
		}
		detector.dataEnd();
		String encoding = detector.getDetectedCharset();
		// GB-family names widen to GBK and WINDOWS names become windows-1252; the dummy decode
		// then checks that the platform supports the name and falls back to UTF-8 if it does not.
		if (encoding != null) {
			if (encoding.startsWith("GB")) {
				encoding = "GBK";
			}
			if (encoding.startsWith("WINDOWS")) {
				encoding = "windows-1252";
			}
			try {
				new String("x".getBytes(), encoding);
			} catch (UnsupportedEncodingException e) {
				Trace.e(TAG, e.getMessage());
				encoding = "UTF-8";
			}
		} else {
			encoding = "UTF-8";
		}
		detector.reset();
		Trace.i("detected", "charset: " + encoding);
		return encoding;
	}

	public static byte[] getFileFromZip(String path, String fileName) {
		// Every "../" is removed, and the first entry in archive order whose name merely contains
		// the rest is returned, so "a.html" also matches "xa.html"; null means no match or an I/O
		// error.
		String mathcedString = fileName.replace("../", "");
		ZipFile zFile = null;
		try {
			zFile = new ZipFile(path);
			Enumeration<? extends ZipEntry> entries = zFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				if (entry.getName().indexOf(mathcedString) != -1) {
					byte[] data = StreamUtils.toByteArray(zFile
							.getInputStream(entry));
					return data;
				}
			}
		} catch (IOException e) {
			Trace.e(TAG, "file:" + mathcedString + " not found in " + path
					+ " by full search");
		} finally {
			if (zFile != null) {
				try {
					zFile.close();
				} catch (IOException e) {
					// the entry, if any, was already read
				}
			}
		}
		return null;
	}
	
	public static File[] getSortedFiles(File directory) {
		File[] directorys = directory.listFiles(new FileFilter() {

			public boolean accept(File f) {
				return f.isDirectory();
			}
		});
		// listFiles returns null when the path is not a readable directory, and treating that as
		// empty gives an empty array instead of null.
		if (directorys == null) {
			directorys = new File[0];
		}
		File[] simpleFiles = directory.listFiles(new FileFilter() {

			public boolean accept(File f) {
				return !f.isDirectory();
			}
		});
		if (simpleFiles == null) {
			simpleFiles = new File[0];
		}
		Comparator<File> newComparator = new Comparator<File>() {

			public int compare(File file1, File file2) {
				return file1.getName().compareToIgnoreCase(file2.getName());
			}

		};
		Arrays.sort(directorys, newComparator);
		Arrays.sort(simpleFiles, newComparator);
		// Directories come first, then plain files, each group in case-insensitive name order.
		File[] sortedFiles = new File[directorys.length + simpleFiles.length];

		System.arraycopy(directorys, 0, sortedFiles, 0, directorys.length);
		System.arraycopy(simpleFiles, 0, sortedFiles, directorys.length,
				simpleFiles.length);
		return sortedFiles;
	}

	/**
	 * Keeps the input order, then appends an uppercase copy of each entry: ["txt", "epub"] gives
	 * [txt, epub, TXT, EPUB], and duplicates are kept.
	 */
	public static List<String> toFormatList(final String[] stringArr) {
		List<String> formatList = new ArrayList<String>();
		formatList.addAll(Arrays.asList(stringArr));
		for (String format : stringArr) {
			formatList.add(format.toUpperCase());
		}
		return formatList;
	}
	
	/**
	 * Builds a regular expression pattern from the escaped text.
	 * 
	 * @param text
	 * @param flag
	 * @return the pattern, or null if the text is empty or cannot be compiled
	 */
	public static Pattern createSearchPattern(final String text,
			final int flag) {
		if (text.length() == 0) {
			return null;
		}
		final String matchedText = escapeTextForPattern(text);
		Pattern pattern = null;
		try {
			pattern = Pattern.compile(matchedText, flag);
		} catch (PatternSyntaxException e) {
			// Cannot process search pattern, abort!
			Trace.e(TAG, matchedText, e);
		}
		return pattern;
	}

	public static String escapeTextForPattern(final String text) {
		// Only ( ) * . + and ' are escaped, so other regex metacharacters keep their meaning; when
		// the result does not compile, createSearchPattern returns null.
		final String processedText = text.replace("(", "\\(").replace(")",
				"\\)").replace("*", "\\*").replace(".", "\\.").replace("+", "\\+")
				.replace("'","\\'");
		return processedText;
	}

	public static Matcher matchByPattern(final String content,
			final Pattern pattern) {
		if (content == null || content.length() == 0) {
			return null;
		}
		final Matcher m = pattern.matcher(content);

		// The returned matcher is already positioned at the first match, so start() can be used;
		// null content, empty content or no match gives null.
		return m.find() ? m : null;
	}

	/**
	 * 
	 * @param filePath
	 * @param text
	 * @param from
	 * @param to -1 or an end position; the search always runs to the end of the file
	 * @param charset
	 * @return the index in bytes, -1 means not found
	 */
	public static long searchForByteIndex(String filePath, String text,
			long from, long to, String charset) {
		if (from < 0) {
			throw new IllegalArgumentException("from can not less than zero.");
		}
		if (to < -1) {
			throw new IllegalArgumentException("to can not less than -1.");
		}
		File file = new File(filePath);
		if (!file.exists()) {
			throw new IllegalArgumentException("file doesn't exist.");
		}
		if (to == -1) {
			to = file.length();
		}
		Pattern pattern = createSearchPattern(text,
				Pattern.CASE_INSENSITIVE);
		if (pattern == null) {
			return -1;
		}
		int sub = 0;
		long readFrom = from;
		Matcher m = null;
		try {
			// The byte length of the search text sizes the overlap read past each window, so a
			// match that crosses a window boundary is still found in subContent plus
			// extendsContent.
			int extendsBytesLength = text.getBytes(charset).length;
			do {
				long currentTo = readFrom + 8 * 1024;
				String subContent = IOUtils.readFileAsString(file, "r", readFrom,
						currentTo, charset);
				String extendsContent = IOUtils.readFileAsString(file, "r",
						currentTo, currentTo + extendsBytesLength, charset);
				m = matchByPattern(subContent + extendsContent, pattern);
				if (m != null) {
					break;
				}
				readFrom = currentTo;
				// sub is the offset of the matching window from the from position; the loop ends
				// on a match or once readFrom passes the file length.
				sub += 8 * 1024;
			} while (readFrom <= file.length());
			if (m == null) {
				return -1l;
			}
			FileInputStream fis = new FileInputStream(filePath);
			fis.skip(sub + from);
			InputStreamReader freader = new InputStreamReader(fis, charset);
			// m.start() counts characters, so decoding that many characters from the window start
			// and re-encoding them gives the byte offset, which differs from it for multi-byte
			// charsets.
			char[] body = new char[m.start()];
			freader.read(body);
			freader.close();
			int matchStart = new String(body).getBytes(charset).length;
			int backtrackBytes = 4;
			// Backs up 4 bytes, no further back than from, then probes up to six successive
			// offsets for a case-insensitive exact decode of the text; a match 10 ASCII characters
			// into the second window with from 0 starts at 8192 + 10 - 4 = 8198 and returns 8202.
			long start = sub + from + matchStart - backtrackBytes;
			if (start < from) {
				start = from;
			}
			// search nearby content
			for (int i = 0; i < 6; i++) {
				String result = IOUtils.readFileAsString(file, "r", start,
						start + extendsBytesLength, charset);
				Trace.d(TAG, "searchedText: " + result);
				if (result.equalsIgnoreCase(text)) {
					return start;
				}
				start++;
			}
			// When no probe matches, the offset just past the last probe is returned instead of
			// -1.
			return start;
		} catch (IOException e) {
			// I/O failures, including an unsupported charset name, surface as RuntimeException.
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Plain holder that pairs a word count with a sorted vocabulary set in public, mutable fields.
	 */
	public static class WordCount {

		public long wordCount;

		public TreeSet<String> vocabularyList;

		public WordCount(final long wordCount,
				final TreeSet<String> vocabularyList) {
			this.wordCount = wordCount;
			this.vocabularyList = vocabularyList;
		}
	}

}

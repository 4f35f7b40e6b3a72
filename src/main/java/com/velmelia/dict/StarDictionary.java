/*
 * Looks up words in a StarDict-style dictionary. A zip index groups lines of the form newline,
 * headword, NUL, base-36 number into entries keyed by the word's first character. A regex search
 * over one entry yields that number, which findDefinition uses as a position in the idx file.
 * There it reads an offset and a size that locate the definition in a plain dict file or in a
 * gzip-compressed dz file. The constructor opens all three sources once, and every search shares
 * them.
 */
package com.velmelia.dict;

import com.velmelia.android.Trace;
import com.velmelia.common.io.FileUtils;
import com.velmelia.common.io.RandomAccessFileHelper;
import com.velmelia.common.utils.DataUtils;
import com.velmelia.common.utils.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Pattern;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.utils.IOUtils;

public final class StarDictionary extends CommonDictionary {
	private static final Pattern NEW_LINE_PATTERN = Pattern.compile("[\n]"); // $NON-NLS-1$

	private StarDictionaryManifest manifest;

	/**
	 * idxFileHelper reads the 8-byte offset/size records. dictFileHelper stays null when the
	 * manifest has no dict path, which sends findDefinition down the gzip branch.
	 */
	private RandomAccessFileHelper idxFileHelper;
	private RandomAccessFileHelper dictFileHelper;

	private ZipFile zIndexFile;

	/**
	 * Validation runs before any file is opened, so a missing file or an unreadable zip surfaces
	 * as a RuntimeException from the constructor.
	 */
	public StarDictionary(StarDictionaryManifest manifest) {
		this.manifest = manifest;
		this.name = manifest.getBookname();

		validateManifest();
		idxFileHelper = new RandomAccessFileHelper(manifest.getIdxFilePath());
		if (manifest.getDictFilePath() != null) {
			dictFileHelper = new RandomAccessFileHelper(manifest.getDictFilePath());
		}
		try {
			zIndexFile = new ZipFile(manifest.getzIndexFilePath());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Requires the idx, zip index and info files. The dict and dz files are checked only when
	 * their paths are non-null.
	 */
	public void validateManifest() {
		if (!(new File(manifest.getIdxFilePath()).exists())) {
			throw new RuntimeException("Invalid Manifest: " + manifest.getIdxFilePath());
		}

		if ((manifest.getDictFilePath() != null && !new File(manifest.getDictFilePath()).exists()) || ((manifest.getDzFilePath() != null) && !new File(manifest.getDzFilePath()).exists())) {
			throw new RuntimeException("Invalid Manifest: " + manifest.getDictFilePath() + " or " + manifest.getDzFilePath());
		}

		if (!new File(manifest.getzIndexFilePath()).exists()) {
			throw new RuntimeException("Invalid Manifest: " + manifest.getzIndexFilePath());
		}

		if (!(new File(manifest.getInfoFilePath()).exists())) {
			throw new RuntimeException("Invalid Manifest: " + manifest.getInfoFilePath());
		}
	}

	@Override
	public WordDefinition searchWord(String word) {
		return searchWord(word, false);
	}

	/**
	 * Returns null for an empty word, for a missing zip entry or stream, for a bad pattern and for
	 * no match; otherwise it returns the stored headword and its decoded definition.
	 */
	public WordDefinition searchWord(String word, boolean caseInsensitive) {
		WordDefinition wordDefinition = null;
		if (word.length() == 0) {
			return wordDefinition;
		}
		char firstLetter = word.charAt(0);
		InputStream zis = null;
		try {
			String entryName = null;
			// Words starting with a code point up to 0xFF get their entry name from
			// DataUtils.toEntryName. Any other word uses its first character alone as the entry
			// name.
			if (firstLetter <= 0xFF) {
				entryName = DataUtils.toEntryName(word);
			} else {
				entryName = Character.toString(firstLetter);
			}

			zis = zIndexFile.getInputStream(zIndexFile.getEntry(entryName));

		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		if (zis == null) {
			return wordDefinition;
		}

		final Scanner scanner = new Scanner(zis, "UTF-8");
		Pattern pattern;
		try {
			if (caseInsensitive) {
				// The word is escaped so regex characters match literally. Because "." stops at a
				// newline, the match ends with its own line. Without UNICODE_CASE,
				// CASE_INSENSITIVE folds only ASCII letters.
				pattern = Pattern.compile("\n" + FileUtils.escapeTextForPattern(word) + Character.toString((char) 0) + ".*", Pattern.CASE_INSENSITIVE);
			} else {
				pattern = Pattern.compile("\n" + FileUtils.escapeTextForPattern(word) + Character.toString((char) 0) + ".*");
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		String result = null;
		try {
			// A horizon of 0 lets the scanner search the whole remaining entry.
			result = scanner.findWithinHorizon(pattern, 0);
		} catch (Throwable t) {
			t.printStackTrace();
			return null;
		}

		if (result == null) {
			Trace.i("StarDictionary", "============ " + word + " not found, caseInsensitive: " + caseInsensitive + " ===========");
		} else {
			// Dropping the leading newline and splitting on NUL gives the headword and the number.
			// For a match "\ncat\0" followed by "2s", results is ["cat", "2s"], and parseInt("2s",
			// 36) = 2*36+28 = 100 becomes the delimiter index.
			String[] results = result.substring(1).split("\0");
			Trace.i("StarDictionary", "Found:" + result + " [" + results[0] + "]");

			wordDefinition = new WordDefinition();
			wordDefinition.setWord(results[0]);
			String definition = findDefinition(idxFileHelper, dictFileHelper, Integer.parseInt(results[1], 36));
			wordDefinition.setDefinition(definition);
		}

		try {
			zis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		scanner.close();
		return wordDefinition;
	}

	@Override
	public WordDefinition search(String word, boolean vaguely) {
		WordDefinition result = searchWord(word);

		if (result == null) {
			result = searchWord(word, true);
		}
		String lcWord = word.toLowerCase();
		// Suffix rules apply only to words longer than three characters. Example: "studies" tries
		// "studie", then "studi", then "study".
		if (vaguely && lcWord.length() > 3) {
			if ((result == null) && lcWord.endsWith("s")) {
				result = searchWord(lcWord.substring(0, lcWord.length() - 1));
			}
			if ((result == null) && lcWord.endsWith("es")) {
				result = searchWord(lcWord.substring(0, lcWord.length() - 2));
			}
			if ((result == null) && lcWord.endsWith("ies")) {
				result = searchWord(lcWord.substring(0, lcWord.length() - 3) + "y");
			}

			// Dropping one, two, then three letters covers cases such as "baked" to "bake" and
			// "walked" to "walk".
			if ((result == null) && lcWord.endsWith("ed")) {
				result = searchWord(lcWord.substring(0, lcWord.length() - 1));
				if (result == null) {
					result = searchWord(lcWord.substring(0, lcWord.length() - 2));
				}
				if (result == null) {
					result = searchWord(lcWord.substring(0, lcWord.length() - 3));
				}
			}
			if ((result == null) && lcWord.endsWith("ied")) {
				result = searchWord(lcWord.substring(0, lcWord.length() - 3) + "y");
			}
			// "walking" tries "walk". "making" tries "mak" and then "make".
			if ((result == null) && lcWord.endsWith("ing")) {
				result = searchWord(lcWord.substring(0, lcWord.length() - 3));
				if (result == null) {
					result = searchWord(lcWord.substring(0, lcWord.length() - 3) + "e");
				}
			}
		}
		if ((result == null && vaguely && word.length() > 0 && StringUtils.isEasternLetter(word.charAt(0)))) {
			Trace.i("StarDictionary", "Searching non-English " + word);
			int len = word.length();
			String tempWord = word;
			// Tries prefixes from the full word down to one character, and the longest prefix that
			// is found wins. A three-character word tries lengths 3, 2 and 1.
			for (int i = len; i > 0; i--) {
				result = searchWord(tempWord.substring(0, i));
				if (result != null) {
					break;
				}
			}
		}

		if (result == null) {
			result = new WordDefinition();
			result.setWord(word);
			result.setDefinition(WordDefinition.UNKNOWN);
		}

		// Placeholder results go through this too, so the first NUL in any definition becomes
		// three spaces.
		result.setDefinition(embellishExpanation(result.getDefinition()));

		return result;
	}

	/**
	 * @param word
	 *            搜索关键词
	 * @param listener
	 *            搜索结果监听接口
	 * @return 搜索关键词的建议 例如：如果搜索 "co", 可能的返回结果是 "cold"
	 */
	@Override
	public List<String> searchSuggestions(String word, SearchSuggestionResultListener listener) {
		System.out.println("start searchSuggestions:" + word);
		List<String> suggestionList = new ArrayList<String>();
		char firstLetter = 0;
		if (word.length() == 0) {
			firstLetter = (char) 0;
		} else {
			firstLetter = word.charAt(0);
		}
		InputStream zis = null;

		try {

			ZipArchiveEntry zipEntry = null;
			if (firstLetter == 0) {
				zipEntry = zIndexFile.getEntries().nextElement();
			} else if (firstLetter <= 0xFF) {
				zipEntry = zIndexFile.getEntry(DataUtils.toEntryName(word));
			} else {
				zipEntry = zIndexFile.getEntry(Character.toString(firstLetter));
			}
			zis = zIndexFile.getInputStream(zipEntry);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		if (zis == null) {
			return suggestionList;
		}

		// The pattern allows any characters between the typed text and the NUL, so it matches the
		// first line whose headword starts with the word, ignoring ASCII case.
		final Scanner scanner = new Scanner(zis, "UTF-8");
		Pattern pattern = null;
		try {

			StringBuilder sb = new StringBuilder();
			sb.append("\n");
			sb.append(FileUtils.escapeTextForPattern(word));
			sb.append(".*");
			sb.append(Character.toString((char) 0));
			sb.append(".*");
			pattern = Pattern.compile(sb.toString(), Pattern.CASE_INSENSITIVE);

		} catch (Exception e) {
			e.printStackTrace();
			return suggestionList;
		}

		String result = null;
		try {
			result = scanner.findWithinHorizon(pattern, 0);
		} catch (Throwable t) {
			t.printStackTrace();
		}

		// The listener is first called with null as a gate. Returning false yields an empty list
		// before any entry is read.
		if (!listener.foundSuggestion(null)) {
			return suggestionList;
		}

		if (result != null) {
			String[] results = result.split("\0");
			String tmpSuggest = results[0].replace("\n", "");
			suggestionList.add(tmpSuggest);
			if (!listener.foundSuggestion(tmpSuggest)) {
				return suggestionList;
			}

			// After the first hit, the scanner switches to newline tokens and takes the lines that
			// follow in order, without checking the prefix again. Counting the first hit, at most
			// 20 suggestions are returned, and the listener can stop the loop early.
			scanner.useDelimiter(NEW_LINE_PATTERN);
			int i = 1;
			while (scanner.hasNext() && i < 20) {
				String text = scanner.next();
				String[] sTmp = text.split("\0");
				String resultTmp = sTmp[0];
				suggestionList.add(resultTmp);
				if (!listener.foundSuggestion(resultTmp)) {
					return suggestionList;
				}
				i++;
			}
		}
		scanner.close();
		return suggestionList;
	}

	private String embellishExpanation(final String rawExpanation) {

		String output = rawExpanation.replaceFirst(Character.toString((char) 0), "   ");

		return output;
	}

	/**
	 * Reads the eight bytes just after the delimiter position in the idx file. The first four
	 * bytes give the offset and the next four give the size, both decoded by
	 * DataUtils.byteArrayToInt.
	 */
	public String findDefinition(RandomAccessFileHelper idxFileHelper, RandomAccessFileHelper dictFileHelper, int delimiterIndex) {
		String definition = "";
		byte byteArray[] = idxFileHelper.read(delimiterIndex + 1, delimiterIndex + 9);
		byte offsetBytes[] = new byte[] { byteArray[0], byteArray[1], byteArray[2], byteArray[3] };
		byte sizeBytes[] = new byte[] { byteArray[4], byteArray[5], byteArray[6], byteArray[7] };

		int offset = DataUtils.byteArrayToInt(offsetBytes);
		int size = DataUtils.byteArrayToInt(sizeBytes);

		// 1 << 20 = 1,048,576 bytes. Any larger size yields the UNKNOWN text instead of allocating
		// a buffer.
		final int MAX_SIZE = 1 << 20; // lets say 1 MB should be the max size for final uncompressed definition
		if (size > MAX_SIZE) {
			Trace.e("StarDictionary", "Size too large: " + size);
			definition = WordDefinition.UNKNOWN;
		} else {
			byte defBytes[] = new byte[size];
			if (dictFileHelper != null) {
				// uncompressed .dict
				defBytes = dictFileHelper.read(offset, offset + size);
			} else {
				// compressed
				try {
					// The dz file is decompressed from its start on every call, and offset counts
					// uncompressed bytes. An IO failure is only printed, so the zero-filled or
					// partly filled buffer is still decoded.
					GzipCompressorInputStream gzis = new GzipCompressorInputStream(new FileInputStream(manifest.getDzFilePath()));
					IOUtils.skip(gzis, offset);
					IOUtils.readFully(gzis, defBytes);
					gzis.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}

			// UNKNOWN survives only if UTF-8 decoding throws.
			definition = WordDefinition.UNKNOWN;
			try {
				definition = new String(defBytes, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		return definition;
	}

	/**
	 * Parses key=value lines. A line that does not split into exactly two parts on "=" is ignored,
	 * so a value containing "=" is dropped. A non-numeric wordcount or idxfilesize throws
	 * NumberFormatException to the caller. An IO error is printed, and the fields read so far are
	 * returned.
	 */
	public static StarDictionaryInfo getDictionaryInfo(String ifoFilePath) {
		StarDictionaryInfo info = new StarDictionaryInfo();
		try {

			BufferedReader br = new BufferedReader(new FileReader(ifoFilePath));
			String line = br.readLine();
			String[] lineArray;
			while (line != null) {
				lineArray = line.split("=");
				if (lineArray.length == 2) {
					if ("version".equals(lineArray[0])) {
						info.setVersion(lineArray[1]);
					}
					if ("wordcount".equals(lineArray[0])) {
						info.setWordCount(Integer.parseInt(lineArray[1]));
					}
					if ("idxfilesize".equals(lineArray[0])) {
						info.setIdxfilesize(Integer.parseInt(lineArray[1]));
					}
					if ("bookname".equals(lineArray[0])) {
						info.setBookname(lineArray[1]);
					}
					if ("description".equals(lineArray[0])) {
						info.setDescription(lineArray[1]);
					}
					if ("date".equals(lineArray[0])) {
						info.setDate(lineArray[1]);
					}
				}
				line = br.readLine();
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
		return info;
	}

	/**
	 * searchSuggestions calls this once with null before any suggestion, then once per suggestion.
	 */
	public interface SearchSuggestionResultListener {

		/**
		 * @param entry
		 *            搜索到的建议单词
		 * @return true: 继续搜索其他建议单词
		 */
		boolean foundSuggestion(String entry);
	}
}

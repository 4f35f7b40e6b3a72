/*
 * Reads a UMD book in two passes. populateUmdInfo walks the block chain once, keeping metadata,
 * chapter offsets and titles, the cover, and the file position of each compressed content block
 * without reading them. splitRecords then inflates those blocks in order into one UTF-16LE text,
 * writes it out as numbered split files, and records the TOC and each file's size. storeProperties
 * writes whatever of that exists, and loadCoverImage reads back the cover it saved.
 */
package com.branerex.umd;

import android.text.TextUtils;

import com.velmelia.android.Trace;
import com.velmelia.common.io.FileUtils;
import com.velmelia.common.io.IOUtils;
import com.velmelia.common.io.RandomAccessFileHelper;
import com.velmelia.common.utils.StreamUtils;
import com.branerex.book.BookFile;
import com.branerex.book.BookInfo;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.zip.Inflater;

/**
 * Turns a text UMD into split HTML files, one or more per chapter, and an info property set with
 * the TOC, split file sizes and metadata. The constructor only remembers the file; populateUmdInfo
 * must run before splitRecords and storeProperties.
 */
public class UmdFile extends BookFile<BookInfo> {

	private static final String TAG = UmdFile.class.getName();

	/**
	 * Compared with the file's first four bytes as read little-endian by readInt.
	 */
	private static final int UMD_MAGIC = 0xDE9A9B89;

	/**
	 * The raw cover image as found in the UMD, kept until the shelf has composed its cover.
	 */
	private static final String COVER_IMAGE_FILE_NAME = "cover.raw";

	/**
	 * Charset of the split files. UTF-16BE has no byte-order mark, so byte offsets hold.
	 */
	public String charset = "UTF-16BE";

	private String title;
	private String author;
	private String publisher;
	/**
	 * From block 0x0B; used only when positive and shorter than the inflated text, to trim
	 * trailing bytes.
	 */
	private int textLength;
	/**
	 * Byte offsets of chapter starts in the inflated UTF-16LE text, in chapter order.
	 */
	private List<Integer> chapterOffsets = new ArrayList<Integer>();
	private List<String> chapterTitles = new ArrayList<String>();
	// file offset and length of each compressed content block, in text order
	private List<long[]> contentBlocks = new ArrayList<long[]>();
	/**
	 * Raw bytes of the 0x82 data block; null when the book has none.
	 */
	private byte[] cover;

	private StringBuilder splitFileBytesString;
	private StringBuilder tocString;

	public UmdFile(String filePath) {
		super(filePath);
		this.bookInfo = new BookInfo();
	}

	/**
	 * Reads the container: '#' function blocks (id, flag, length with its 5-byte head) and '$'
	 * data blocks (check, length with its 9-byte head). A data block belongs to the 0x81-0x87
	 * block that announced its check value; any other data block is zlib-compressed content.
	 */
	public void populateUmdInfo() {
		try {
			RandomAccessFile file = new RandomAccessFile(bookFile, "r");
			try {
				byte[] head = new byte[8];
				file.readFully(head, 0, 4);
				if (readInt(head, 0) != UMD_MAGIC) {
					throw new IllegalStateException("UMD header not found: " + bookFile.getName());
				}

				// check value -> id of the function block announcing that data block
				HashMap<Integer, Integer> announcedBlocks = new HashMap<Integer, Integer>();
				LinkedHashMap<Integer, long[]> contentByCheck = new LinkedHashMap<Integer, long[]>();
				List<Integer> contentOrder = null;

				while (file.getFilePointer() < file.length()) {
					int tag = file.read();
					if (tag == '#') {
						file.readFully(head, 0, 4);
						// Head bytes 0 and 1 are the little-endian id and byte 2 is a flag not
						// read here. Byte 3 is the block length counting the '#' and this 4-byte
						// head, so a length of 9 leaves 4 data bytes.
						int id = (head[0] & 0xff) | (head[1] & 0xff) << 8;
						byte[] data = new byte[(head[3] & 0xff) - 5];
						file.readFully(data);
						switch (id) {
						case 0x01:
							// Type byte 1 marks a text book; any other type ends the read.
							if (data[0] != 1) {
								throw new IllegalStateException("Only text UMD is supported, type: " + data[0]);
							}
							break;
						case 0x02:
							title = new String(data, "UTF-16LE");
							break;
						case 0x03:
							author = new String(data, "UTF-16LE");
							break;
						case 0x08:
							publisher = new String(data, "UTF-16LE");
							break;
						case 0x0B:
							textLength = readInt(data, 0);
							break;
						default:
							// the check value of the data block that follows ends the block
							if (id >= 0x81 && id <= 0x87) {
								// The last four data bytes are the check value. Remembering the id
								// under it lets the later '$' block with that check reach its
								// parser.
								announcedBlocks.put(readInt(data, data.length - 4), id);
							}
							// 0x04-0x07, 0x09 (dates, kind, vendor), 0x0A, 0xF1 (content id,
							// licence key) and 0x0C (file length) are not needed.
							break;
						}
					} else if (tag == '$') {
						file.readFully(head, 0, 8);
						int check = readInt(head, 0);
						// The length includes the '$' and the 8-byte head, so a stored 1033 leaves
						// 1024 data bytes.
						int length = readInt(head, 4) - 9;
						Integer id = announcedBlocks.get(check);
						if (id == null) {
							// Unannounced blocks are text: only their position and length are kept
							// and the data is skipped, so the book text is not loaded here.
							// LinkedHashMap keeps them in file order.
							contentByCheck.put(check, new long[] { file.getFilePointer(), length });
							file.seek(file.getFilePointer() + length);
							continue;
						}
						byte[] data = new byte[length];
						file.readFully(data);
						switch (id) {
						case 0x81:
							contentOrder = new ArrayList<Integer>();
							// Each 4-byte little-endian entry is the check value of one content
							// block; a trailing partial entry is ignored.
							for (int i = 0; i + 4 <= length; i += 4) {
								contentOrder.add(readInt(data, i));
							}
							break;
						case 0x82:
							cover = data;
							break;
						case 0x83:
							for (int i = 0; i + 4 <= length; i += 4) {
								chapterOffsets.add(readInt(data, i));
							}
							break;
						case 0x84:
							// Titles are length-prefixed: one byte of byte length, then that many
							// UTF-16LE bytes. A prefix of 4 holds two characters, and the next
							// title starts 5 bytes on.
							for (int i = 0; i < length; i += 1 + (data[i] & 0xff)) {
								chapterTitles.add(new String(data, i + 1, data[i] & 0xff, "UTF-16LE"));
							}
							break;
						}
					} else {
						// The tag byte has been consumed, so the reported position is one less
						// than the pointer.
						throw new IllegalStateException("Unknown UMD block: " + tag + " at " + (file.getFilePointer() - 1));
					}
				}

				// The 0x81 list gives the text order; without it the file order is used.
				if (contentOrder != null && contentByCheck.keySet().containsAll(contentOrder)) {
					for (Integer check : contentOrder) {
						contentBlocks.add(contentByCheck.get(check));
					}
				} else {
					contentBlocks.addAll(contentByCheck.values());
				}
				Trace.i(TAG, "UMD: " + title + ", chapters: " + chapterOffsets.size() + ", content blocks: "
						+ contentBlocks.size() + ", text length: " + textLength);
			} finally {
				file.close();
			}
		} catch (IOException e) {
			// Only I/O failures are wrapped; the IllegalStateExceptions above reach the caller as
			// they are.
			throw new RuntimeException("Failed to read UMD file: " + bookFile.getName(), e);
		}
	}

	private static int readInt(byte[] data, int offset) {
		// Little-endian: bytes 0x10, 0x00, 0x00, 0x00 give 16.
		return (data[offset] & 0xff) | (data[offset + 1] & 0xff) << 8 | (data[offset + 2] & 0xff) << 16
				| (data[offset + 3] & 0xff) << 24;
	}

	/**
	 * Inflates the content blocks into the UTF-16LE text and writes each chapter as HTML split
	 * files in charset, with the chapter title as heading and U+2029 as line break. A chapter over
	 * 43008 bytes is cut at the first line end after 43008 bytes, and a rest under 10 KB is merged
	 * into the chapter's previous file, as EpubFile does.
	 */
	public void splitRecords(OnFileSplittedListener listener) {
		RandomAccessFileHelper fileHelper = new RandomAccessFileHelper(bookFile);
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		try {
			Inflater inflater = new Inflater();
			byte[] buffer = new byte[0x8000];
			for (long[] block : contentBlocks) {
				// Each block is a separate zlib stream, so the inflater is reset before every
				// block.
				inflater.reset();
				inflater.setInput(fileHelper.read(block[0], block[0] + block[1]));
				while (!inflater.finished()) {
					int count = inflater.inflate(buffer);
					// A block that ends early or wants a preset dictionary stops here, instead of
					// looping forever on zero output.
					if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
						break;
					}
					text.write(buffer, 0, count);
				}
			}
			inflater.end();
		} catch (Exception e) {
			throw new RuntimeException("Failed to inflate UMD content", e);
		} finally {
			fileHelper.close();
		}

		byte[] textBytes = text.toByteArray();
		// With 5000 inflated bytes, a textLength of 4800 keeps 4800 bytes; a textLength of 0 or
		// 6000 keeps all 5000.
		int textEnd = (textLength > 0 && textLength < textBytes.length) ? textLength : textBytes.length;
		// Without chapter offsets the whole text is one chapter starting at 0.
		List<Integer> starts = chapterOffsets.isEmpty() ? Collections.singletonList(0) : chapterOffsets;

		List<Integer> splitFileBytes = new ArrayList<Integer>();
		tocString = new StringBuilder();
		int fileNumber = 0;
		try {
			for (int chapter = 0; chapter < starts.size(); chapter++) {
				// text before the first offset goes with the first chapter
				int start = chapter == 0 ? 0 : Math.min(starts.get(chapter), textEnd);
				int end = chapter == starts.size() - 1 ? textEnd : Math.min(starts.get(chapter + 1), textEnd);
				String chapterTitle = chapter < chapterTitles.size() ? chapterTitles.get(chapter) : "";
				// Offsets out of order give a negative span, which becomes an empty chapter.
				String chapterText = new String(textBytes, start, Math.max(end - start, 0), "UTF-16LE");

				// Each TOC entry pairs the chapter title with the number of its first split file.
				tocString.append(escapeDelimiters(chapterTitle) + BookInfo.DELIMITER_SEMI + fileNumber
						+ BookInfo.DELIMITER_FULL);

				List<byte[]> pieces = new ArrayList<byte[]>();
				int remaining = 0;
				pieces.add(("<h3>" + TextUtils.htmlEncode(chapterTitle) + "</h3>").getBytes(charset));
				// The -1 limit keeps trailing empty lines. Each line is a separate piece, so files
				// are only cut between lines.
				for (String line : chapterText.split("\u2029", -1)) {
					pieces.add((TextUtils.htmlEncode(line) + "<br/>").getBytes(charset));
				}
				for (byte[] piece : pieces) {
					// remaining counts the chapter bytes not yet written to a file, including
					// those held in bos.
					remaining += piece.length;
				}

				int chapterFileNumber = fileNumber;
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				for (byte[] piece : pieces) {
					bos.write(piece);
					// With 1000-byte pieces, a 100000-byte chapter is cut at 44000, again at
					// 44000, and its last 12000 bytes make a third file. At 95000 the last 7000
					// bytes fall under 10240 and are appended to the second file, which becomes
					// 51000.
					if (remaining > 43008 && bos.size() > 43008) {
						writeSplitFile(fileNumber, bos, false);
						splitFileBytes.add(bos.size());
						remaining -= bos.size();
						fileNumber++;
						bos.reset();
					}
				}
				// Merging happens only within a chapter: a short chapter that never reached a cut
				// keeps its own file.
				if (bos.size() < 10240 && fileNumber > chapterFileNumber) {
					// merge a small rest into the previous file of this chapter
					writeSplitFile(fileNumber - 1, bos, true);
					// The stored size grows with the appended bytes, so each FileSize entry still
					// matches its file.
					splitFileBytes.set(fileNumber - 1, splitFileBytes.get(fileNumber - 1) + bos.size());
				} else {
					writeSplitFile(fileNumber, bos, false);
					splitFileBytes.add(bos.size());
					fileNumber++;
				}

				if (listener != null) {
					listener.onFileSplitted(chapter + 1, starts.size());
				}
			}
		} catch (IOException e) {
			throw new RuntimeException("Failed to split UMD text", e);
		}

		splitFileBytesString = new StringBuilder();
		for (Integer bytes : splitFileBytes) {
			// Entry n is the byte size of split file n, each followed by DELIMITER_FULL.
			splitFileBytesString.append(String.valueOf(bytes) + BookInfo.DELIMITER_FULL);
		}
		Trace.i(TAG, "Finished splitting " + starts.size() + " chapters to " + fileNumber + " files.");
	}

	private void writeSplitFile(int fileNumber, ByteArrayOutputStream bos, boolean append) throws IOException {
		// Append mode is used only when a chapter's short rest is merged; otherwise an existing
		// file of that number is overwritten.
		BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(getSplittedFilePath(fileNumber), append), 8192);
		bos.writeTo(os);
		os.flush();
		os.close();
	}

	/**
	 * On the import path nothing was split, so TOC is empty and FileSize is left out until the
	 * book is opened.
	 */
	@Override
	public void storeProperties() {
		Properties properties = new Properties();
		if (splitFileBytesString != null) {
			properties.setProperty("FileSize", splitFileBytesString.toString());
		}
		properties.setProperty("TOC", tocString == null ? "" : tocString.toString());
		// An absent or empty title falls back to the file name without its extension.
		properties.setProperty("Title", (title == null || title.length() == 0) ? FileUtils.getName(bookFile.getName()) : title);
		properties.setProperty("Author", author == null ? "" : author);
		properties.setProperty("Publisher", publisher == null ? "" : publisher);
		storeInfoProperties(properties);

		if (cover != null) {
			try {
				BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(new File(getFileDataDirectory(),
						COVER_IMAGE_FILE_NAME)));
				output.write(cover);
				output.flush();
				output.close();
			} catch (IOException e) {
				throw new RuntimeException("Failed to store UMD cover", e);
			}
		}
	}

	@Override
	public void loadProperties() {
		Properties properties = loadInfoProperties();
		try {
			bookInfo.populateProperties(properties);
		} catch (Exception e) {
			Trace.e(TAG, "Failed to load property file:info.prop", e);
			// A property set that fails to load removes the whole data directory, cover.raw
			// included.
			IOUtils.deleteDiretory(getFileDataDirectory());
		}
	}

	/**
	 * Returns the raw cover image kept by storeProperties, or null when there is none.
	 */
	public byte[] loadCoverImage() {
		try {
			FileInputStream input = new FileInputStream(new File(getFileDataDirectory(), COVER_IMAGE_FILE_NAME));
			try {
				return StreamUtils.toByteArray(input);
			} finally {
				input.close();
			}
		} catch (FileNotFoundException e) {
			// A book without a cover has no cover.raw, so this case is only logged as a warning.
			Trace.w(TAG, "UMD cover image not found.");
		} catch (IOException e) {
			Trace.e(TAG, "Load UMD cover image error.");
		}
		return null;
	}

	public void deleteCoverImage() {
		new File(getFileDataDirectory(), COVER_IMAGE_FILE_NAME).delete();
	}
}

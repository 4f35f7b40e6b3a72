/*
 * Parses an ebook container whose identifier is BOOKMOBI into a MobiInfo when the object is built,
 * then reads text and image records by their positions in its record offset table. The header walk
 * collects the record offsets, compression type, text record range and size, encoding, image and
 * Huffman record positions, and EXTH metadata. Text records are decoded by compression type; the
 * Huffman decoder is built on first use and kept in a field. splitRecords joins the decoded text
 * into numbered split files and records each file's byte count. storeProperties writes those
 * counts only after splitRecords has run, alongside title, author and publisher.
 */
package com.branerex.mobi;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.SparseIntArray;

import com.velmelia.android.Trace;
import com.velmelia.common.io.FileFormat;
import com.velmelia.common.io.FileUtils;
import com.velmelia.common.io.IOUtils;
import com.velmelia.common.io.RandomAccessFileHelper;
import com.velmelia.common.utils.DataUtils;
import com.velmelia.common.utils.StringUtils;
import com.branerex.book.BookFile;
import com.branerex.book.BookInfo;
import com.branerex.mobi.huffman.DHDecompiler;
import com.branerex.mobi.huffman.HuffmanDecoder;
import com.branerex.mobi.huffman.Record;
import com.branerex.utils.HtmlUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public final class MobiFile extends BookFile<MobiInfo> {

	private static final String TAG = MobiFile.class.getName();
	
	private RandomAccessFileHelper fileHelper;
	private HuffmanDecoder huffmanDecoder;
	/**
	 * Split file sizes joined with BookInfo.DELIMITER_FULL, one entry per split file in
	 * file-number order. It stays null until splitRecords finishes, and storeProperties then
	 * leaves out FileSize.
	 */
	private StringBuilder splitFileBytesString;

	public MobiFile(String mobiFilePath) {
		super(mobiFilePath);
		fileHelper = new RandomAccessFileHelper(bookFile);
		// Header parsing is eager, and any failure is rethrown unchecked, so a malformed file
		// never yields an instance.
		try {
			bookInfo = populateMobiInfo();
		} catch (Exception e) {
			 throw new RuntimeException(e);
		}
	}

	/**
	 * Reads the stream strictly in sequence, so every fixed skip must match the header layout
	 * exactly. One wrong count shifts every later field read. The stream is closed in the finally
	 * block on every path, including the early return when no EXTH block is found.
	 */
	public MobiInfo populateMobiInfo() throws Exception {
		FileInputStream fis = new FileInputStream(bookFile);
		try {
		
		// Doc Name
		Trace.d(TAG, "DocName: " + new String(MobiUtils.readBytes(fis, 32)));
		
		// flags
		Trace.d(TAG, "flags: " + new String(MobiUtils.readBytes(fis, 2)));
		
		// Header bytes so far: 32 name, 2 flags, then these 26 skipped bytes, bringing the
		// identifier to offset 60.
		fis.skip(26);
		
		// id
		byte[] id = MobiUtils.readBytes(fis, 8);
		String bookFileIdTag = new String(id);
		Trace.d(TAG, "id: " + bookFileIdTag);
		if (!"BOOKMOBI".equals(bookFileIdTag)) {
			throw new RuntimeException("MOBI header not found. [" + bookFileIdTag +"]");
		}
		
		fis.skip(8);
		
		// record count 
		int recordCount = MobiUtils.readShort(fis);
		Trace.d(TAG, "recordCount: " + recordCount);
		if (recordCount <= 0) {
			throw new RuntimeException("Invalid record count: " + recordCount);
		}
		
		MobiInfo mobiInfo = new MobiInfo();
		mobiInfo.setRecordCount(recordCount);
		
		// Offset block
		int[] offsets = new int[recordCount];
		int i;
		for(i = 0; i < recordCount; i++) {
			offsets[i] = MobiUtils.readInt(fis);
			fis.skip(4);
		}
		mobiInfo.setOffsets(offsets);
		
		// The stream is now at 78 bytes (68 before the count, 8 skipped, 2 for the count) plus 8
		// per offset entry: 4 offset bytes and 4 skipped bytes. For example, with 3 records the
		// position is 102, and if offsets[0] is 104 the next skip moves 2 bytes to the start of
		// record 0.
		int headerLength = 78 + offsets.length * 8;
		Trace.d(TAG, "Header length: " + headerLength);
		Trace.d(TAG, "skip: " +(offsets[0] - headerLength));
		fis.skip(offsets[0] - headerLength);
		
		// compression type
		int compressionTypeInt = MobiUtils.readShort(fis);
		MobiInfo.CompressionType compressionType = null;
		switch(compressionTypeInt) {
		case 0x0001:
			compressionType = MobiInfo.CompressionType.No_COMPRESSION;
			break;
		case 0x0002:
			compressionType = MobiInfo.CompressionType.PalmDOC_COMPRESSION;
			break;
		case 0x4448:
			compressionType = MobiInfo.CompressionType.HUFF_CDIC_COMPRESSION;
			break;
		}

		if (compressionType == null) {
			throw new RuntimeException("CompressionType is null. int: " + compressionTypeInt);
		}
		mobiInfo.setCompressionType(compressionType);
		Trace.i(TAG, "compressionType: " + mobiInfo.getCompressionType());
		
		fis.skip(6);
		
		// max text record index
		int maxTextRecordIndex = Math.min(MobiUtils.readShort(fis), (mobiInfo.getOffsets().length - 1));
		Trace.d(TAG, "maxTextRecordIndex: " + maxTextRecordIndex);
		mobiInfo.setMaxTextRecordIndex(maxTextRecordIndex);
		
		// max text record size
		int maxTextRecordSize = MobiUtils.readShort(fis);
		Trace.d(TAG, "maxTextRecordSize: " + maxTextRecordSize);
		if(maxTextRecordSize == 0) {
			throw new RuntimeException("maxTextRecordSize too short");
		} else {
			mobiInfo.setMaxTextRecordSize(maxTextRecordSize);
		}
		
		fis.skip(4);
		
		String mobi = new String(MobiUtils.readBytes(fis, 4));
		Trace.d(TAG, "2 - MOBI: " + mobi);
		if(!MobiInfo.MOBI.equals(mobi)) {
			throw new RuntimeException(mobi + " is not equal to " + MobiInfo.MOBI);
		}
		
		// header length
		int mobiHeaderLength = MobiUtils.readInt(fis);
		Trace.d(TAG, "header length: " + mobiHeaderLength);
		
		// mobi Type
		int mobiTypeInt = MobiUtils.readInt(fis);
		MobiInfo.MobiType mobiType = null;
		switch(mobiTypeInt) {
		case 0x02:
			mobiType = MobiInfo.MobiType.Mobipocket_Book;
			break;
		case 0x03:
			mobiType = MobiInfo.MobiType.PalmDoc_Book;
			break;
		case 0xE8:
			mobiType = MobiInfo.MobiType.Mobipocket;
			break;
		case 0x0F8:
			mobiType = MobiInfo.MobiType.KF8;
			break;
		case 0x0101:
			mobiType = MobiInfo.MobiType.News;
			break;
		case 0x0102:
			mobiType = MobiInfo.MobiType.News_Feed;
			break;
		case 0x0103:
			mobiType = MobiInfo.MobiType.News_Magazine;
			break;
		case 0x0201:
			mobiType = MobiInfo.MobiType.PICS;
			break;
		case 0x0202:
			mobiType = MobiInfo.MobiType.WORD;
			break;
		case 0x0203:
			mobiType = MobiInfo.MobiType.XLS;
			break;
		case 0x0204:
			mobiType = MobiInfo.MobiType.PPT;
			break;
		case 0x0205:
			mobiType = MobiInfo.MobiType.TEXT;
			break;
		case 0x0206:
			mobiType = MobiInfo.MobiType.HTML;
			break;
		default:
			throw new IllegalStateException("Unknown Mobi Type Number: " + mobiTypeInt);
		}
		mobiInfo.setMobiType(mobiType);
		Trace.i(TAG, "Mobi type: " + mobiInfo.getMobiType());
		
		// Text encoding
		int textEncodingInt = MobiUtils.readInt(fis);
		// Only 65001 selects UTF-8; every other value, including unknown ones, falls back to
		// CP1252.
		MobiInfo.MobiEncodingType mobiEncodingType = textEncodingInt == 65001 ? MobiInfo.MobiEncodingType.UTF8 : MobiInfo.MobiEncodingType.CP1252;
		mobiInfo.setMobiEncodingType(mobiEncodingType);
		Trace.i(TAG, "Text Encoding: " + mobiEncodingType.getCharset());
		
		// Skips from MOBI-relative offset 16 to 68, where the full name offset field sits. The
		// locale read and the 12 skipped bytes after it lead to the image start index at 92.
		fis.skip(52);
		
		// Full name offset
	    mobiInfo.setFullNameOffset(MobiUtils.readInt(fis));
		Trace.d(TAG, "Full Name offset: " + mobiInfo.getFullNameOffset());

		// full name length
		int fullNameLength = MobiUtils.readInt(fis);
		mobiInfo.setFullNameLength(fullNameLength);
		Trace.d(TAG,"Full Name length: " + mobiInfo.getFullNameLength());
		
		// locale code
		int localeCode = MobiUtils.readInt(fis);
		Trace.d(TAG, "Locale code: " + localeCode);
			
		fis.skip(4 + 4 + 4);
		
		// image start index
		int imageStartIndex = MobiUtils.readInt(fis);
		mobiInfo.setFirstImageRecordIndex(imageStartIndex);
		Trace.d(TAG, "imageStartIndex: " + mobiInfo.getFirstImageRecordIndex());
		
		mobiInfo.setHuffmanRecordOffset(MobiUtils.readInt(fis));
		mobiInfo.setHuffmanRecordCount(MobiUtils.readInt(fis));
		mobiInfo.setHuffmanTableOffset(MobiUtils.readInt(fis));
		mobiInfo.setHuffmanTableLength(MobiUtils.readInt(fis));
		
		// The four Huffman fields end at MOBI-relative offset 112. Skipping 3 bytes and reading 1
		// flag byte, then skipping 116, brings the stream to offset 232, where an EXTH block is
		// expected.
		fis.skip(3);
		
		// flags
		Trace.d(TAG, "EXTH flags: " + new String(MobiUtils.readBytes(fis, 1)));
		
		fis.skip(116);
		
		Trace.d(TAG, "\n===================== EXTH =========================");
					
		String exthIdentifier = new String(MobiUtils.readBytes(fis, 4));
		Trace.d(TAG, "EXTH: " + exthIdentifier);
		
		// The MOBI header length varies, so when the marker is not at the fixed spot the stream is
		// scanned in 4-byte steps. That is 64 reads, up to 256 bytes, and only 4-aligned positions
		// are checked. If nothing matches, the info is returned without setting an ext header,
		// which is why storeProperties checks getExtHeader for null.
		if (!MobiInfo.EXTH.equals(exthIdentifier)) {
			boolean foundExthead = false;
			int exthBytesRead = 0;
			// scan ahead a limited number of bytes for the EXTH marker
			while (!foundExthead && exthBytesRead < 255) {
				exthIdentifier = new String(MobiUtils.readBytes(fis, 4));
				foundExthead = MobiInfo.EXTH.equals(exthIdentifier);
				exthBytesRead += 4;
			}
			if (!foundExthead) {
				return mobiInfo;
			}
		}

		MobiInfo.EXTHeader mobiInfoExtHeader = mobiInfo.new EXTHeader();
		
		// EXTH length
		int exheaderRecordLength = MobiUtils.readInt(fis);
		Trace.d(TAG, "EXTH Length: " + exheaderRecordLength);
		
		// Record count
		int exheaderRecordCount = MobiUtils.readInt(fis);
		Trace.d(TAG, "Record Count: " + exheaderRecordCount);
		
		// Counts the identifier, length and record count fields (4 bytes each), which the declared
		// EXTH length includes.
		int exheaderReadByteCount = 12;
		
		// EXTH data records
		for(i=0; i<exheaderRecordCount; i++) {
			// Type
			int recordType = MobiUtils.readInt(fis);
			// Length
			int recordLength = MobiUtils.readInt(fis) - 8;
			// Rejects negative lengths or ones larger than the whole file before allocating the
			// read buffer.
			if (recordLength < 0 || recordLength > bookFile.length()) {
				throw new RuntimeException("Invalid EXTH record length: " + recordLength);
			}
			byte[] data = MobiUtils.readBytes(fis, recordLength);
			
			// Only types 100, 101, 201 and 503 are kept; data for every other type is read and
			// dropped so the stream stays aligned.
			switch(recordType) {
			case 100:
				mobiInfoExtHeader.setAuthor(new String(data, mobiEncodingType.getCharset()));
				break;
			case 101:
				mobiInfoExtHeader.setPublisher(new String(data, mobiEncodingType.getCharset()));
				break;
			case 201:
				mobiInfoExtHeader.setCoverOffset(DataUtils.byteArrayToInt(data));
				break;
			case 503:
				mobiInfoExtHeader.setTitle(new String(data, mobiEncodingType.getCharset()));
				break;
			}
			
			exheaderReadByteCount = exheaderReadByteCount + 8 + recordLength;
		}

		Trace.d(TAG, "exheaderReadByteCount: " + exheaderReadByteCount);
		
		// Skips any padding between the last record and the declared end of the EXTH block.
		fis.skip((exheaderRecordLength - exheaderReadByteCount));
		
		if (mobiInfoExtHeader.getTitle().length() == 0) {
			if (fullNameLength < 0 || fullNameLength > bookFile.length()) {
				throw new RuntimeException("Invalid full name length: " + fullNameLength);
			}
			// The full name offset counts from the start of record 0.
			fis.getChannel().position(offsets[0] + mobiInfo.getFullNameOffset());
			String fullName = new String(MobiUtils.readBytes(fis, fullNameLength), mobiEncodingType.getCharset());
			mobiInfoExtHeader.setTitle(fullName);
		}
		
		mobiInfo.setExtHeader(mobiInfoExtHeader);
		
		return mobiInfo;
		} finally {
			fis.close();
		}
	}

	/**
	 * recindex is 1-based and relative to the first image record. For example, with a first image
	 * record of 120, "3" maps to record 122. Non-numeric input logs an error and returns null.
	 */
	public byte[] getImageByRecordIndex(String recindex) {
		int imageIndex = 0;
		try {
			imageIndex = Integer.valueOf(recindex);
		} catch (NumberFormatException e) {
			Trace.e(TAG, "can not convert String " + recindex + " to Integer.");
			return null;
		}
		int targetIndex = bookInfo.getFirstImageRecordIndex() + (imageIndex - 1);
		return getImageByIndex(targetIndex);
	}
	
	private HuffmanDecoder createHuffmanDecoder() {

		int initialOffset = bookInfo.getHuffmanRecordOffset();
		int recordCount = bookInfo.getHuffmanRecordCount();
		// The sum is computed as long so a huge offset plus count cannot overflow past the check.
		// The Huffman records must lie entirely within the offset table.
		if (initialOffset < 0 || recordCount < 0 || (long) initialOffset + recordCount > bookInfo.getOffsets().length) {
			throw new IllegalStateException("Invalid huffman records, offset: " + initialOffset + " count: " + recordCount);
		}
		
		List<Record> records = new ArrayList<Record>();
        
        for(int i=0; i< recordCount; i++) {
        	int offset = bookInfo.getOffsets()[initialOffset + i];
        	int length = (initialOffset + i) < bookInfo.getOffsets().length - 1 ? bookInfo.getOffsets()[initialOffset + 1 + i] - offset : (int)fileHelper.length();
        	// Each Record carries its absolute record index, its start offset and a length taken
        	// from the next table entry.
        	Record record  = new Record(initialOffset + i, offset, length);
        	records.add(record);
        }
        
        HuffmanDecoder huffmanDecoder = new HuffmanDecoder(records, bookInfo.getMobiEncodingType());
        // The decoder reads its tables through the shared fileHelper.
        huffmanDecoder.process(fileHelper);
        
		return huffmanDecoder;
	}
	
	private byte[] getImageByIndex(int index) {

		byte[] imageRecord = null;
		
		// Returns null for indexes before the first image record or past the table end. The last
		// record's bytes run up to the file length.
		if (index >= 0 && index >= bookInfo.getFirstImageRecordIndex() && index < bookInfo.getOffsets().length) {
			int end;
			if(index == bookInfo.getOffsets().length - 1) {
				end = (int) bookFile.length();
			} else {
				end = bookInfo.getOffsets()[index + 1];
			}
			imageRecord = fileHelper.read(bookInfo.getOffsets()[index], end);
		}

		return imageRecord;
	}
	
	private byte[] getTextRecordBytes(int index) throws IOException {
	
		byte[] record = null;
		
		// Record 0 holds the headers, so text runs from 1 to maxTextRecordIndex. Any other index
		// returns null.
		if((index > 0) && (index <= bookInfo.getMaxTextRecordIndex())) {		
			int end;
			if(index == bookInfo.getOffsets().length - 1) {
				end = (int) bookFile.length();
			} else {
				end = bookInfo.getOffsets()[index + 1];
			}
			
			record = fileHelper.read(bookInfo.getOffsets()[index], end);
			
			switch (bookInfo.getCompressionType()) {
			case No_COMPRESSION:
				// Uncompressed records longer than maxTextRecordSize are cut to that size,
				// dropping the trailing bytes.
				if(record.length > bookInfo.getMaxTextRecordSize()) {
					byte[] tmp = new byte[bookInfo.getMaxTextRecordSize()];
					System.arraycopy(record, 0, tmp, 0, tmp.length);
					record = tmp;
				}
				break;
			case PalmDOC_COMPRESSION:
				byte[] compressedRecord = record;
				// Decompresses into a buffer of maxTextRecordSize and trims it to the count
				// actually produced. For example, with a 4096 maximum and 3000 bytes produced, a
				// 3000-byte array is returned.
				record = new byte[bookInfo.getMaxTextRecordSize()];
				int decompressedCount = MobiUtils.decompress(compressedRecord, record);
				if (decompressedCount < bookInfo.getMaxTextRecordSize()) {
					byte[] tmp = new byte[decompressedCount];
					System.arraycopy(record, 0, tmp, 0, decompressedCount);
					record = tmp;
				}
				break;
			case HUFF_CDIC_COMPRESSION:
				// Building the decoder is costly, so it is created once on the first Huffman
				// record and reused for every later record.
				if (huffmanDecoder == null) {
					Trace.d(TAG, "createHuffmanDecoder start");
					huffmanDecoder = createHuffmanDecoder();
					Trace.d(TAG, "createHuffmanDecoder end");
				}
				record = DHDecompiler.unpack(record, huffmanDecoder);
				break;
			}
		}
		return record;
	}

	/**
	 * Walks the text records in order, gathering decoded bytes in a buffer, and writes numbered
	 * split files through getSplittedFilePath. The listener is called after each record with the
	 * current index and the maximum index.
	 */
	public void splitRecords(OnFileSplittedListener listener) {
		
		int bufferSize = 8192;
		byte[] record = null;
		ByteArrayOutputStream bos = null;
		BufferedOutputStream fos;
		
		SparseIntArray splitFileBytesHashMap = new SparseIntArray();
		int fileNumber = 0;
		int bytesSplitted = 0;
		int splitLength;
		
		try {
			bos = new ByteArrayOutputStream();
			for (int index = 1, maxTextRecordIndex = bookInfo.getMaxTextRecordIndex(); index <= maxTextRecordIndex; index++) {

				record = getTextRecordBytes(index);

				// once the buffer exceeds 42 KB, cut the current record at the best tag found
				if (bos.size() > 43008) {
					fos = new BufferedOutputStream(new FileOutputStream(getSplittedFilePath(fileNumber)), bufferSize);
					
					splitLength = HtmlUtils.findTagIndex(record, HtmlUtils.Tag.MOBI_Page_Break);
					
					if (splitLength == 0) {
						Trace.d(TAG, "<mbp:pagebreak/> not found.");
						splitLength = HtmlUtils.findTagIndex(record, HtmlUtils.Tag.Paragraph_End);
					}
					
					if (splitLength == 0) {
						Trace.d(TAG, "</p> not found.");
						splitLength = HtmlUtils.findTagIndex(record, HtmlUtils.Tag.New_Line);
					}			
					
					Trace.d(TAG, "fileNumber: " + fileNumber + ", Index: " + index + ", splitLength: " + splitLength);
					
					if(splitLength == 0) {
						Trace.d(TAG, "<br/> not found.");
						bos.write(record);
					} else {
						bos.write(record, 0, splitLength);
					}
					
					fos.write(bos.toByteArray());
					fos.flush();
					fos.close();
					
					// Stores the size of the file just written under its file number. The keys
					// stay contiguous from 0, which the summing loop below relies on.
					splitFileBytesHashMap.put(fileNumber, bos.size());
					
					fileNumber++;
	
					bos = new ByteArrayOutputStream();
					
					// The bytes after the cut start the next file's buffer, so no record bytes are
					// lost.
					if (splitLength > 0) {
						bos.write(record, splitLength, record.length - splitLength);
					}
				} else {
					// Below the threshold only a page break forces a new file; other records are
					// simply appended.
					splitLength = HtmlUtils.findTagIndex(record, HtmlUtils.Tag.MOBI_Page_Break);
					
					if(splitLength == 0) {
						bos.write(record);
					} else {
						bos.write(record, 0, splitLength);
						fos = new BufferedOutputStream(new FileOutputStream(getSplittedFilePath(fileNumber)), bufferSize);
						
						fos.write(bos.toByteArray());
						fos.flush();
						fos.close();
						
						splitFileBytesHashMap.put(fileNumber, bos.size());
						
						fileNumber++;
		
						bos = new ByteArrayOutputStream();
						
						if (splitLength > 0) {
							bos.write(record, splitLength, record.length - splitLength);
						}
						
					}
								
				}

				// Totals the decoded record lengths so the check below can confirm every byte
				// landed in exactly one split file.
				bytesSplitted += record.length;

				listener.onFileSplitted(index, bookInfo.getMaxTextRecordIndex());
			}

			/**
			 * handle the last record
			 */
			if (bos.size() > 0) {
				// if last record size is smaller than 10k, append to the
				// previous file
				if (fileNumber != 0 && bos.size() <= (10 * 1024)) { 
					fileNumber--;
					fos = new BufferedOutputStream(new FileOutputStream(getSplittedFilePath(fileNumber), true));
					splitFileBytesHashMap.put(fileNumber, (splitFileBytesHashMap.get(fileNumber) + bos.size()));
				} else {
					fos = new BufferedOutputStream(new FileOutputStream(getSplittedFilePath(fileNumber)));
					splitFileBytesHashMap.put(fileNumber, bos.size());
				}
				
				fos.write(bos.toByteArray());
				fos.flush();
				fos.close();
			}

		} catch (IOException e) {
			throw new RuntimeException(e);
		}

		
		
		int numberBytesSplitted = 0;
		
		splitFileBytesString = new StringBuilder();
		
		// get(i) reads by key, which matches position only because file numbers run from 0 with no
		// gaps.
		for(int i=0; i < splitFileBytesHashMap.size(); i++) {
			numberBytesSplitted += splitFileBytesHashMap.get(i);
			splitFileBytesString.append(String.valueOf(splitFileBytesHashMap.get(i)) + BookInfo.DELIMITER_FULL);
		}
		
		// A mismatch means bytes were dropped or duplicated during splitting, so the split is
		// rejected.
		if(numberBytesSplitted != bytesSplitted) {
			throw new IllegalStateException("Incorrect split bytes, expect: " + bytesSplitted + " actual: " + numberBytesSplitted);
		}
		
		Trace.i(TAG, "Total recordBytesCount: " + bytesSplitted);
		
	}

	@Override
	public BitmapDrawable getBitmapDrawable(String recindex, BitmapFactory.Options options) {
		Bitmap bitmap;
		// A null record from a bad index makes the decode throw. That and any decode failure are
		// caught and turned into a null return.
		try {
			byte[] record = getImageByRecordIndex(recindex);
			bitmap = BitmapFactory.decodeByteArray(record, 0, record.length, options);
		} catch (Throwable t) {
			Trace.e(TAG, "getDrawableByIndex error", t);
			return null;
		}

		return new BitmapDrawable(null, bitmap);
	}

	@Override
	public void storeProperties() {
		
		Properties properties = new Properties();
		
		if(splitFileBytesString != null) {
			properties.setProperty("FileSize", splitFileBytesString.toString());
		}
		
		properties.setProperty("TOC", "");
		
		// The title falls back to a name derived from the book file when the EXTH title is absent
		// or trims to empty. Author and publisher default to empty strings.
		String title = FileUtils.getName(bookFile.getName());
		if (bookInfo.getExtHeader() != null) {
			String extTitle = StringUtils.trimWord(bookInfo.getExtHeader().getTitle());
			if (extTitle != null && extTitle.length() > 0) {
				title = extTitle;
			}
		}
		properties.setProperty("Title", title);


		properties.setProperty("Author", (bookInfo.getExtHeader() != null && bookInfo.getExtHeader().getAuthor() != null) ? bookInfo.getExtHeader().getAuthor() : "");
		properties.setProperty("Publisher", (bookInfo.getExtHeader() != null && bookInfo.getExtHeader().getPublisher() != null) ? bookInfo.getExtHeader().getPublisher() : "");
		
		storeInfoProperties(properties);
	}

	@Override
	public void loadProperties() {
		Properties properties = loadInfoProperties();
		try {
			// If the stored properties cannot be applied, the book's data directory is deleted,
			// discarding its cached split files and info.
			bookInfo.populateProperties(properties);
		} catch (Exception e) {
			Trace.e(TAG, "Failed to load property file:info.prop", e);
			IOUtils.deleteDiretory(getFileDataDirectory());
		}
	}
	
	/**
	 * Matches the extension case-insensitively against the three supported formats.
	 */
	public static boolean isMobiFormat(String fileExtension) {
		return (FileFormat.MOBI.equalsIgnoreCase(fileExtension) ||
				FileFormat.PRC.equalsIgnoreCase(fileExtension) ||
				FileFormat.AZW.equalsIgnoreCase(fileExtension));
	}

}

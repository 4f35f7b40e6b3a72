package com.branerex.mobi.huffman;

import com.velmelia.common.io.RandomAccessFileHelper;
import com.velmelia.common.utils.DataUtils;
import com.branerex.mobi.MobiInfo;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

public class HuffmanDecoder {

	private List<Record> huffRecords;
	private List<CacheTableEntry> cache;
	private List<CDICEntry> cdic;
	private List<BaseTableEntry> base;
	/**
	 * Running count across CDIC records, so the last record reads only the entries still left.
	 */
	private int dicEntriesProcessed;
	private String encoding;

	/**
	 * The lists stay empty until process runs; encodeType must not be null.
	 */
	public HuffmanDecoder(final List<Record> huffRecords,
			MobiInfo.MobiEncodingType encodeType) {
		this.huffRecords = huffRecords;
		this.dicEntriesProcessed = 0;
		this.encoding = encodeType.getCharset();

		cache = new ArrayList<CacheTableEntry>();
		cdic = new ArrayList<CDICEntry>();
		base = new ArrayList<BaseTableEntry>();
	}

	private void addHuffSection(byte[] huffSection) {
		ByteBuffer bb = ByteBuffer.wrap(huffSection);
		String recordId = ByteBufferUtils.getStringStatic(bb, 4);
		bb.getInt();
		// Both offsets are used as absolute positions inside this section; ByteBuffer reads them
		// big-endian.
		int offsetCacheTableBE = bb.getInt();
		int offsetBaseTableBE = bb.getInt();

		System.out.println(String.format("ID %s  CACHE (%d) BASE (%d) ",
				recordId, offsetCacheTableBE, offsetBaseTableBE));

		// Cache table
		
		int cacheTableLength = 1024;
		// 256 cache entries of 4 bytes each make up the 1024 bytes.
		byte[] cacheTable = new byte[cacheTableLength];
		bb.position(offsetCacheTableBE);
		bb.get(cacheTable, 0, cacheTableLength);
		
		ByteBuffer ctbb = ByteBuffer.wrap(cacheTable);
		
		// Parse table
		for (int i = 0; i < 256; i++) {
			byte[] value = new byte[4];//only need 4 Bytes
			ctbb.get(value);
			// fromByteArray makes bit i the value bit i of the 4 bytes read as a big-endian
			// number, so the low 5 bits give the length, bit 7 the terminal flag, and bits 8 to 31
			// the upper value. With codelen 5 and upper value 3, finalSymbol is (3+1)*2^27 - 1.
			BitSet bits = fromByteArray(value);
			long codeWord = convert(bits.get(0, 7));
			long codelen = convert(bits.get(0, 5));
			boolean isTerminal = bits.get(7);
			long finalSymbol = (long) ((convert(bits.get(8, 32)) + 1) * Math
					.pow(2, 32 - codelen)) - 1;
			cache.add(new CacheTableEntry(codeWord, (int)codelen, isTerminal,
					finalSymbol));
		}
		
	
		
		// Try to read base table
		int baseTableLength = 256;
		byte[] baseTable = new byte[baseTableLength];
		bb.position(offsetBaseTableBE);		
		bb.get(baseTable, 0, baseTableLength );
				
		// Entries 1 to 32 each read two 4-byte ints (256 bytes). Entry 0 holds mincode 0 and
		// maxcode 2^32 - 1, so base.get(codelen) lines up with the code length.
		ByteBuffer btbb = ByteBuffer.allocateDirect(baseTable.length + 1 );
		btbb.put(baseTable);
		btbb.rewind();

		for (int i = 0; i <= 32; i++) {			
			long mincode = 0;
			long maxcode = 0;
			if(i > 0){
				 mincode = btbb.getInt();
				 maxcode = btbb.getInt();
			}	
			
			// Both bounds are left-aligned to 32 bits; for i = 3, a mincode of 5 becomes 5 << 29.
			mincode <<= (32 - i);
			maxcode = ((maxcode + 1) << (32 - i)) - 1;			
			BaseTableEntry baseEntry = new BaseTableEntry(mincode, maxcode);
			base.add(baseEntry);
		}
	}

	private void addCDICSection(byte[] cdicSection) {
		ByteBuffer bb = ByteBuffer.wrap(cdicSection);
		ByteBufferUtils.getStringStatic(bb, 4);
		bb.getInt();
		int indexCounter = bb.getInt();
		int codeLength = bb.getInt();
		// With indexCounter 300 and codeLength 8, the first record reads 256 entries and the
		// second reads min(256, 44) = 44.
		int n = Math.min(1 << codeLength, indexCounter - dicEntriesProcessed);

		// Read offsets
		List<Integer> offsets = new ArrayList<Integer>();
		for (int i = 0; i < n; i++) {
			// getChar reads an unsigned 16-bit offset.
			int offset = bb.getChar();
			offsets.add(offset);
		}

		// read actual entries; offsets are relative to the end of the 16-byte header
		for (Integer offset : offsets) {
			bb.position(offset + 16);
			int blen = bb.getShort();

			int length = blen & 0x7fff;
			int isFinal = blen & 0x8000;

			byte[] dst = new byte[length];
			bb.get(dst, 0, length);

			CDICEntry cdicEntry = new CDICEntry(length, isFinal, dst, encoding);
			cdic.add(cdicEntry);
		}

		dicEntriesProcessed += n;

		System.out.println(String.format("ID %d  Index Counter (%d) Code length (%d) ", n,
				indexCounter, codeLength));

	}

	private void processHuffmanSection(byte[] section) {

		byte[] typeSection = DataUtils.copyOfRange(section, 4);
		ByteBuffer bb = ByteBuffer.wrap(typeSection);

		String recordId = ByteBufferUtils.getStringStatic(bb, 4);

		if (recordId.equals("HUFF")) {
			addHuffSection(section);
		} else if (recordId.equals("CDIC")) {
			addCDICSection(section);
		}
	}

	public void process(RandomAccessFileHelper fileHelper) {
		for (Record huffRecord : huffRecords) {
			int length = huffRecord.getRecordLength();
			int offset = huffRecord.getRecordOffset();
			byte[] section = fileHelper.read(offset, offset + length);
			processHuffmanSection(section);
		}
	}

	/**
	 * Bit 0 is the lowest bit of the last byte, so bytes are read as one big-endian number.
	 */
	public static BitSet fromByteArray(final byte[] bytes) {
		BitSet bits = new BitSet();
		for (int i = 0; i < bytes.length * 8; i++) {
			if ((bytes[bytes.length - i / 8 - 1] & (1 << (i % 8))) > 0) {
				bits.set(i);
			}
		}
		return bits;
	}

	/**
	 * Sums 2^i for each set bit below bits.length(). BitSet.get(a, b) renumbers its result from 0,
	 * so convert(bits.get(8, 32)) yields bits 8 to 31 as a plain number.
	 */
	public static long convert(final BitSet bits) {
		long value = 0;
		for (int i = 0; i < bits.length(); i++) {
			value += bits.get(i) ? (1L << i) : 0L;
		}
		return value;
	}

	public List<CacheTableEntry> getCacheTable() {
		return cache;
	}

	public List<BaseTableEntry> getBaseTable() {
		return base;
	}

	public List<CDICEntry> getCDIC() {
		return cdic;
	}

	class CacheTableEntry {

		long codeWord;
		int codelen;
		boolean isTerminal;
		long finalSymbol;

		public CacheTableEntry(long codeWord, int codelen, boolean isTerminal,
				long finalSymbol) {
			this.codeWord = codeWord;
			this.codelen = codelen;
			this.isTerminal = isTerminal;
			this.finalSymbol = finalSymbol;
		}

		public int getCodelen() {
			return codelen;
		}

		public boolean isTerminal() {
			return isTerminal;
		}

		public long getFinalSymbol() {
			return finalSymbol;
		}

	}

	class CDICEntry {
		int length;
		int isFinal;
		byte[] buffer;

		public CDICEntry(int length, int isFinal, byte[] dst, String encoding) {
			this.length = length;
			this.isFinal = isFinal;

			this.buffer = dst;
		}

		public byte[] getBuffer() {
			return buffer;
		}

		public void setBuffer(byte[] buffer) {
			this.buffer = buffer;
		}

		public int getIsFinal() {
			return isFinal;
		}

		public void setIsFinal(int isFinal) {
			this.isFinal = isFinal;
		}

	}

	/**
	 * Left-aligned 32-bit bounds of the codes for one code length, built in addHuffSection.
	 */
	class BaseTableEntry {

		private long mincode;
		private long maxcode;

		public BaseTableEntry(long mincode, long maxcode) {
			this.mincode = mincode;
			this.maxcode = maxcode;
		}

		public long getMaxcode() {
			return maxcode;
		}

		public long getMincode() {
			return mincode;
		}

	}
}

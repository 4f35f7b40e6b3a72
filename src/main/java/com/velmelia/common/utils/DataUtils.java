/*
 * Helpers that decode big-endian bytes into int and long values, derive a short lowercase key from
 * the first letters of a word, and copy a prefix or slice of a byte array. Every method is static
 * and stands alone.
 */
package com.velmelia.common.utils;

public abstract class DataUtils {

	public static int byteArrayToInt(byte[] b) {
		// Byte 0 is the most significant. Masking with 0xFF stops sign extension, so {0, 0, 1,
		// 0xFF} gives 256 + 255 = 511 rather than a negative value.
		return b[3] & 0xFF | (b[2] & 0xFF) << 8 | (b[1] & 0xFF) << 16
				| (b[0] & 0xFF) << 24;

	}

	public static long byteArrayToLong(final byte[] bytes) {
		// Each byte is widened to long before shifting, so the shifts of 32 and more really move
		// bits rather than being taken modulo 32 as an int shift would be.
		return ((((long) bytes[0] & 0xff) << 56) |
				(((long) bytes[1] & 0xff) << 48) |
				(((long) bytes[2] & 0xff) << 40) |
				(((long) bytes[3] & 0xff) << 32) |
				(((long) bytes[4] & 0xff) << 24) |
				(((long) bytes[5] & 0xff) << 16) |
				(((long) bytes[6] & 0xff) << 8) |
				(((long) bytes[7] & 0xff) << 0));
	}

	/**
	 * To index file name.
	 */
	public static String toEntryName(String word) {
		// The word must be non-empty. The second character is kept only if it is a to z after
		// lowercasing, so "Ab" gives "ab", "a1" gives "a" and "X" gives "x".
		char first = Character.toLowerCase(word.charAt(0));
		char second = word.length() == 1 ? 0 : Character.toLowerCase(word
				.charAt(1));
		second = (second != 0 && (second >= 'a' && second <= 'z')) ? second
				: 0;

		return Character.toString(first)
				+ (second != 0 ? Character.toString(second) : "");
	}

	public static byte[] copyOfRange(byte[] sourceBytes, int length) {
		return copyOfRange(sourceBytes, 0, length);
	}

	public static byte[] copyOfRange(byte[] sourceBytes, int from, int to) {
		// The result always has to - from bytes. If the source ends early, only the available
		// bytes are copied and the rest stay zero: a 5-byte source with from 2 and to 6 copies 3
		// bytes into a 4-byte array.
		byte[] bytes = new byte[to - from];

		System.arraycopy(
				sourceBytes,
				from,
				bytes,
				0,
				bytes.length + from > sourceBytes.length ? sourceBytes.length
						- from : bytes.length);

		return bytes;
	}

}

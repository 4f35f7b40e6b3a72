/*
 * Static helpers with no state. The read methods wrap the stream in a new DataInputStream per
 * call, which does not buffer, so they consume exactly the bytes they decode and can be mixed with
 * direct reads.
 */
package com.branerex.mobi;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Big-endian reads from the PalmDB/MOBI headers, and PalmDOC decompression of text records.
 */
public abstract class MobiUtils {

	/**
	 * Reads exactly n bytes; the end of the stream before that throws EOFException.
	 */
	public static byte[] readBytes(InputStream is, int n) throws IOException {
		byte[] bytes = new byte[n];
		new DataInputStream(is).readFully(bytes);
		return bytes;
	}

	/**
	 * Unsigned 16-bit value, so 0x4448 and record counts above 32767 read as they are.
	 */
	public static int readShort(InputStream is) throws IOException {
		return new DataInputStream(is).readUnsignedShort();
	}

	/**
	 * Signed, so a value with the top bit set comes back negative.
	 */
	public static int readInt(InputStream is) throws IOException {
		return new DataInputStream(is).readInt();
	}

	/**
	 * PalmDOC LZ77: 0x01-0x08 copy that many following bytes, 0x00 and 0x09-0x7f are literals,
	 * 0xc0-0xff are a space plus (byte ^ 0x80), and 0x80-0xbf start a two-byte pair holding an
	 * 11-bit distance and a 3-bit length (+3) copied from the output already written. Stops at
	 * dst.length and returns the number of bytes written.
	 */
	public static int decompress(byte[] src, byte[] dst) {
		int i = 0;
		int j = 0;
		while (i < src.length && j < dst.length) {
			int c = src[i++] & 0xff;
			if (c >= 0x01 && c <= 0x08) {
				for (int k = 0; k < c && i < src.length && j < dst.length; k++) {
					dst[j++] = src[i++];
				}
			} else if (c < 0x80) {
				dst[j++] = (byte) c;
			} else if (c >= 0xc0) {
				dst[j++] = ' ';
				if (j < dst.length) {
					dst[j++] = (byte) (c ^ 0x80);
				}
			} else if (i < src.length) {
				// Example: 0x80 then 0x1A gives 0x801A, distance 3 and length 5. After "abc" this
				// appends "abcab"; copying byte by byte lets the source overlap the output.
				c = (c << 8) | (src[i++] & 0xff);
				int distance = (c >> 3) & 0x07ff;
				int length = (c & 0x07) + 3;
				for (int k = 0; k < length && j < dst.length; k++) {
					dst[j] = dst[j - distance];
					j++;
				}
			}
		}
		return j;
	}
}

/*
 * Decodes a fixed-length run of buffer bytes as a string in the platform default charset; fewer
 * than len remaining bytes throws BufferUnderflowException.
 */
package com.branerex.mobi.huffman;

import java.nio.ByteBuffer;

public abstract class ByteBufferUtils {

	/**
	 * Reads len bytes from the buffer's position as text and moves the position past them.
	 */
	public static String getStringStatic(ByteBuffer bb, int len) {
		byte[] bytes = new byte[len];
		bb.get(bytes);
		return new String(bytes);
	}
}

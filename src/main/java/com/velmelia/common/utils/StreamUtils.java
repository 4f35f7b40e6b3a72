/*
 * Moves every byte of an input stream either into an output stream or into a new byte array,
 * reading through an 8192-byte buffer. Neither method closes the streams it is given.
 */
package com.velmelia.common.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamUtils {
	// Size of the buffer to read/write data
	private static final int BUFFER_SIZE = 8192;

	/**
	 * Copies all the data from the given InputStream to the given OutputStream.
	 * It is the responsibility of the caller to close the streams.
	 */
	public static void copy(InputStream input, OutputStream output)
			throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];

		int len;
		// Each pass writes only the len bytes just read, because the tail of the buffer may still
		// hold data from an earlier, longer read.
		while ((len = input.read(buffer)) > 0) {
			output.write(buffer, 0, len);
		}
	}
	
	public static byte[] toByteArray(InputStream input) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];

		int len;
		ByteArrayOutputStream baos=new ByteArrayOutputStream();
		while ((len = input.read(buffer)) > 0) {
			baos.write(buffer, 0, len);
		}
		// The whole stream is held in memory before the array is returned, so the result is only
		// as large as the heap allows.
		return baos.toByteArray();
	}
}

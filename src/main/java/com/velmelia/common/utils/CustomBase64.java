/*
 * Converts bytes and Java-serialized objects to standard Base64 text and back, using
 * java.util.Base64 and object streams. encodeObject and decodeToObject are inverses: an object
 * written by one can be read by the other when its class is present.
 */
package com.velmelia.common.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Base64;

/**
 * Base64 of raw bytes and of serialized objects.
 */
public final class CustomBase64 {

	private CustomBase64() {
	}

	public static String encodeBytes(byte[] source) {
		return Base64.getEncoder().encodeToString(source);
	}

	public static String encodeObject(Serializable object) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(baos);
		try {
			oos.writeObject(object);
		} finally {
			// Closing flushes the object stream's buffered bytes into baos. toByteArray must come
			// after it, or the output could be cut short.
			oos.close();
		}
		return encodeBytes(baos.toByteArray());
	}

	/**
	 * Input that is not Base64 of a serialized object raises IOException.
	 */
	public static Object decodeToObject(String encoded) throws IOException, ClassNotFoundException {
		byte[] bytes;
		try {
			// The basic decoder is used, so line breaks or URL-safe characters count as invalid
			// input.
			bytes = Base64.getDecoder().decode(encoded);
		} catch (IllegalArgumentException e) {
			throw new IOException("Not Base64: " + e.getMessage(), e);
		}
		// The ObjectInputStream constructor already reads the stream header. Bytes that are not a
		// serialized stream, or an empty string, fail here with an IOException.
		ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes));
		try {
			return ois.readObject();
		} finally {
			ois.close();
		}
	}
}

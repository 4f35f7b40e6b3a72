/*
 * Keeps one read-only RandomAccessFile open from construction until close and serves byte ranges
 * from it, wrapping checked exceptions in RuntimeException. Each read seeks and then reads on that
 * single file pointer, so reads must not overlap.
 */
package com.velmelia.common.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;

public class RandomAccessFileHelper {

	private RandomAccessFile randomAccessFile;

	/**
	 * Length captured when the file is opened, so later changes to the file's size are not
	 * reflected.
	 */
	private long length;

	public RandomAccessFileHelper(String path) {
		this(new File(path));
	}

	public RandomAccessFileHelper(File file) {
		try {
			this.randomAccessFile = new RandomAccessFile(file, "r");
			this.length = randomAccessFile.length();
		} catch (FileNotFoundException e) {
			throw new RuntimeException(
					"Can not open the file selected, it might has been deleted.", e);
		} catch (IOException e) {
			throw new RuntimeException("Can not read the file length.", e);
		}
	}
	
	/**
	 * 
	 * @param from
	 * @param to
	 *            not included
	 * @return the bytes read
	 */
	public byte[] read(long from, long to) {
		// to is exclusive, so read(100, 164) returns 64 bytes; a to below from throws
		// NegativeArraySizeException before the try.
		int length = (int) (to - from);
		byte[] result = new byte[length];
		try {
			randomAccessFile.seek(from);
			randomAccessFile.read(result);
		} catch (Exception e) {
			throw new RuntimeException("from:" + from + ", to:" + to, e);
		}
		return result;
	}

	public String readAsString(long from, long to, String charset)
			throws UnsupportedEncodingException {
		return new String(read(from, to), charset);
	}

	public void close() {
		try {
			this.randomAccessFile.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	public long length() {
		return length;
	}

}

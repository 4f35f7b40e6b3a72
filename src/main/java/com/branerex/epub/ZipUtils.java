/*
 * Static helpers for reading entries of a ZIP archive given by its path. Each call opens the
 * archive and closes it before returning, so no open archive is shared between calls.
 */
package com.branerex.epub;

import com.velmelia.android.Trace;
import com.velmelia.common.utils.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public abstract class ZipUtils {
	private static final String TAG = ZipUtils.class.getName();

	/**
	 * Visits entries in archive order until the callback returns false. The archive is closed
	 * afterwards, so callbacks must read entry data before returning.
	 */
	public static void readZipEntry(String filePath, ZipEntryCallback callback) throws IOException {
		try (ZipFile zip = new ZipFile(filePath)) {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry zipEntry = entries.nextElement();
				Trace.d(TAG, "found " + zipEntry.getName());
				if (!callback.access(zipEntry, zip))
					break;
			}
		}
	}

	public static byte[] readZipEntry(String filePath, String fileName) throws IOException {
		// Closing the archive also closes the entry stream.
		try (ZipFile zip = new ZipFile(filePath)) {
			// A fresh entry carrying only the name, which getInputStream uses to look up the
			// matching stored entry.
			ZipEntry entry = new ZipEntry(fileName);
			InputStream in = zip.getInputStream(entry);
			byte[] buf;
			// A name not found in the archive gives a null stream and so an empty array, the same
			// result as an empty entry.
			if (in == null)
				buf = new byte[0];
			else {
				buf = StreamUtils.toByteArray(in);
			}
			return buf;
		}
	}

	/**
	 * Returning true continues the scan and false stops it. An IOException ends the scan and
	 * propagates out of readZipEntry.
	 */
	public static interface ZipEntryCallback {
		public boolean access(ZipEntry entry, ZipFile zip) throws IOException;
	}
}

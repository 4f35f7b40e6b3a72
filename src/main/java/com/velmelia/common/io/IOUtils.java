/*
 * Reads a byte range of a file and deletes files or directory trees, with no shared state.
 */
package com.velmelia.common.io;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;

public abstract class IOUtils {
	
	public static String readFileAsString(String filePath, String mode,
			long from, long to, String charset) throws IOException {
		return readFileAsString(new File(filePath), mode, from, to, charset);
	}

	public static String readFileAsString(File file, String mode, long from,
			long to, String charset) throws IOException {
		// to is exclusive and to - from must fit in an int; the buffer always has that length, and
		// any part the read leaves unfilled stays zero and is decoded too.
		int length = (int) (to - from);
		byte[] result = new byte[length];
		RandomAccessFile aFile = null;
		try {
			aFile = new RandomAccessFile(file, mode);
			aFile.seek(from);
			aFile.read(result);
			aFile.close();
		} catch (Exception e) {
			if (aFile != null) {
				aFile.close();
			}
			throw new IOException(
					"Can not open the file selected, it might has been deleted.");
		}
		return new String(result, charset);
	}

	public static boolean deleteDiretory(File directory) {
		// Depth-first: children are deleted before their parent, and the first failure returns
		// false and leaves the remaining entries; a plain file is simply deleted.
		if (directory.isDirectory()) {
			String[] children = directory.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDiretory(new File(directory,
						children[i]));
				if (!success) {
					return false;
				}
			}
		}
		// The directory is now empty so delete it
		return directory.delete();
	}
	
	/**
	 * A path that is not a directory returns true without deleting anything; otherwise only the
	 * children the filter accepts are removed, each recursively, and the directory itself is kept.
	 */
	public static boolean deleteFiles(File directory, FilenameFilter filenameFilter) {
		if (directory.isDirectory()) {
			String[] children = directory.list(filenameFilter);
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDiretory(new File(directory,
						children[i]));
				if (!success) {
					return false;
				}
			}
		}
		return true;
	}

}

/*
 * Holds a book's metadata parsed from info.prop: the TOC entries, the sizes of the split parts and
 * their sum, and the title, author and publisher. populateProperties reads the TOC format that
 * BookFile.storeTocProperty writes. Each size entry corresponds to one split file.
 */
package com.branerex.book;

import com.velmelia.android.Trace;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Properties;

public class BookInfo implements Serializable {

	private static final long serialVersionUID = -8530642667345511499L;
	private static final String TAG = BookInfo.class.getName();
	/**
	 * total split file size of a book
	 */
	private int totalSplitFileSize;
	
	private String[] fileSizeArray;
	
	private ArrayList<SelectableTOCItem> tocItemList = new ArrayList<SelectableTOCItem>();
	
	private String title;
	
	private String author;
	
	private String publisher;
	
	/**
	 * split delimiter between every Catalog
	 */
	public static String DELIMITER_FULL = "[+]";

	/**
	 * split delimiter between Catalog Name and file number
	 */

	public static String DELIMITER_SEMI = "[-]";

	/**
	 * The regex forms of the two delimiters. "[", "]", "+" and "-" are regex metacharacters, so
	 * split and replaceAll need these escaped versions.
	 */
	public static String DELIMITER_FULL_PATTERN = "\\[\\+\\]";

	public static String DELIMITER_SEMI_PATTERN = "\\[\\-\\]";
	
	/**
	 * Needs both "TOC" and "FileSize" keys, and a non-numeric number throws NumberFormatException.
	 * The parsed entries and sizes are added to the existing list and total without resetting
	 * them, so a second call on one instance counts everything twice.
	 */
	public void populateProperties(Properties properties) {
		String tocText = properties.getProperty("TOC");
		// "Intro[-]0[+]One[-]2[+]" splits into "Intro[-]0" and "One[-]2", because String.split
		// drops the trailing empty piece.
		String[] tocArray = tocText.split(DELIMITER_FULL_PATTERN);
		String[] chapterLocationArray = null;
		for (String toc : tocArray) {
			chapterLocationArray = toc.split(DELIMITER_SEMI_PATTERN);
			// Pieces without exactly one separator are skipped. "[-]3" still yields two parts,
			// with an empty chapter name.
			if (chapterLocationArray.length == 2) {
				SelectableTOCItem tocItem = new SelectableTOCItem();
				tocItem.setChapterName(chapterLocationArray[0]);
				tocItem.setSplitFileNumber(Integer
						.valueOf(chapterLocationArray[1]));
				tocItemList.add(tocItem);
			}
		}
		String fileSize = properties.getProperty("FileSize");
		// "100[+]250" gives sizes 100 and 250, so the total becomes 350 and getSplitFileCount
		// returns 2.
		this.fileSizeArray= fileSize.split(DELIMITER_FULL_PATTERN);
		for(String fs: fileSizeArray) {
			totalSplitFileSize +=Integer.valueOf(fs);
		}
		Trace.i(TAG, "getSplitFileCount: " + getSplitFileCount()
				+ ", totalSplitFileSize: " + getTotalSplitFileSize());
		
		title = properties.getProperty("Title");
		author = properties.getProperty("Author");
		publisher = properties.getProperty("Publisher");
	}

	public int getTotalSplitFileSize() {
		return totalSplitFileSize;
	}

	public String[] getFileSizeArray() {
		return fileSizeArray;
	}

	public void setFileSizeArray(String[] fileSizeArray) {
		this.fileSizeArray = fileSizeArray;
		// The total is taken again from these sizes alone.
		totalSplitFileSize = 0;
		for(String fs: fileSizeArray) {
			totalSplitFileSize +=Integer.valueOf(fs);
		}
		Trace.d(TAG, "totalSplitFileSize: "+totalSplitFileSize);
	}

	public ArrayList<SelectableTOCItem> getTocItemList() {
		return tocItemList;
	}

	public void setTocItemList(ArrayList<SelectableTOCItem> tocItemList) {
		this.tocItemList = tocItemList;
	}

	public int getSplitFileCount() {
		return getFileSizeArray().length;
	}


	public String getTitle() {
		return title;
	}

	public String getAuthor() {
		return author;
	}

	public String getPublisher() {
		return publisher;
	}

}

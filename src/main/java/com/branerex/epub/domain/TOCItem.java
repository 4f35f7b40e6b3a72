/*
 * Serializable table-of-contents entry that pairs a chapter name with the split file number where
 * that chapter is found.
 */
package com.branerex.epub.domain;

import java.io.Serializable;

public class TOCItem implements Serializable {
	/**
	 * Keep this constant so that instances serialized earlier can still be deserialized.
	 */
	private static final long serialVersionUID = 6785744860017276557L;

	private String chapterName;

	private int splitFileNumber;

	public String getChapterName() {
		return chapterName;
	}

	public void setChapterName(String chapterName) {
		this.chapterName = chapterName;
	}

	public int getSplitFileNumber() {
		return splitFileNumber;
	}

	public void setSplitFileNumber(int splitFileNumber) {
		this.splitFileNumber = splitFileNumber;
	}
}

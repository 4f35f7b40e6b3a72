/*
 * A plain holder for values parsed from a .ifo file. Only version, word count and bookname can be
 * read back; the other fields are set but have no getters. DictionaryFilesListActivity takes the
 * bookname from it when importing.
 */
package com.velmelia.dict;

/**
 * The key=value lines of a StarDict .ifo file, filled by StarDictionary.getDictionaryInfo.
 */
public class StarDictionaryInfo {
	private String version;
	private int wordCount;
	private int idxfilesize;
	private String bookname;
	private String description;
	private String date;

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public int getWordCount() {
		return wordCount;
	}

	public void setWordCount(int wordCount) {
		this.wordCount = wordCount;
	}

	public void setIdxfilesize(int idxfilesize) {
		this.idxfilesize = idxfilesize;
	}

	public String getBookname() {
		return bookname;
	}

	public void setBookname(String bookname) {
		this.bookname = bookname;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setDate(String date) {
		this.date = date;
	}
}

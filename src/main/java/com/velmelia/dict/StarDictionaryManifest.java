/*
 * Holds the file paths and descriptive fields of one dictionary as a serializable bean, and
 * derives sibling paths from the index path. Both derived-path methods keep everything except the
 * last four characters of the index path, so they assume that path ends with the index extension.
 */
package com.velmelia.dict;

import java.io.Serializable;

public class StarDictionaryManifest implements Serializable{
	/**
	 * Changing this value makes instances serialized with the old value fail to deserialize.
	 */
	private static final long serialVersionUID = 3093636153484656810L;
	private long id;
	
	private String infoFilePath;
	private String idxFilePath;
	private String dictFilePath;
	private String dzFilePath;
	private String zIndexFilePath;
	private String synFilePath;
	
	private String description;
	private String bookname;

	public static final String INDEX_FILE_EXTENTION = ".idx";
	public static final String DICT_FILE_EXTENTION = ".dict";
	public static final String DICT_DZ_FILE_EXTENTION = ".dict.dz";
	public static final String Z_INDEX_FILE_EXTENTION = ".zidx";
	public static final String INFO_FILE_EXTENTION = ".ifo";
	public static final String SYN_FILE_EXTENTION = ".syn";
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getInfoFilePath() {
		return infoFilePath;
	}
	public void setInfoFilePath(String infoFilePath) {
		this.infoFilePath = infoFilePath;
	}
	public String getIdxFilePath() {
		return idxFilePath;
	}
	public void setIdxFilePath(String idxFilePath) {
		this.idxFilePath = idxFilePath;
	}
	public String getDictFilePath() {
		return dictFilePath;
	}
	public void setDictFilePath(String dictFilePath) {
		this.dictFilePath = dictFilePath;
	}
	public String getDzFilePath() {
		return dzFilePath;
	}
	public void setDzFilePath(String dzFilePath) {
		this.dzFilePath = dzFilePath;
	}
	public String getzIndexFilePath() {
		return zIndexFilePath;
	}
	public void setzIndexFilePath(String zIndexFilePath) {
		this.zIndexFilePath = zIndexFilePath;
	}
	public String getSynFilePath() {
		return synFilePath;
	}
	public void setSynFilePath(String synFilePath) {
		this.synFilePath = synFilePath;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getBookname() {
		return bookname;
	}
	public void setBookname(String bookname) {
		this.bookname = bookname;
	}
	/**
	 * Fails with a NullPointerException if no index path was set, and with an
	 * IllegalStateException if it is empty.
	 */
	public String getDefaultZIndexFilePath() {
		int idxFilePathLength = getIdxFilePath().length();
		if(idxFilePathLength==0){
			throw new IllegalStateException("*.idx file is empty");
		}
		// The suffix is removed by length without checking it, so "/sd/en.idx" (10 chars) keeps
		// "/sd/en" and yields "/sd/en.zidx".
		return getIdxFilePath().substring(0, idxFilePathLength-INDEX_FILE_EXTENTION.length())+Z_INDEX_FILE_EXTENTION;
	}
	/**
	 * without file extension
	 */
	public String getFilePathIdentity() {
		// Unlike getDefaultZIndexFilePath, no extension is appended, so the result can serve as a
		// common base for the other file paths.
		String idxFilePath = this.getIdxFilePath();
		if(idxFilePath.length()==0){
			throw new IllegalStateException("idxFilePath is not set");
		}
		// A non-empty path shorter than four characters makes substring throw
		// StringIndexOutOfBoundsException.
		return idxFilePath.substring(0, idxFilePath.length()-INDEX_FILE_EXTENTION.length());
	}
}

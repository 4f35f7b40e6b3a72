/*
 * Plain serializable holder for one book's reading position: the file it belongs to, the page
 * start index, the split file number and page data. Name, extension and the cached-file test are
 * all derived from fileName. HighlightManager reads index, fileNumber, charset and isCachedFile to
 * place highlights on the shown page.
 */
package com.branerex.bookmark;

import com.branerex.book.BookFile;
import com.velmelia.common.io.FileUtils;

import java.io.Serializable;
import java.util.Date;

/**
 * The reading position of one book. It travels as the intent extra "bookMarkDetails" and is
 * stored serialized in the "BookMarks" stack.
 */
public class BookMarkDetails implements Serializable {
	/**
	 * Keep this value fixed, or stored bookmarks will no longer deserialize.
	 */
	private static final long serialVersionUID = 1738624501927347213L;

	private String filePath;

	private String fileName;

	private String charset;

	private long fileSize;

	/**
	 * Start of the shown page. HighlightManager subtracts it from each highlight's position, so it
	 * must use the same unit as the highlights: characters for cached books, bytes in charset for
	 * TXT.
	 */
	private long index;

	/**
	 * Split file of a cached book that index points into; highlights made in other split files are
	 * skipped.
	 */
	private int fileNumber;

	private int pageNumber;

	/**
	 * -1 means no saved page: the loaders work the page out from the index.
	 */
	private int pageCount = -1;

	/**
	 * 0 to 100.
	 */
	private float percentage;

	private Date lastReadingDate;

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public long getIndex() {
		return index;
	}

	public void setIndex(long index) {
		this.index = index;
	}

	/**
	 * Used after a jump: the saved page no longer matches the index, so it is marked absent.
	 */
	public void setIndex(long index, boolean resetPage) {
		this.index = index;
		// With resetPage false only the index changes and pageCount keeps its value.
		if (resetPage) {
			this.pageCount = -1;
		}
	}

	public int getFileNumber() {
		return fileNumber;
	}

	public void setFileNumber(int fileNumber) {
		this.fileNumber = fileNumber;
	}

	public int getPageNumber() {
		return pageNumber;
	}

	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}

	public int getPageCount() {
		return pageCount;
	}

	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}

	public float getPercentage() {
		return percentage;
	}

	public void setPercentage(float percentage) {
		this.percentage = percentage;
	}

	public Date getLastReadingDate() {
		return lastReadingDate;
	}

	public void setLastReadingDate(Date lastReadingDate) {
		this.lastReadingDate = lastReadingDate;
	}

	/**
	 * The file name without its extension.
	 */
	public String getName() {
		return FileUtils.getName(fileName);
	}

	public String getFileExtension() {
		return FileUtils.getFileExtenstion(fileName);
	}

	/**
	 * Decided from fileName's extension alone; HighlightManager uses it to choose between
	 * character and byte offsets.
	 */
	public boolean isCachedFile() {
		return BookFile.isCachedFile(getFileExtension());
	}
}

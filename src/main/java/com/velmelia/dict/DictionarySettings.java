/*
 * A plain bean for one dictionary's settings: ID, type, search order position, enabled flag,
 * description and creation date. DictionaryManager uses the ID to look up the manifest and the
 * description in its log message.
 */
package com.velmelia.dict;

import java.util.Date;

/**
 * One row of the DICTIONARY_SETTINGS table.
 */
public class DictionarySettings {

	/**
	 * Stored by name. The upper-cased name is the table holding that type's files (STARDICT).
	 */
	public enum DictionaryType {
		/**
		 * Renaming this constant changes both the stored name and the table name derived from it.
		 */
		StarDict
	}

	private long id;
	private DictionaryType type;
	/**
	 * Determines where the dictionary appears in the ORDER_NUMBER order that DictionaryManager
	 * searches in.
	 */
	private int orderNumber;
	private boolean enabled;
	/**
	 * The bookname of the dictionary.
	 */
	private String description;
	/**
	 * createDate has a setter but no getter.
	 */
	private Date createDate;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public DictionaryType getType() {
		return type;
	}

	public void setType(DictionaryType type) {
		this.type = type;
	}

	public int getOrderNumber() {
		return orderNumber;
	}

	public void setOrderNumber(int orderNumber) {
		this.orderNumber = orderNumber;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}
}

/*
 * Holds the spine's item references in reading order, plus the toc attribute. The reference list
 * starts empty.
 */
package com.branerex.epub.domain;

import java.util.ArrayList;
import java.util.List;

public class OPFSpine {
	private List<OPFSpineItemRef> itemRefList = new ArrayList<OPFSpineItemRef>();

	/**
	 * Null until set, because nothing here gives it a default.
	 */
	private String toc;

	public List<OPFSpineItemRef> getItemRefList() {
		return itemRefList;
	}

	public void setItemRefList(List<OPFSpineItemRef> itemRefList) {
		this.itemRefList = itemRefList;
	}

	public String getToc() {
		return toc;
	}

	public void setToc(String toc) {
		this.toc = toc;
	}

}

/*
 * Extends TOCItem with one selected flag, false until setSelected is called, so a list can mark
 * the chapter being read.
 */
package com.branerex.book;

import com.branerex.epub.domain.TOCItem;

/**
 * A TOC entry that remembers whether it is the chapter being read.
 */
public class SelectableTOCItem extends TOCItem {
	private static final long serialVersionUID = -2935106481357264619L;

	private boolean selected;

	public SelectableTOCItem() {
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}

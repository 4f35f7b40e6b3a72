/*
 * Holds manifest items in order. It starts with an empty list, and the setter stores the given
 * list itself.
 */
package com.branerex.epub.domain;

import java.util.ArrayList;
import java.util.List;

public class OPFManifest {
	private List<OPFManifestItem> itemList = new ArrayList<OPFManifestItem>();

	public List<OPFManifestItem> getItemList() {
		return itemList;
	}

	public void setItemList(List<OPFManifestItem> itemList) {
		this.itemList = itemList;
	}
}

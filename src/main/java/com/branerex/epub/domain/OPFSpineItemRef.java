/*
 * One spine entry, holding the idref that names a manifest item.
 */
package com.branerex.epub.domain;

public class OPFSpineItemRef {

	private String idref;

	public String getIdref() {
		return idref;
	}

	public void setIdref(String idref) {
		this.idref = idref;
	}
}

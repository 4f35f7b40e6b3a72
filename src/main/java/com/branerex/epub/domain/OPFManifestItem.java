/*
 * Holds one parsed manifest entry; fields start null and are filled by setters, and only id and
 * href can be read back.
 */
package com.branerex.epub.domain;

/**
 * One manifest item of the OPF: its id, href (relative to the OPF) and media type.
 */
public class OPFManifestItem {
	private String id;
	private String href;
	private String mediatype;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getHref() {
		return href;
	}

	public void setHref(String href) {
		this.href = href;
	}

	public void setMediatype(String mediatype) {
		this.mediatype = mediatype;
	}
}

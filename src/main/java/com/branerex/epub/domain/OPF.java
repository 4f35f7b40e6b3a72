/*
 * Groups the metadata, manifest and spine of a package document. Each part is null until its
 * setter is called.
 */
package com.branerex.epub.domain;

public final class OPF {
	private OPFMetaData metaData;
	private OPFManifest manifest;
	private OPFSpine spine;

	public OPFMetaData getMetaData() {
		return metaData;
	}

	public void setMetaData(OPFMetaData metaData) {
		this.metaData = metaData;
	}

	public OPFManifest getManifest() {
		return manifest;
	}

	public void setManifest(OPFManifest manifest) {
		this.manifest = manifest;
	}

	public OPFSpine getSpine() {
		return spine;
	}

	public void setSpine(OPFSpine spine) {
		this.spine = spine;
	}
}

/*
 * Holds parsed OPF metadata as plain strings for display, with the cover image href alongside.
 * Every field stays null until its setter runs, so a reader must expect null for anything not set.
 * The date can be set but has no getter.
 */
package com.branerex.epub.domain;

/**
 * The OPF metadata the reader shows, and the href of the cover image ("" when there is none).
 */
public class OPFMetaData {
	private String title;
	private String creator;
	private String publisher;
	private String date;
	private String coverHref;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public String getPublisher() {
		return publisher;
	}

	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getCoverHref() {
		return coverHref;
	}

	public void setCoverHref(String coverHref) {
		this.coverHref = coverHref;
	}
}

/*
 * Serializable holder for one text selection: the selected characters, their start and end
 * positions, whether the text is English, and an optional manual bookmark, all set and read
 * through plain accessors with no range checks. The nested Options enum ties each selection mode
 * to a string resource id.
 */
package com.branerex.selection;

import android.support.v7.appcompat.R;

import com.branerex.bookmark.ManualBookmark;

import java.io.Serializable;

public class SelectionRegion implements Serializable {

	/**
	 * A fixed serial version keeps serialized instances readable after compatible changes to the
	 * class.
	 */
	private static final long serialVersionUID = -7736630800022831613L;

	public enum Options {
        All(R.string.all),
        Han(R.string.han),
		English_Only(R.string.english_only),
		None(R.string.none);
		
		private int stringId;
		
		private Options(int stringId)
		{
			this.stringId = stringId;
		}
		
		public int getStringId()
		{
			return this.stringId;
		}
	}

	/**
	 * Starts empty rather than null, so getSelectedText returns a non-null value until a caller
	 * sets null.
	 */
	private CharSequence selectedText = "";

	private int start;

	private int end;

	private boolean isEnglish;

	private ManualBookmark manualBookmark;

	public boolean isEnglish() {
		return isEnglish;
	}

	public void setEnglish(boolean isEnglish) {
		this.isEnglish = isEnglish;
	}

	public CharSequence getSelectedText() {
		return selectedText;
	}

	public void setSelectedText(CharSequence selectedText) {
		this.selectedText = selectedText;
	}

	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public int getEnd() {
		return end;
	}

	public void setEnd(int end) {
		this.end = end;
	}

	public ManualBookmark getManualBookmark() {
		return manualBookmark;
	}

	public void setManualBookmark(ManualBookmark manualBookmark) {
		this.manualBookmark = manualBookmark;
	}

}

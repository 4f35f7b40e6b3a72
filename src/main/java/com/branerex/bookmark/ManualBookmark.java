/*
 * A bookmark row with the inherited position fields plus id, description, selection offsets,
 * colour and style. HighlightManager draws it only when the style is not None and selectEnd
 * exceeds selectStart.
 */
package com.branerex.bookmark;

import android.graphics.Color;

/**
 * A bookmark row of bookmark.db. SELECT_START and SELECT_END are offsets from the page start;
 * both 0 is a plain bookmark, otherwise it is a highlight.
 */
public class ManualBookmark extends BookMarkDetails {
	private static final long serialVersionUID = 4620831596274103958L;

	/**
	 * Declaration order fixes ordinal(), so inserting a constant shifts the later ones.
	 */
	public enum HighlightStyle {
		None(Color.RED), BgColour1(Color.YELLOW), BgColour2(Color.GREEN), BgColour3(Color.CYAN), Underline(Color.BLUE), Skthrough(Color.RED);

		private final int colour;

		private HighlightStyle(int colour) {
			this.colour = colour;
		}

		/**
		 * The default colour of this style.
		 */
		public int getColour() {
			return colour;
		}
	}

	private long id;

	private String description;

	private int selectStart;

	private int selectEnd;

	/**
	 * Colour actually drawn by the spans; it is set separately from the style's default colour.
	 */
	private int highlightColour;

	/**
	 * Defaults to None, so a new row draws nothing until a style is set.
	 */
	private HighlightStyle highlightStyle = HighlightStyle.None;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getSelectStart() {
		return selectStart;
	}

	public void setSelectStart(int selectStart) {
		this.selectStart = selectStart;
	}

	public int getSelectEnd() {
		return selectEnd;
	}

	public void setSelectEnd(int selectEnd) {
		this.selectEnd = selectEnd;
	}

	public int getHighlightColour() {
		return highlightColour;
	}

	public void setHighlightColour(int highlightColour) {
		this.highlightColour = highlightColour;
	}

	public HighlightStyle getHighlightStyle() {
		return highlightStyle;
	}

	public void setHighlightStyle(HighlightStyle highlightStyle) {
		this.highlightStyle = highlightStyle;
	}
}

/*
 * Shows book text in an EditText that holds only whole lines, and turns taps into link, image or
 * word selections. onTouchEvent copies each ACTION_DOWN and records whether the finger passed the
 * touch slop. The click and long-click listeners set up in init read that state. A tap goes first
 * through handleSpans and, if no span is hit, through getSelectionRegion at the offset from
 * getOffset. onLayout fixes maxLineCount from the view height, and measureBufferSize multiplies it
 * by the byte size of one line to size a page of text. getXByOffset, getYByOffset and getOffset
 * convert between text offsets and view coordinates.
 */
package com.branerex.view;

import android.content.Context;
import android.text.Layout;
import android.text.Spannable;
import android.text.StaticLayout;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;

import com.velmelia.android.Trace;
import com.velmelia.common.utils.StringUtils;
import com.branerex.listener.OnLayoutChangedListener;
import com.branerex.listener.OnLongPressedListener;
import com.branerex.listener.OnSelectionChangedListener;
import com.branerex.listener.OnTouchMovedListener;
import com.branerex.manager.ApplicationManager;
import com.branerex.selection.SelectionRegion;
import com.branerex.selection.SelectionRegion.Options;

import java.io.UnsupportedEncodingException;

public class BookView extends EditText {

	private OnSelectionChangedListener onSelectionChangedListener;
	private OnTouchMovedListener onTouchMovedListener;
	private OnLongPressedListener onLongPressedListener;
	private OnLayoutChangedListener onLayoutChangedListener;

	/**
	 * Whole lines that fit in the content height. It is set in onLayout and read by
	 * measureBufferSize, so it stays 0 until the first layout pass that changes bounds or sees
	 * perferencesChanged.
	 */
	public int maxLineCount;

	/**
	 * Static, so all instances share it; it is overwritten from the constructing view's context on
	 * each init.
	 */
	private static int SCALED_TOUCH_SLOP;
	private static int SCALED_TOUCH_SLOP_SQUARE;

	/**
	 * Set from outside to force onLayout to recompute the line count even when the bounds did not
	 * change; onLayout clears it after notifying the listener.
	 */
	public boolean perferencesChanged;

	/**
	 * A copy of the last ACTION_DOWN. The move and up checks and both click listeners measure from
	 * it, so the copy must outlive the framework's own event object.
	 */
	private MotionEvent currentMotionEvent;
	private boolean touchMoved;

	private void init() {

		SCALED_TOUCH_SLOP = ViewConfiguration.get(this.getContext())
				.getScaledTouchSlop();
		// Squared so onTouchEvent can compare dx*dx + dy*dy without a square root, e.g. slop 8
		// gives 64.
		SCALED_TOUCH_SLOP_SQUARE = SCALED_TOUCH_SLOP * SCALED_TOUCH_SLOP;

		this.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (onLongPressedListener != null && !touchMoved) {
					onLongPressedListener.onLongPressed(currentMotionEvent);
				}
				// Returning true consumes the long press even when no listener is set or the
				// finger moved, so the framework does not also deliver a click for the same
				// gesture.
				return true;
			}
		});

		this.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clicks that followed a move past the slop are ignored. The offset comes from the
				// stored down position rather than the release point.
				if (!touchMoved && currentMotionEvent != null) {
					int offset = getOffset(currentMotionEvent.getX(), currentMotionEvent.getY());
					
					// A hit on a link or image span ends the click there; only plain text falls
					// through to word selection in the mode named by ApplicationManager.
					if (!handleSpans(offset)) {
						if (null != onSelectionChangedListener) {
							String selectedText = getSelectionRegion(offset,
									Options.valueOf(ApplicationManager.getDefinitionSelectionMode()))
									.getSelectedText().toString();
							
							onSelectionChangedListener.onWordSelected(selectedText, currentMotionEvent.getY());	
						}
					}
				}
			}
		});
	}

	public BookView(Context context) {
		super(context);
		this.init();
	}

	public BookView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.init();
	}

	public BookView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.init();
	}

	public void setOnSelectionChangedListener(
			OnSelectionChangedListener onSelectionChangedListener) {
		this.onSelectionChangedListener = onSelectionChangedListener;
	}

	public void setOnTouchMovedListener(
			OnTouchMovedListener onTouchMovedListener) {
		this.onTouchMovedListener = onTouchMovedListener;
	}

	public void setOnLayoutChangedListener(
			OnLayoutChangedListener onLayoutChangedListener) {
		this.onLayoutChangedListener = onLayoutChangedListener;
	}

	public void setOnLongPressedListener(
			OnLongPressedListener onLongPressedListener) {
		this.onLongPressedListener = onLongPressedListener;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {

		Trace.i("BookView", "onLayout - changed: " + changed);
		// Bounds changes and preference changes both recompute the line count; otherwise the
		// earlier maxLineCount is kept.
		if (changed || perferencesChanged) {

			Trace.i("BookView", "Layout changed, [left:" + left + " top:" + top
					+ " right:" + right + " bottom:" + bottom + "]"
					+ " View Height:" + this.getHeight() + " Width"
					+ this.getWidth() + " Line Height:" + this.getLineHeight()
					+ " PreferredLineCount:" + this.getPreferredLineCount()
					+ ", perferencesChanged: " + perferencesChanged);

			this.maxLineCount = this.getPreferredLineCount();
			// Done before the listener runs, so the listener sees the new maxLineCount, which
			// measureBufferSize relies on.
			this.setMaxLines(this.maxLineCount);

			if (onLayoutChangedListener != null) {
				onLayoutChangedListener.onLayoutChanged(this.getWidth(),
						this.getHeight(), perferencesChanged);
			}

			// Cleared only after the listener has seen it, so the listener gets true once per
			// preference change.
			perferencesChanged = false;
		}
		super.onLayout(changed, left, top, right, bottom);
	}

	/**
	 * @return how many lines can be display on current view
	 */
	protected int getPreferredLineCount() {
		// Integer division drops the partial line, e.g. height 800 with padding 20 and 20 and line
		// height 40 gives 760 / 40 = 19 lines.
		return (this.getHeight() - this.getPaddingTop() - this
				.getPaddingBottom()) / this.getLineHeight();
	}

	/**
	 * Returns true when the offset lies in a URLSpan or ImageSpan, even if no listener is set, so
	 * the caller does not also select a word. Links win over images, and only the first span of
	 * each kind is used.
	 */
	private boolean handleSpans(int offset) {

		boolean isSpan = true;

		// handle clickable span first
		URLSpan[] links = getText()
				.getSpans(offset, offset, URLSpan.class);
		if (links.length != 0) {
			String url = links[0].getURL();
			Trace.i("BookView",
					"handleClickableSpan: " + offset + " | " + url);
			// Web links are opened by the span itself. mailto links go to the email callback, and
			// every other scheme or relative target is treated as an internal link.
			if (url.startsWith("http://") || url.startsWith("https://")) {
				links[0].onClick(this);
			} else if (url.startsWith("mailto:")) {
				if (null != onSelectionChangedListener) {
					onSelectionChangedListener.onEmailLinkSelected(url);
				}
			} else {
				if (null != onSelectionChangedListener) {
					onSelectionChangedListener.onInternalLinkSelected(url);
				}
			}
		} else {
			// continue to check image span
			ImageSpan[] imageSpans = getText().getSpans(offset,
					offset, ImageSpan.class);
			if (imageSpans.length != 0) {
				Trace.d("BookView", "ImageSpan [" + offset + "] "
						+ imageSpans[0].getSource());
				if (null != onSelectionChangedListener) {
					onSelectionChangedListener.onImageSelected(imageSpans[0]
							.getSource());
				}
			} else {
				isSpan = false;
			}
		}

		return isSpan;
	}

	public SelectionRegion getSelectionRegion(int offset, Options options) {
		return getSelectionRegion(this.getText(), offset, options);
	}

	/**
	 * Grows a region outward from offset: leftString is taken from the characters before it and
	 * rightString from the characters at and after it. The region's start and end are offset minus
	 * and plus their lengths. The rule for what counts as part of the word depends on options.
	 * Static so TapView can apply the same rules to its own text.
	 */
	public static SelectionRegion getSelectionRegion(CharSequence text, int offset,
			Options options) {
		Trace.d("BookView", "getSelectionRegion: offset: " + offset
				+ ", options: " + options);
		SelectionRegion selectionRegion = new SelectionRegion();
		// For None, null or empty text, or an offset outside [0, length], the region is returned
		// as constructed, with no start, end or text set here.
		if (SelectionRegion.Options.None.equals(options) || text == null
				|| text.length() == 0 || offset < 0 || offset > text.length()) {
		}

		else {
			int start = offset;
			int end = offset;
			String leftString = "";
			String rightString = "";
			int length = text.length();

			switch (options) {
			// Takes at most 50 characters on each side of the offset, so a longer word is cut at
			// that distance.
			case English_Only:
				selectionRegion.setEnglish(true);

				int maximalLength = 50;
				if (start > 0) {
					int leftBound = offset - maximalLength;
					if (leftBound < 0) {
						leftBound = 0;
					}
					Character left = text.charAt(start - 1);
					if (StringUtils.isEnglishLetter(left)) {
						leftString = text.subSequence(leftBound, start)
								.toString();
						// Keeps the letters just before the offset, e.g. text "the quick" at
						// offset 6 gives leftString "the qu", split into "the" and "qu", keeping
						// "qu". The right side below gives "ick", so the region is "quick" from 4
						// to 9.
						String[] leftBits = leftString.split("[^A-Za-z]");
						leftString = leftBits[leftBits.length - 1];
					} else {
						leftString = "";
					}
				}
				if (start != length) {
					int rightBound = offset + maximalLength;
					if (rightBound > length) {
						rightBound = length;
					}
					// The right side counts only if the character at the offset is itself a
					// letter; otherwise the selection is just the left part.
					if (StringUtils.isEnglishLetter(text.charAt(start))) {
						rightString = text.subSequence(start, rightBound)
								.toString();
						rightString = rightString.split("[^A-Za-z]")[0];
					} else {
						rightString = "";
					}
				}
				break;
			// Takes at most one eastern letter before the offset and up to four consecutive ones
			// from it, so at most five characters.
			case Han:
				if (start > 0) {
					Character left = text.charAt(start - 1);
					if (StringUtils.isEasternLetter(left)) {
						leftString += Character.toString(left.charValue());
					}
				}
				if (end < text.length()) {
					// The loop stops at the first character that fails isEasternLetter, or when an
					// index past the end throws and the catch ends it.
					for (int i = 0; i < 4; i++) {
						Character right = null;
						try {
							right = text.charAt(end + i);
						} catch (Exception e) {
							Trace.d("BookView", "character Right reached.");
							break;
						}
						
						if (!StringUtils.isEasternLetter(right)) {
							Trace.d("BookView", "character Right is NOT eastern letter.");
							break;
						}
						
						if (right != null) {
							rightString += Character.toString(right.charValue());
						}
					}
				}
				break;
			// First tries a single eastern letter on each side. The letter-run search below runs
			// only when neither side found one, so a tap next to an eastern letter never grows
			// into a longer run.
			case All:
				if (start > 0) {
					Character left = text.charAt(start - 1);
					if (StringUtils.isEasternLetter(left)) {
						leftString = Character.toString(left.charValue());
					}
				}
				if (end < text.length()) {
					Character right = text.charAt(end);
					if (StringUtils.isEasternLetter(right)) {
						rightString = Character.toString(right.charValue());
					}
				}

				// Fallback: collects the run of characters that pass isLetter and fail
				// isEasternLetter. For example, if indices 3 to 7 form such a run and offset is 5,
				// leftBound walks from 4 down to 2 and rightBound climbs from 0 to 3, selecting
				// [3, 8).
				if (leftString.length() <= 0 && rightString.length() <= 0) {
					char[] textChars = text.toString().toCharArray();

					if (start > 0) {
						int leftBound = start - 1;
						char leftChar = textChars[leftBound];
						Trace.d("BookView", "character: " + leftChar);
						// leftBound can reach -1 at the start of the text, and leftBound + 1 then
						// takes everything from index 0.
						while (leftBound >= 0 && StringUtils.isLetter(textChars[leftBound]) &&
								!StringUtils.isEasternLetter(textChars[leftBound])) {
							leftBound--;
						}
						leftString = text.subSequence(leftBound + 1, start).toString();
					}

					if (end != length) {
						int rightBound = 0;
						char rightChar = textChars[end + rightBound];
						// The run may reach the text's end; past it a blank stops the loop.
						while (rightBound < (length - end) && StringUtils.isLetter(rightChar) &&
								!StringUtils.isEasternLetter(rightChar)) {
							rightBound++;
							rightChar = (end + rightBound < length) ? textChars[end + rightBound] : ' ';
						}
						
						rightString = text.subSequence(end, end + rightBound).toString();
					}
				}
				break;
			case None:
				break;
			default:
				break;
			}

			// Both bounds are derived from the two string lengths, so the region always covers
			// exactly the selected text around the original offset.
			selectionRegion.setStart(start - leftString.length());
			selectionRegion.setEnd(end + rightString.length());
			selectionRegion.setSelectedText(leftString + rightString);
		}

		return selectionRegion;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float touchY = event.getY();
		float touchX = event.getX();

		// The copy is taken because the framework reuses event objects; touchMoved resets for each
		// new gesture.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			this.currentMotionEvent = MotionEvent.obtain(event);
			touchMoved = false;
		}

		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			int dx = (int) (touchX - currentMotionEvent.getX());
			int dy = (int) (touchY - currentMotionEvent.getY());
			// Truncating to int first means a move of 7.9 pixels counts as 7, e.g. with slop 8, dx
			// 5 and dy 6 give 61 < 64, so no move.
			int distanceSquare = dx * dx + dy * dy;
			if (distanceSquare >= SCALED_TOUCH_SLOP_SQUARE) {
				touchMoved = true;
			}
		}

		if (event.getAction() == MotionEvent.ACTION_UP) {
			int dx = (int) (touchX - currentMotionEvent.getX());
			int dy = (int) (touchY - currentMotionEvent.getY());
			int distanceSquare = dx * dx + dy * dy;
			
			if (distanceSquare < SCALED_TOUCH_SLOP_SQUARE) {
				// this is really not a move
			} else {
				// Only a release at least the slop away from the down point reports a drag, with
				// the raw float displacement from it.
				if (onTouchMovedListener != null) {
					Trace.d("touch moved: ", (event.getX() - currentMotionEvent.getX()) + " | " +
									(event.getY() - currentMotionEvent.getY()));
					onTouchMovedListener.onTouchMoved(
							(event.getX() - currentMotionEvent.getX()),
							(event.getY() - currentMotionEvent.getY()));
				}
			}
		}

		// The fields above are updated before delegating, so the click and long-click handling
		// reached through super sees the current gesture's state.
		return super.onTouchEvent(event);
	}

	@Override
	protected void onScrollChanged(int horiz, int vert, int oldHoriz,
			int oldVert) {
		// Pins the content at the origin so the text never scrolls. The nested scroll change this
		// triggers is already at (0, 0) and does not scroll again.
		scrollTo(0, 0);
		super.onScrollChanged(horiz, vert, oldHoriz, oldVert);
	}

	/**
	 * Estimates how many bytes of the given charset fill one screen, based on
	 * the byte size of one full line of blanks times the maximal line count.
	 * 
	 * @param charset
	 * @return
	 */
	public int measureBufferSize(String charset) {

		String sampleText = "                                                                                                                                        ";
		Layout originLayout = this.getLayout();
		StaticLayout layout = new StaticLayout(sampleText, this.getPaint(),
				this.getWidth() - this.getPaddingLeft()
						- this.getPaddingRight(), originLayout.getAlignment(),
				originLayout.getSpacingMultiplier(),
				originLayout.getSpacingAdd(), true);
		// Keeps only the characters that fit on the first line at the current content width,
		// alignment and spacing.
		String firstLineText = sampleText.substring(0, layout.getLineEnd(0));

		Trace.d("BookView", "measured BufferSize - firstLine Length: "
				+ firstLineText.length() + ", firstLineText, charset: "
				+ charset);
		int singleLineByteCount = 0;
		try {
			// An unknown charset name surfaces as an unchecked RuntimeException. With UTF-8 each
			// blank is one byte, so 40 blanks on 19 lines give 760.
			singleLineByteCount = firstLineText.getBytes(charset).length;
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}

		Trace.d("BookView", "measured BufferSize - MAX_LINE_COUNT:"
				+ this.maxLineCount);
		Trace.d("BookView", "measured BufferSize: "
				+ singleLineByteCount * this.maxLineCount);
		// Returns 0 until onLayout has set maxLineCount; getLayout must already exist for the
		// measurement above.
		return (int) (singleLineByteCount * this.maxLineCount * 1.0);
	}

	public float getXByOffset(int offset) {
		Layout layout = this.getLayout();

		int line = layout.getLineForOffset(offset);

		// calculate how many pixels existing in the [lineStart, offset) letters
		int lineStart = layout.getLineStart(line);
		// Only the text from the line start up to the offset is laid out again, so the width of
		// its first line is the horizontal distance to the offset within that line.
		Spannable srcString = (Spannable) this.getText().subSequence(lineStart,
				offset);

		StaticLayout strLayout = new StaticLayout(srcString, this.getPaint(),
				this.getWidth() - this.getPaddingLeft()
						- this.getPaddingRight(), layout.getAlignment(),
				layout.getSpacingMultiplier(), layout.getSpacingAdd(), true);

		// Adding the total left padding turns the layout-relative width into a view coordinate,
		// the inverse of what getOffset subtracts.
		return strLayout.getLineWidth(0) + this.getTotalPaddingLeft();
	}

	public int getYByOffset(int offset) {
		Layout layout = this.getLayout();

		int line = layout.getLineForOffset(offset);
		int startY = layout.getLineTop(line);
		int endY = layout.getLineBottom(line);

		// Points two thirds down the line, e.g. top 100 and bottom 145 give 100 + 90 / 3 = 130,
		// plus the top padding.
		return startY + (endY - startY) * 2 / 3
				+ this.getTotalPaddingTop();
	}

	public int getOffset(float x, float y) {
		Layout layout = this.getLayout();

		// Subtracts the total padding to move from view to layout coordinates; the cast truncates
		// y before the line lookup.
		int line = layout
				.getLineForVertical((int) y - this.getTotalPaddingTop());
		int off = layout.getOffsetForHorizontal(line, x
				- this.getTotalPaddingLeft());

		Trace.d("BookView", "getOffset: " + off
				+ ", this.getTotalPaddingTop(): " + this.getTotalPaddingTop()
				+ ", this.getTotalPaddingLeft(): " + this.getTotalPaddingLeft());

		return off;
	}
}

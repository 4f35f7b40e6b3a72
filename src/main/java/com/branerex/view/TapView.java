/*
 * A TextView that reports the word under the finger as soon as it goes down, through
 * onWordPressed. It uses the selection mode from ApplicationManager and the static
 * getSelectionRegion of BookView, so both views select words by the same rules. Each down event is
 * copied so later move events are measured against it, and touchMoved records whether either axis
 * passed the system touch slop. getOffset maps the touch point to a text offset after removing the
 * total padding.
 */
package com.branerex.view;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;

import com.branerex.listener.OnLongPressedListener;
import com.branerex.listener.OnSelectionChangedListener;
import com.branerex.listener.OnTouchMovedListener;
import com.branerex.manager.ApplicationManager;
import com.branerex.selection.SelectionRegion;
import com.branerex.selection.SelectionRegion.Options;

public class TapView extends TextView {

	private OnSelectionChangedListener onSelectionChangedListener;
	private OnTouchMovedListener onTouchMovedListener;
	private OnLongPressedListener onLongPressedListener;

	/**
	 * Static and shared by all instances, refreshed on each init; compared per axis here rather
	 * than as a squared distance.
	 */
	private static int SCALED_TOUCH_SLOP;

	private MotionEvent currentMotionEvent;
	private boolean touchMoved;

	private void init() {

		SCALED_TOUCH_SLOP = ViewConfiguration.get(this.getContext())
				.getScaledTouchSlop();

	}

	public TapView(Context context) {
		super(context);
		init();
	}

	public TapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public TapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public void setOnSelectionChangedListener(
			OnSelectionChangedListener onSelectionChangedListener) {
		this.onSelectionChangedListener = onSelectionChangedListener;
	}

	public void setOnTouchMovedListener(
			OnTouchMovedListener onTouchMovedListener) {
		this.onTouchMovedListener = onTouchMovedListener;
	}

	public void setOnLongPressedListener(
			OnLongPressedListener onLongPressedListener) {
		this.onLongPressedListener = onLongPressedListener;
	}

	public SelectionRegion getSelectionRegion(int offset, Options options) {
		return BookView.getSelectionRegion(this.getText(), offset, options);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			this.currentMotionEvent = MotionEvent.obtain(event);
			touchMoved = false;

			if (null != onSelectionChangedListener) {
				// The lookup runs on the down event itself, so the listener hears about a word
				// even if the gesture later becomes a move. getLayout must already exist, meaning
				// the view has been laid out.
				final int offset = getOffset(event.getX(), event.getY());
				String selectionText = getSelectionRegion(offset,
						Options.valueOf(ApplicationManager.getDefinitionSelectionMode()))
						.getSelectedText().toString();
				onSelectionChangedListener.onWordPressed(selectionText, event.getY()); 
			}
		}

		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// A move of at least the slop on either axis counts, e.g. with slop 8, dx 3 and dy 9
			// mark a move though dx alone would not.
			if (Math.abs((event.getX() - currentMotionEvent.getX())) >= SCALED_TOUCH_SLOP
					|| Math.abs((event.getY() - currentMotionEvent.getY())) >= SCALED_TOUCH_SLOP) {
				touchMoved = true;
			}
		}

		if (event.getAction() == MotionEvent.ACTION_UP) {
			
		}

		return super.onTouchEvent(event);
	}

	public int getOffset(float x, float y) {
		Layout layout = this.getLayout();

		int line = layout.getLineForVertical((int) y - this.getTotalPaddingTop());
		int off = layout.getOffsetForHorizontal(line, x - this.getTotalPaddingLeft());
		return off;
	}
}

/*
 * Keeps a value array parallel to the Spinner's entries, matched by index, so both must be in the
 * same order. The layout constructors read android:entryValues, and setEntryValues replaces the
 * array. getSelectedValue and setSelectionByValue map between positions and values.
 */
package com.branerex.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * A Spinner whose entries each have a stored value. Entries and values can come from the layout
 * (android:entries and android:entryValues) or from setEntryValues.
 */
public class CustomSpinner extends Spinner {

	private String[] entryValues;

	/**
	 * No attributes are read here, so entryValues stays null until setEntryValues is called.
	 */
	public CustomSpinner(Context context) {
		super(context);
	}

	public CustomSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		readEntryValues(context, attrs);
	}

	public CustomSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readEntryValues(context, attrs);
	}

	private void readEntryValues(Context context, AttributeSet attrs) {
		// Only one attribute is requested, so index 0 below is entryValues. The array is recycled
		// after its values have been read out.
		TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.entryValues });
		CharSequence[] values = a.getTextArray(0);
		a.recycle();
		// When the layout gives no entryValues, getTextArray returns null and the field stays
		// null.
		if (values != null) {
			entryValues = new String[values.length];
			for (int i = 0; i < values.length; i++) {
				entryValues[i] = values[i].toString();
			}
		}
	}

	/**
	 * Null until values are given.
	 */
	public String[] getEntryValues() {
		return entryValues;
	}

	public void setEntryValues(String[] entryValues) {
		this.entryValues = entryValues;
	}

	public String getSelectedValue(int position) {
		// The array is read directly, so the values must have been set and position must lie
		// within them.
		return entryValues[position];
	}

	/**
	 * Selects the entry whose value matches; leaves the selection as it is when none does.
	 */
	public void setSelectionByValue(String value) {
		if (entryValues == null || value == null) {
			return;
		}
		for (int i = 0; i < entryValues.length; i++) {
			// With duplicate values, the first matching position is selected.
			if (value.equals(entryValues[i])) {
				setSelection(i);
				return;
			}
		}
	}
}

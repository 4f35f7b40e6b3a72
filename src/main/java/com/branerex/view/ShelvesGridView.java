/*
 * A plain GridView subclass with only the layout constructor, so it can be inflated from XML but
 * not built in code.
 */
package com.branerex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * The grid of book covers on the shelf (grid_shelves in the main layout).
 */
public class ShelvesGridView extends GridView {

	public ShelvesGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

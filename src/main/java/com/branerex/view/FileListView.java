/*
 * A plain ListView subclass with only the layout constructor, so it can be inflated from XML but
 * not built in code.
 */
package com.branerex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The list of folders and books in the file browser and the file list popup (fileListView).
 */
public class FileListView extends ListView {

	public FileListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

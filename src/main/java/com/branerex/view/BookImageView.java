/*
 * An ImageView that carries the path of the book it shows. The path is set once at construction
 * and read back through getFilePath.
 */
package com.branerex.view;

import android.content.Context;
import android.widget.ImageView;

/**
 * A book cover on the shelf. It remembers the file of its book, so a tap or long press on the
 * cell finds the bookmark again.
 */
public class BookImageView extends ImageView {

	private String filePath;

	public BookImageView(Context context, String filePath) {
		super(context);
		this.filePath = filePath;
	}

	public String getFilePath() {
		return filePath;
	}
}

/*
 * List row that shows a book by its file name. setText keeps the full text as fileName but
 * displays only FileUtils.getName of it. onDraw paints a scaled icon on the left and a faint
 * divider along the bottom before drawing the text.
 */
package com.branerex.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.velmelia.common.io.FileUtils;
import com.branerex.R;
import com.branerex.utils.GraphUtils;

public class BookListItemView extends TextView {
	
	private Paint paint = new Paint();
	private Bitmap bookIcon;
	private String fileName;

	public BookListItemView(Context context) {
		super(context);
		init();
	}

	public BookListItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public BookListItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init() {
		bookIcon = BitmapFactory.decodeResource(getResources(), R.drawable.notification_icon);
		bookIcon = GraphUtils.createBitmap(bookIcon, 0.5416667f, 330f);
	}
	
	public String getFileName() {
		return fileName;
	}
	
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	
	@Override
	public void setText(CharSequence text, BufferType type) {
		setFileName(text.toString());
		super.setText(FileUtils.getName(text.toString()), type);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// The icon sits 10 pixels in and a quarter of the row height down.
		canvas.drawBitmap(bookIcon, 10f, getHeight() / 4, null);
		
		paint.setColor(0x14111111);
		paint.setStrokeWidth(2f);
		canvas.drawLine(0f, getMeasuredHeight() - 1, getMeasuredWidth(), getMeasuredHeight() - 1, paint);
		
		// The shift of 60 by 5 moves the text to the right of the icon; restore undoes it after
		// the text is drawn.
		canvas.save();
		canvas.translate(60f, 5f);
		
		super.onDraw(canvas);
		
		canvas.restore();
	}
}

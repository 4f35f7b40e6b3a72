/*
 * Binds rows of a file browser list, each with an icon, a name and, for directories, a count of
 * entries. The count includes only entries accepted by the given filter. A file in a cached format
 * that also has a bookmark shows a downsampled cover from its cache. Every other file shows an
 * icon chosen by its extension. Recycled row views are reused, so each call sets every visible
 * field again.
 */
package com.branerex.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.appcompat.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velmelia.common.io.FileUtils;
import com.branerex.book.BookFile;
import com.branerex.book.BookInfo;
import com.branerex.bookmark.BookMarkManager;
import com.branerex.manager.ApplicationManager;
import com.branerex.shelves.BookCoverManager;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

public class FileListAdapter extends ArrayAdapter<File> {

	private FileFilter containedFileFilter;

	/**
	 * The constructor replaces this empty list with the caller's list. getCount and getItem read
	 * that list, so later changes the caller makes to it show up when the list is redrawn.
	 */
	private List<File> fileList = new ArrayList<File>();

	public FileListAdapter(Context context, int textViewResourceId,
			List<File> objects, FileFilter containedFileFilter) {
		super(context, textViewResourceId, objects);
		this.fileList = objects;
		this.containedFileFilter = containedFileFilter;
	}

	@Override
	public int getCount() {
		return this.fileList.size();
	}

	@Override
	public File getItem(int index) {
		return this.fileList.get(index);
	}

	/**
	 * These hold the views of the row currently being bound and are overwritten on every getView
	 * call. They carry no meaning between calls.
	 */
	private TextView fileInfo;
	private TextView fileName;
	private ImageView fileIcon;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;

		// A new row is inflated only when there is no recycled view to reuse.
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) this.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.filelist_item, parent, false);
		}

		File file = getItem(position);
		
		fileIcon = (ImageView) row.findViewById(R.id.fileIcon);

		Bitmap coverBitmap = null;
		if (file.isDirectory()) {
			fileIcon.setImageResource(R.drawable.folder);
		} else {
			String fileFormat = FileUtils.getFileExtenstion(file.getName());
			/*
			 * Use the cached cover for books that have a bookmark. Otherwise use the default icon.
			 */
			if (BookFile.isCachedFile(fileFormat) && BookMarkManager.getInstance().getBookMarkDetails(file.getAbsolutePath())!=null) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				// A sample size of 2 decodes at half width and half height, a quarter of the
				// pixels. A 600x800 cover becomes 300x400.
				options.inSampleSize = 2;
				coverBitmap = BookCoverManager.createCachedCover(new BookFile<BookInfo>(file.getAbsolutePath()), row.getResources(), options);
				if(coverBitmap!=null) {
					fileIcon.setImageBitmap(coverBitmap);
				}
			}
		
			// Reached when the format has no cache, the book has no bookmark, or the cached cover
			// could not be built.
			if(coverBitmap==null) {
				fileIcon.setImageResource(ApplicationManager
						.getIconIdByFileFormat(fileFormat));
			}
		}

		fileName = (TextView) row.findViewById(R.id.fileName);
		fileName.setText(file.getName());

		fileInfo = (TextView) row.findViewById(R.id.fileInfo);

		if (file.isDirectory()) {
			fileIcon.setImageResource(R.drawable.folder);
			// listFiles returns null for an unreadable directory, and that case is counted as
			// zero.
			File[] files = file.listFiles(containedFileFilter);
			int containedFileCount = files == null ? 0 : files.length;
			if (containedFileCount > 0) {
				fileInfo.setVisibility(View.VISIBLE);
				fileInfo.setText("(" + containedFileCount + ")");
			} else {
				// The text is cleared and hidden so a recycled row does not keep the count from an
				// earlier folder.
				fileInfo.setVisibility(View.GONE);
				fileInfo.setText("");
			}

			fileName.setText(file.getName());
		} else {
			// Hidden for files too, since a recycled row may have come from a directory.
			fileInfo.setVisibility(View.GONE);
		}
		return row;
	}
}

/*
 * Shows a near full-screen popup that browses directories and reports a chosen file or directory
 * to a fileSelectListener. popupWindow builds the views and adapter, then lists the starting
 * directory; listDir reloads fileList with the filtered, sorted entries of a directory and
 * refreshes the adapter. Tapping a directory descends into it, tapping a file reports it, confirm
 * reports the current directory, cancel reports onCancel, and the back button just closes the
 * popup.
 */
package com.branerex.manager;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v7.appcompat.R;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velmelia.android.common.utils.CommonUtils;
import com.velmelia.android.manager.CommonPopupManager;
import com.velmelia.common.io.FileUtils;
import com.branerex.adapter.FileListAdapter;
import com.branerex.view.FileListView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

public class FileListPopupManager extends CommonPopupManager<View>{
	/**
	 * onFileSelected gets a tapped file or, on confirm, the current directory; onCancel gets the
	 * current directory.
	 */
	public interface fileSelectListener {
		void onFileSelected(File file);
		void onCancel(File file);
	}
	
	private TextView headerTextView;
	private FileListView fileListView;
	private ImageView noFileImageView;
	private File currentDirectory;
	private List<File> fileList;
	private FileListAdapter adapter;
	/**
	 * fileFilter decides which entries are listed and must be non-null; containedFileFilter is
	 * only handed to the adapter.
	 */
	private FileFilter containedFileFilter, fileFilter;
	private fileSelectListener fileSelectListener;
	
	public FileListPopupManager(Context context, FileFilter fileFilter, File currentDirectory, fileSelectListener fileSelectListener, FileFilter containedFileFilter) {
		super(context);	
		
		this.fileFilter = fileFilter;
		this.currentDirectory = currentDirectory;
		fileList = new ArrayList<File>();
		this.fileSelectListener = fileSelectListener;
		this.containedFileFilter = containedFileFilter;
	}

	public PopupWindow popupWindow() {
		View layout = inflater.inflate(R.layout.file_list_window, null, false);
		
		headerTextView = (TextView) layout.findViewById(R.id.headerTextView);
		fileListView = (FileListView) layout.findViewById(R.id.fileListView);
		noFileImageView = (ImageView) layout.findViewById(R.id.noFileImageView);
		noFileImageView.setVisibility(View.GONE);
		
		// The adapter and header must exist before listDir runs below, since listDir writes to
		// both; fileList is the list given to the adapter and is read by position on clicks.
		adapter = new FileListAdapter(context, R.layout.filelist_item, fileList, containedFileFilter);
		fileListView.setAdapter(adapter);
		
		fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				File file = fileList.get(position);
				
				if (file.isDirectory()) {
					listDir(file);
				} else {
					if (fileSelectListener != null) {
						fileSelectListener.onFileSelected(file);	
					}
				}
			}
		});
		listDir(currentDirectory);

		Button backButton = (Button) layout.findViewById(R.id.backButton);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				popUp.dismiss();
			}
		});
		
		ImageButton upButton = (ImageButton) layout.findViewById(R.id.upButton);
		upButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Going up is blocked only when the current directory equals the external storage
				// root.
				if (!currentDirectory.equals(Environment.getExternalStorageDirectory())) {
					listDir(currentDirectory.getParentFile());
				}
			}
		});
		
		Button confirmButton = (Button) layout.findViewById(R.id.confirmButton);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (fileSelectListener != null) {
					fileSelectListener.onFileSelected(currentDirectory);	
				}
				popUp.dismiss();
			}
		});
		
		Button cancelButton = (Button) layout.findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (fileSelectListener != null) {
					fileSelectListener.onCancel(currentDirectory);	
				}
				popUp.dismiss();
			}
		});

		int paddingHeight = CommonUtils.getPixel(50);
		// The popup spans the screen width and the screen height minus the pixel value getPixel
		// gives for 50.
		popUp = new PopupWindow(layout, CommonUtils.getScreenWidth(), CommonUtils.getScreenHeight() - paddingHeight, true);
		popUp.setBackgroundDrawable(new BitmapDrawable((Resources) null));
		popUp.showAtLocation(layout, Gravity.CENTER, 0, 0);

		return popUp;
	}
	
	/**
	 * Needs popupWindow to have run first, as it uses the header, adapter and list view. It
	 * refills fileList in place, and notifyDataSetChanged tells the adapter to redraw.
	 */
	void listDir(File f) {
		currentDirectory = f;

		headerTextView.setText(currentDirectory.getPath() + "/");		

		File[] files = FileUtils.getSortedFiles(f);
		fileList.clear();
		for (File file : files) {
			if (fileFilter.accept(file)) {
				fileList.add(file);	
			}
		}
		adapter.notifyDataSetChanged();
		
		// Selecting position 0 scrolls back to the top for a new directory; an empty list skips
		// it.
		if (fileList.size() > 0) {
			fileListView.setSelection(0);
		}
		
		// Fast scrolling turns on above 100 entries and off otherwise, e.g. 101 files enable it
		// and 100 do not.
		if (fileList.size() > 100) {
			fileListView.setFastScrollEnabled(true);
		} else {
			fileListView.setFastScrollEnabled(false);
		}
	}
}

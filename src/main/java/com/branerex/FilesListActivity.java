/*
 * Browses the device's folders and lets the user either open one supported ebook or import a whole
 * folder's ebooks as bookmarks. listDir is the single place that sets the static current
 * directory, refills fileList in place, refreshes the adapter and header, and switches between the
 * list and the empty-folder image. onStart, the up button, the back key and folder taps all
 * navigate through listDir. The current directory and the per-folder scroll positions are static,
 * so a new instance reopens at the last folder and row. A file tap hands the file to
 * BraneRexActivity and closes this screen. A confirmed folder long press runs ImportBooksTask,
 * which also closes the screen when it ends.
 */
package com.branerex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.velmelia.android.Trace;
import com.velmelia.common.io.FileFormat;
import com.velmelia.common.io.FileUtils;
import com.branerex.adapter.FileListAdapter;
import com.branerex.bookmark.BookMarkManager;
import com.branerex.epub.EpubFile;
import com.branerex.manager.ApplicationManager;
import com.branerex.mobi.MobiFile;
import com.branerex.umd.UmdFile;
import com.branerex.view.FileListView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Lets the user browse folders and open a book. A tap on a supported file opens it in
 * BraneRexActivity. A long press on a folder imports that folder's books as bookmarks.
 */
public class FilesListActivity extends Activity {
	/**
	 * These extensions decide which files are listed and imported; opening one later picks epub,
	 * mobi, umd or plain text from the same extension.
	 */
	public static final String[] SUPPORTED_FORMATS = new String[] {"txt", "epub",
		"mobi", "prc", "azw", "umd"};
	
	private static final List<String> SUPPORTED_FORMAT_LIST = FileUtils.toFormatList(SUPPORTED_FORMATS);
	/**
	 * Static so it outlives this activity being finished and recreated; it is null only before the
	 * first listDir, and onStart then starts at external storage.
	 */
	private static File CURRENT_DIRECTORY;
	/**
	 * Parent of the system directory; the up button and back key never climb past it.
	 */
	private static final File ROOT_DIRECTORY = Environment.getRootDirectory().getParentFile();

	private TextView headerTextView;
	private FileListView fileListView;
	private ImageView noFileImageView;
	private FileListAdapter adapter;
	/**
	 * Shared with the adapter: listDir clears and refills this same list and then notifies, so it
	 * must not be replaced by a new list object.
	 */
	private List<File> fileList = new ArrayList<File>();
	/**
	 * Maps a folder's absolute path to the first visible row when an item in that folder was last
	 * tapped, so returning to the folder restores that scroll position for the life of the
	 * process.
	 */
	private static HashMap<String, Integer> DIRECTORY_SELECTION_MAP = new HashMap<String, Integer>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.file_list);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); //hide the status bar

		headerTextView = (TextView) findViewById(R.id.headerTextView);
		fileListView = (FileListView) findViewById(R.id.fileListView);
		noFileImageView = (ImageView) findViewById(R.id.noFileImageView);
		
		Button backButton = (Button) findViewById(R.id.backButton);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ImageButton upButton = (ImageButton) findViewById(R.id.upButton);
		upButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unlike the back key, the up button can climb above external storage, stopping
				// only at ROOT_DIRECTORY.
				if(!CURRENT_DIRECTORY.equals(ROOT_DIRECTORY)){
					listDir(CURRENT_DIRECTORY.getParentFile());
				}
			}
		});

		// The filter accepts only regular files whose extension is in the supported list; it
		// rejects directories.
		adapter = new FileListAdapter(getApplicationContext(),
				R.layout.filelist_item, fileList, new FileFilter() {
					@Override
					public boolean accept(File file) {
						String extension = FileUtils.getFileExtenstion(file.getName());
						if(file.isFile() && SUPPORTED_FORMAT_LIST.contains(extension)){
							return true;
						}
						return false;
					}
				});
		fileListView.setAdapter(adapter);
		
		fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				final File file = fileList.get(position);
				// Saved before navigating so that coming back to this folder lands on the same
				// rows.
				DIRECTORY_SELECTION_MAP.put(CURRENT_DIRECTORY.getAbsolutePath(), parent.getFirstVisiblePosition());
				
				if (file.isDirectory()) {
					listDir(file);
				}
				else {
					Intent intent = new Intent(FilesListActivity.this, BraneRexActivity.class);
					Uri data = Uri.fromFile(file);
					String type;
					String fileExtenstion = FileUtils.getFileExtenstion(file.getName());
					
					// The MIME type follows the extension, e.g. "book.prc" fails the EPUB test,
					// passes isMobiFormat and gets application/x-mobipocket-ebook, while
					// "notes.txt" falls through to text/plain.
					if(FileFormat.EPUB.equalsIgnoreCase(fileExtenstion)){
						type = "application/epub+zip";
					}
					else if(MobiFile.isMobiFormat(fileExtenstion)){
						type = "application/x-mobipocket-ebook";
					}
					else if(FileFormat.UMD.equalsIgnoreCase(fileExtenstion)){
						type = "application/umd";
					}
					else{
						type = "text/plain";
					}
					
					intent.setDataAndType(data, type);
					startActivity(intent);
					// Closing the browser leaves the reader in its place; CURRENT_DIRECTORY stays
					// set, so the browser reopens in this folder.
					finish();
				}
			}
		});
		fileListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
				final File file = fileList.get(position);
				if (file.isDirectory()) {
					// Only folders react; returning true consumes the long press, and false for
					// files leaves it unhandled.
					ApplicationManager.popupQuestionDialog(FilesListActivity.this, -1, R.string.import_ebooks, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							new ImportBooksTask().execute(file);
						}
					});
					return true;
				}
				return false;
			}
		});
	}
	
	/**
	 * Prepares per-format data before the bookmark is made: txt needs nothing, epub parses its OPF
	 * into a new data directory, mobi gets a data directory, and umd reads its info first.
	 * ImportBooksTask calls this off the UI thread and logs any exception it throws.
	 */
	private void addBookMark(File file){
		
		String fileExtenstion = FileUtils.getFileExtenstion(file.getName());
		if(!FileFormat.TXT.equalsIgnoreCase(fileExtenstion)){
			if(FileFormat.EPUB.equalsIgnoreCase(fileExtenstion)){
				EpubFile epubFile = new EpubFile(file.getAbsolutePath());
				epubFile.getFileDataDirectory().mkdirs();
				epubFile.populateOPF(file.getAbsolutePath());
				epubFile.storeProperties();
			}
			else if(MobiFile.isMobiFormat(fileExtenstion)){
				MobiFile mobiFile = new MobiFile(file.getAbsolutePath());
				mobiFile.getFileDataDirectory().mkdirs();
				mobiFile.storeProperties();
			}
			else if(FileFormat.UMD.equalsIgnoreCase(fileExtenstion)){
				UmdFile umdFile = new UmdFile(file.getAbsolutePath());
				umdFile.populateUmdInfo();
				umdFile.getFileDataDirectory().mkdirs();
				umdFile.storeProperties();
			}
		}
		
		BookMarkManager.getInstance().addBookMark(BookMarkManager.createBookMarkDetails(file), false);
	}
	
	protected void onStart() {
		super.onStart();

		// Used only when no folder has been listed yet in this process.
		File root = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
		if(CURRENT_DIRECTORY != null){
			listDir(CURRENT_DIRECTORY);
		}
		else{
			listDir(root);
		}
	}
	
	/** Lists the sub directories and supported book files of the given directory. */
	void listDir(File f){		
		// Set first, so later taps, the up button and the saved selection all refer to the new
		// folder.
		CURRENT_DIRECTORY = f;		
		// "/" already ends in a slash, so only other paths get one appended, e.g. "/sdcard" is
		// shown as "/sdcard/".
		if("/".equals(CURRENT_DIRECTORY.getPath())){
			headerTextView.setText("/");
		}
		else{
			headerTextView.setText(CURRENT_DIRECTORY.getPath()+"/");
		}

		File[] files = FileUtils.getSortedFiles(f);
		
		fileList.clear();		
		// Directories are kept whatever they contain, files only with a supported extension, in
		// the order getSortedFiles returns.
		for(File file : files){
			if(file.isFile()){
				if(SUPPORTED_FORMAT_LIST.contains(FileUtils.getFileExtenstion(file.getName()))){
					fileList.add(file);
				}
			}
			else{
				fileList.add(file);
			}
		}
		
		adapter.notifyDataSetChanged();
		
		if(fileList.size() > 0){
			fileListView.setVisibility(View.VISIBLE);
			int selection = 0;
			// Restores the row saved for this folder, or the top when none was saved.
			if(DIRECTORY_SELECTION_MAP.containsKey(f.getAbsolutePath())){
				selection = DIRECTORY_SELECTION_MAP.get(f.getAbsolutePath());
			}
			fileListView.setSelection(selection);
			noFileImageView.setVisibility(View.GONE);
		}
		else{
			fileListView.setVisibility(View.GONE);
			noFileImageView.setVisibility(View.VISIBLE);
		}
		// More than 100 entries turns on fast scroll: 101 rows enable it, 100 do not.
		if (fileList.size() > 100) {
			fileListView.setFastScrollEnabled(true);
		}
		else {
			fileListView.setFastScrollEnabled(false);
		}
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key first climbs one folder; at external storage or ROOT_DIRECTORY it falls
			// through to the default back handling.
			if (goToParentDirectory()) {
				return true;
			}
		}
		return super.onKeyUp(keyCode, event);
	}
	
	/**
	 * Returns true only when it moved up one level.
	 */
	private boolean goToParentDirectory() {		
		boolean handled = false;
		if (CURRENT_DIRECTORY.equals(Environment.getExternalStorageDirectory())) {			
			//Do nothing.
		}		
		else if(CURRENT_DIRECTORY.equals(ROOT_DIRECTORY)){			
			//Do nothing.
		}
		else{
			listDir(CURRENT_DIRECTORY.getParentFile());
			handled = true;
		}
		return handled;
	}
	
	/**
	 * Imports each supported, not-yet-bookmarked file directly inside one folder, without entering
	 * subfolders, while showing progress, then closes the browser.
	 */
	public class ImportBooksTask extends AsyncTask<File, Integer, Boolean> {
		ProgressDialog progressDialog;
		
		@Override
		protected void onPreExecute() {
			Trace.i("FilesListActivity", "starting... importBooksTask:");
			
			progressDialog = ApplicationManager.createProgressDialog(FilesListActivity.this, "", "");
			progressDialog.show();
			
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(File... params) {
			File directory = params[0];
			File[] files = FileUtils.getSortedFiles(directory);
			// Progress counts every entry, folders and skipped files included, so with 12 entries
			// the bar ends at 11 of 12.
			progressDialog.setMax(files.length);
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				if(file.isFile()){
					if(SUPPORTED_FORMAT_LIST.contains(FileUtils.getFileExtenstion(file.getName()))
						&& null == BookMarkManager.getInstance().getBookMarkDetails(file.getAbsolutePath())){
						try
						{
							addBookMark(file);
						} catch (Exception e)
						{
							// One unreadable book is logged and skipped; the loop goes on with the
							// rest.
							Trace.e("FilesListActivity", "Failed to open ebook.",e);
						}
					}
				}
				publishProgress(i);
			}
			// Always true, because failures are handled per file.
			return true;
		}
		
		@Override
		protected void onProgressUpdate(Integer ... progress) {
			progressDialog.setProgress(progress[0]);
		}

		@Override
		protected void onPostExecute(Boolean done) {
			progressDialog.dismiss();
			finish();
		}
	}
}

/*
 * Lets the user walk the file system and pick a StarDict .ifo file to import. listDir refills
 * fileList with a directory's subdirectories and .ifo files; the adapter shows that same list
 * object. A click either descends into a directory or calls importDictionary. importDictionary
 * derives the sibling file paths from the .ifo path, checks the files exist and the dictionary is
 * not yet imported, then opens the import popup. One DictionarySettingsDatabase is opened in
 * onCreate, shared with that popup, and closed in onDestroy.
 */
package com.velmelia.dict;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.appcompat.R;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.velmelia.common.io.FileUtils;
import com.branerex.adapter.FileListAdapter;
import com.branerex.manager.ApplicationManager;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

/**
 * Browses folders for StarDict .ifo files and imports the one picked. It starts at the
 * "defaultDirectory" extra (a File) or at external storage.
 */
public class DictionaryFilesListActivity extends Activity {

	private static final String INFO_FILE_EXTENSION = "ifo";

	private TextView headerTextView;
	private ListView fileListView;
	private View noFileImageView;
	private FileListAdapter adapter;
	/**
	 * The adapter holds this exact list, so listDir clears and refills it rather than replacing
	 * it, then notifies the adapter.
	 */
	private List<File> fileList = new ArrayList<File>();
	private File currentDirectory;
	private DictionarySettingsDatabase database;

	private final FileFilter infoFileFilter = new FileFilter() {
		@Override
		public boolean accept(File file) {
			// The extension check ignores case, so "A.IFO" matches. Directories never pass this
			// filter.
			return file.isFile() && INFO_FILE_EXTENSION.equalsIgnoreCase(FileUtils.getFileExtenstion(file.getName()));
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.file_list);

		database = new DictionarySettingsDatabase();

		headerTextView = (TextView) findViewById(R.id.headerTextView);
		fileListView = (ListView) findViewById(R.id.fileListView);
		noFileImageView = findViewById(R.id.noFileImageView);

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
				// At a root the parent is null and the button does nothing.
				if (currentDirectory.getParentFile() != null) {
					listDir(currentDirectory.getParentFile());
				}
			}
		});

		adapter = new FileListAdapter(getApplicationContext(), R.layout.filelist_item, fileList, infoFileFilter);
		fileListView.setAdapter(adapter);
		fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The position indexes fileList directly, in the order listDir built it.
				File file = fileList.get(position);
				if (file.isDirectory()) {
					listDir(file);
				} else {
					importDictionary(file);
				}
			}
		});

		// The start directory comes as a Serializable extra. When it is absent, external storage
		// is used.
		File defaultDirectory = (File) getIntent().getSerializableExtra("defaultDirectory");
		if (defaultDirectory == null) {
			defaultDirectory = Environment.getExternalStorageDirectory();
		}
		listDir(defaultDirectory);
	}

	@Override
	protected void onDestroy() {
		// The database is closed before super.onDestroy, once this screen and its popup no longer
		// need it.
		database.close();
		super.onDestroy();
	}

	/** Lists the sub directories and .ifo files of the given directory. */
	void listDir(File directory) {
		currentDirectory = directory;
		headerTextView.setText(directory.getPath());

		fileList.clear();
		// Entries keep the order getSortedFiles returns. Files other than .ifo are dropped here.
		for (File file : FileUtils.getSortedFiles(directory)) {
			if (file.isDirectory() || infoFileFilter.accept(file)) {
				fileList.add(file);
			}
		}
		adapter.notifyDataSetChanged();

		// An empty directory hides the list and shows the no-file image instead.
		fileListView.setVisibility(fileList.size() > 0 ? View.VISIBLE : View.GONE);
		noFileImageView.setVisibility(fileList.size() > 0 ? View.GONE : View.VISIBLE);
	}

	/**
	 * The .idx, .dict or .dict.dz and .syn files share the .ifo file's path. The .zidx index is
	 * built by the import.
	 */
	private void importDictionary(File infoFile) {
		// The stem is the path minus the length of INFO_FILE_EXTENTION. Each other extension
		// constant is appended to this stem. The filter has already ensured the name ends in ifo.
		String identity = infoFile.getPath().substring(0, infoFile.getPath().length() - StarDictionaryManifest.INFO_FILE_EXTENTION.length());

		StarDictionaryManifest manifest = new StarDictionaryManifest();
		manifest.setInfoFilePath(infoFile.getPath());
		// The index path is always set here. Whether that file exists is checked further down.
		manifest.setIdxFilePath(identity + StarDictionaryManifest.INDEX_FILE_EXTENTION);
		// When both a plain .dict and a .dict.dz exist, the plain one is used.
		if (new File(identity + StarDictionaryManifest.DICT_FILE_EXTENTION).exists()) {
			manifest.setDictFilePath(identity + StarDictionaryManifest.DICT_FILE_EXTENTION);
		} else if (new File(identity + StarDictionaryManifest.DICT_DZ_FILE_EXTENTION).exists()) {
			manifest.setDzFilePath(identity + StarDictionaryManifest.DICT_DZ_FILE_EXTENTION);
		}
		if (new File(identity + StarDictionaryManifest.SYN_FILE_EXTENTION).exists()) {
			manifest.setSynFilePath(identity + StarDictionaryManifest.SYN_FILE_EXTENTION);
		}
		// The bookname is read from the .ifo before validation, so it is available for the
		// already-imported message.
		manifest.setBookname(StarDictionary.getDictionaryInfo(infoFile.getPath()).getBookname());

		// The import stops when the index is missing or when neither dictionary data file was
		// found.
		if (!new File(manifest.getIdxFilePath()).exists()
				|| (manifest.getDictFilePath() == null && manifest.getDzFilePath() == null)) {
			ApplicationManager.popupErrorDialog(this, R.string.file_not_exist_error);
			return;
		}
		// A dictionary counts as already imported when a row has the same default .zidx path,
		// which follows from the same stem.
		if (database.selectStarDictByZidxFilePath(manifest.getDefaultZIndexFilePath()) != null) {
			ApplicationManager.popupErrorDialog(this, getString(R.string.dict_already_imported) + " " + manifest.getBookname());
			return;
		}

		// The popup receives the shared database, which stays open until onDestroy.
		new ImportDictionaryPopupManager(this, database, manifest).popupWindow();
	}
}

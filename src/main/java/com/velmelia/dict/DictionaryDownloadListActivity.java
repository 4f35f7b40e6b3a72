/*
 * Shows every DataFileHostDownloader.Dictionary constant with its display name and required space.
 * It reuses the shared file_list layout as a flat list: the up button and empty-list image are
 * hidden, and the header shows the download title. The adapter and the click listener both index
 * Dictionary.values(), so a row's position always maps to the constant it shows. A click opens a
 * DownloadDictionaryPopupManager popup for that dictionary, and the back button finishes the
 * activity.
 */
package com.velmelia.dict;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.appcompat.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Lists the dictionaries the file host offers, with their size. Picking one downloads it.
 */
public class DictionaryDownloadListActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.file_list);

		((TextView) findViewById(R.id.headerTextView)).setText(R.string.dict_download_title);
		// There is no folder to go up to in this list, so the up button is hidden.
		findViewById(R.id.upButton).setVisibility(View.GONE);
		findViewById(R.id.noFileImageView).setVisibility(View.GONE);

		Button backButton = (Button) findViewById(R.id.backButton);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		ListView fileListView = (ListView) findViewById(R.id.fileListView);
		fileListView.setAdapter(new DictionaryListAdapter(this));
		fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// values() returns the constants in declaration order, the same order the adapter
				// was built from, so position picks the shown row.
				new DownloadDictionaryPopupManager(DictionaryDownloadListActivity.this)
						.popupWindow(DataFileHostDownloader.Dictionary.values()[position]);
			}
		});
	}

	private static class DictionaryListAdapter extends ArrayAdapter<DataFileHostDownloader.Dictionary> {

		DictionaryListAdapter(Context context) {
			// The adapter is backed by the enum array, so the list length is the number of
			// constants.
			super(context, R.layout.filelist_item, DataFileHostDownloader.Dictionary.values());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			// A new row is inflated only when no recycled view is handed in.
			if (row == null) {
				row = LayoutInflater.from(getContext()).inflate(R.layout.filelist_item, parent, false);
			}
			// Every field is set on each call, so a recycled row never shows another dictionary's
			// values.
			DataFileHostDownloader.Dictionary dictionary = getItem(position);
			((ImageView) row.findViewById(R.id.fileIcon)).setImageResource(R.drawable.file_unknow);
			((TextView) row.findViewById(R.id.fileName)).setText(dictionary.getDisplayName());
			TextView fileInfo = (TextView) row.findViewById(R.id.fileInfo);
			// fileInfo is made visible on every bind, whatever state the layout or a recycled row
			// left it in.
			fileInfo.setVisibility(View.VISIBLE);
			fileInfo.setText(dictionary.getSpaceRequired());
			return row;
		}
	}
}

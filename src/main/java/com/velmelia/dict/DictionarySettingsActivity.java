/*
 * Shows the ordered list of installed dictionaries, with controls to enable, reorder, delete and
 * inspect each one, plus buttons to download or import more. One list, loaded from
 * DictionarySettingsDatabase in onStart, is shared by the activity, its adapter and the options
 * popup. Every reorder rotates part of that list in place, refreshes the adapter, then rewrites
 * each entry's order number as its index. The database is opened in onCreate and closed in
 * onDestroy.
 */
package com.velmelia.dict;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.appcompat.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.ads.AdView;
import com.velmelia.android.Trace;
import com.velmelia.common.io.IOUtils;
import com.branerex.manager.AdManager;
import com.branerex.manager.ApplicationManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DictionarySettingsActivity extends Activity {

    private final static String TAG = DictionarySettingsActivity.class.getName();

    /**
     * Used by every read and write here; closed in onDestroy.
     */
    private DictionarySettingsDatabase database;

    private DictionarySettingsListAdapter adapter;

    private ListView dictonaryListView;

    private AdView adView;

    /**
     * Reloaded in each onStart; the adapter is built on this same object, so in-place changes show
     * in the view after notifyDataSetChanged.
     */
    private List<DictionarySettings> dictionarySettingsList;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.dictionary_settings);

        adView = AdManager.createAdView(this);
        // Lookup your LinearLayout
        LinearLayout layout = (LinearLayout) findViewById(R.id.rootLayout);
        layout.addView(adView);

        database = new DictionarySettingsDatabase();

        Button backButton = (Button) findViewById(R.id.backButton);
        backButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }
        });

        dictonaryListView = (ListView) findViewById(R.id.dictonaryListView);
        dictonaryListView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Trace.i(TAG, "dictonaryListView: " + position);

                // position indexes the same list the adapter shows, so it picks the tapped entry.
                DictionarySettings dictionarySettings = dictionarySettingsList.get(position);
                StarDictionaryManifest dictionaryManifest = database.selectStarDictByID(dictionarySettings.getId());
                // A settings row with no matching manifest gets an error dialog and no popup.
                if (dictionaryManifest == null) {
                    ApplicationManager.popupErrorDialog(DictionarySettingsActivity.this, "Dictionary not found by ID: " + dictionarySettings.getId());
                    return;
                }

                DictionaryOptionsPopupManager itemOptions = new DictionaryOptionsPopupManager(DictionarySettingsActivity.this);
                // The position lets the popup's move buttons call moveDictionaryToTop or
                // moveDictionaryToBottom for this row.
                itemOptions.popupWindow(dictionarySettings, dictionaryManifest, position);
            }
        });

        Button downloadDictionaryButton = (Button) findViewById(R.id.downloadDictionaryButton);
        downloadDictionaryButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                startActivity(new Intent(DictionarySettingsActivity.this, DictionaryDownloadListActivity.class));
            }
        });

        Button importDictionaryButton = (Button) findViewById(R.id.importDictionaryButton);
        importDictionaryButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                startActivity(new Intent(DictionarySettingsActivity.this, DictionaryFilesListActivity.class));
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reloading on every start makes dictionaries added in the download or import screens
        // appear on return; the adapter is rebuilt around the new list.
        dictionarySettingsList = database.selectAllDictionarySettings(true);
        adapter = new DictionarySettingsListAdapter(getApplicationContext(), R.layout.manual_bookmark_list_item, dictionarySettingsList);
        dictonaryListView.setAdapter(adapter);

        // With no dictionaries, the info text is shown and, if a dictdata folder on external
        // storage holds any entry, the user is asked whether to import from it.
        if (dictionarySettingsList.size() == 0) {
            findViewById(R.id.dictionarySettingsInfoTextView).setVisibility(View.VISIBLE);

            final File dictdataDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "dictdata");
            // list() gives null for a directory that cannot be read, so the result is checked
            // before its length.
            String[] dictdataFiles = dictdataDirectory.list();
            if (dictdataDirectory.exists() && dictdataDirectory.isDirectory() && dictdataFiles != null && dictdataFiles.length > 0) {

                int resourceId = -1;

                ApplicationManager.popupQuestionDialog(DictionarySettingsActivity.this, resourceId, R.string.import_colorDict, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(DictionarySettingsActivity.this, DictionaryFilesListActivity.class);
                        // The File itself is the extra, giving the import screen the folder to
                        // start in.
                        intent.putExtra("defaultDirectory", dictdataDirectory);
                        startActivity(intent);
                    }
                });
            }
        } else {
            findViewById(R.id.dictionarySettingsInfoTextView).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        Trace.i(TAG, "onPause");

        // Runs on every pause, so reorders, toggles and deletions made here are followed by a
        // reinitialization of DictionaryManager's settings.
        DictionaryManager.getInstance().initializeDictionarySettings();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        database.close();

        if (adView != null) {
            adView.destroy();
        }

        super.onDestroy();
    }

    /**
     * Removes the dictionary's files, its settings row and its DictionaryManager entry, and
     * renumbers the in-memory list; the entry stays in dictionarySettingsList, which the delete
     * dialog removes afterwards.
     */
    private void deleteDictionary(long id) {

        StarDictionaryManifest manifiest = database.selectStarDictByID(id);

        // If dictionary starts with the download directory path, it was
        // downloaded, delete entire directory.
        if (manifiest == null) {
            // No manifest row, so no files are known to delete; the settings row is still removed.
        } else if (manifiest.getzIndexFilePath().startsWith(DataFileHostDownloader.DICTS_DESTINATION_DIRECTORY)) {

            // Under the download directory, the whole parent folder of the zIndex file is deleted;
            // a failure is only logged and deletion carries on.
            if (!IOUtils.deleteDiretory(new File(manifiest.getzIndexFilePath()).getParentFile())) {
                Trace.e(TAG, "failed to delete all downloaded dictionary files: " + manifiest.getzIndexFilePath());
            }

        } else {
            // Elsewhere only the zIndex file itself is deleted.
            File dictionaryFile = new File(manifiest.getzIndexFilePath());
            if (!dictionaryFile.delete()) {
                Trace.e(TAG, "failed to delete file: " + manifiest.getzIndexFilePath() + ", it doesn't exist.");
            }
        }

        // The settings row is deleted even when no manifest was found or a file could not be
        // deleted.
        database.deleteDictionarySettingsByID(id);
        updateAllDictionarySettingsOrderNumber();

        DictionaryManager.getInstance().deleteDictionaryFromHashMap(id);
    }

    /**
     * One database update per entry, storing its index: for [A, B, C] this writes 0, 1 and 2, so
     * the stored order matches the list after any reorder.
     */
    private void updateAllDictionarySettingsOrderNumber() {
        for (int i = 0; i < dictionarySettingsList.size(); i++) {
            DictionarySettings dictionarySettings = dictionarySettingsList.get(i);
            dictionarySettings.setOrderNumber(i);
            database.updateDictionarySettingsByID(dictionarySettings);
        }
    }

    private void updateDictionaryEnabled(DictionarySettings dictionarySettings) {
        database.updateDictionarySettingsByID(dictionarySettings);
    }

    public void moveDictionaryToTop(int position) {
        // Rotating the prefix [0, position] right by one moves the chosen entry to the front and
        // shifts those above it down: [A, B, C, D] with position 2 becomes [C, A, B, D]. Position
        // 0 changes nothing; a position past the last index throws.
        Collections.rotate(dictionarySettingsList.subList(0, position + 1), 1);

        adapter.notifyDataSetChanged();
        updateAllDictionarySettingsOrderNumber();
    }

    public void moveDictionaryToBottom(int position) {
        // Rotating the suffix [position, end) left by one moves the chosen entry to the end: [A,
        // B, C, D] with position 1 becomes [A, C, D, B].
        Collections.rotate(dictionarySettingsList.subList(position, dictionarySettingsList.size()), -1);

        adapter.notifyDataSetChanged();
        updateAllDictionarySettingsOrderNumber();
    }

    /**
     * Inner class so its handlers can call the activity's update methods and reach its adapter
     * field.
     */
    public class DictionarySettingsListAdapter extends ArrayAdapter<DictionarySettings> {

        /**
         * Shadows the activity's field; the constructor replaces this empty list with the one
         * passed in, which onStart makes the activity's own list, so both names refer to one
         * object.
         */
        private List<DictionarySettings> dictionarySettingsList = new ArrayList<DictionarySettings>();

        private TextView dictionarySettingsDescriptionTextView;

        public DictionarySettingsListAdapter(Context context, int viewResourceId, List<DictionarySettings> dictionarySettingsList) {
            super(context, viewResourceId, dictionarySettingsList);

            this.dictionarySettingsList = dictionarySettingsList;
        }

        /**
         * Count and items come straight from the shared list, so they reflect rotations and
         * removals made through the activity.
         */
        public int getCount() {
            return this.dictionarySettingsList.size();
        }

        public DictionarySettings getItem(int index) {
            return dictionarySettingsList.get(index);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A non-null convertView is a recycled row, so every view in it, listeners included,
            // is rebound below.
            View row = convertView;
            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.dictionary_settings_list_item, parent, false);
            }

            final DictionarySettings dictionarySettings = getItem(position);

            dictionarySettingsDescriptionTextView = (TextView) row.findViewById(R.id.dictionarySettingsDescriptionTextView);
            dictionarySettingsDescriptionTextView.setText(dictionarySettings.getDescription());

            ImageButton moveForwordButton = (ImageButton) row.findViewById(R.id.moveForwordButton);
            // The first row has nothing above it; INVISIBLE keeps the button's space in the row.
            if (position == 0) {
                moveForwordButton.setVisibility(View.INVISIBLE);
            } else {
                moveForwordButton.setVisibility(View.VISIBLE);
            }

            moveForwordButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Trace.d("DictionarySettingsListAdapter", "moveForwordButton");
                    if (position > 0) {
                        // Rotating the two-entry window [position - 1, position] swaps the entry
                        // with the one above it: [A, B, C, D] at position 2 becomes [A, C, B, D].
                        Collections.rotate(dictionarySettingsList.subList(position - 1, position + 1), -1);
                        adapter.notifyDataSetChanged();
                        updateAllDictionarySettingsOrderNumber();
                    }
                }
            });

            CheckBox enableDictionaryCheckBox = (CheckBox) row.findViewById(R.id.enableDictionaryCheckBox);
            // Attached before setChecked so a recycled row's earlier listener is replaced first;
            // setChecked then calls this listener whenever it flips the state, and the isEnabled
            // comparison turns that call into a no-op, so only a user toggle writes to the
            // database.
            enableDictionaryCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    if (dictionarySettings.isEnabled() != isChecked) {
                        dictionarySettings.setEnabled(isChecked);
                        updateDictionaryEnabled(dictionarySettings);
                    }
                }
            });
            enableDictionaryCheckBox.setChecked(dictionarySettings.isEnabled());

            ImageButton deleleDictionarySettingsButton = (ImageButton) row.findViewById(R.id.deleleDictionaryButton);
            deleleDictionarySettingsButton.setTag(position);
            deleleDictionarySettingsButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    final int position = (Integer) view.getTag();
                    ApplicationManager.popupQuestionDialog(DictionarySettingsActivity.this, view.getResources().getString(R.string.delete_dictionary), dictionarySettings.getDescription(), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The id is read by position from the shared list and deleteDictionary
                            // runs before the captured entry is removed from the list and the view
                            // refreshed.
                            deleteDictionary(dictionarySettingsList.get(position).getId());

                            dictionarySettingsList.remove(dictionarySettings);
                            adapter.notifyDataSetChanged();

                            Trace.d("DictionarySettingsListAdapter", "deleleDictionarySettingsButton: " + position);
                            dialog.cancel();
                        }
                    });
                }
            });

            return row;
        }
    }
}

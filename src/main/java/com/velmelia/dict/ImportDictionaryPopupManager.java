/*
 * Shows a popup that prepares a StarDict dictionary described by a manifest and then registers it
 * in the settings database. popupWindow builds the popup, wires a cancel button that asks for
 * confirmation while work is running, and starts an ImportTask. When the manifest has no z-index
 * file, the task builds one from the dictionary's idx file and reports progress as the fraction of
 * lines read. Afterwards, on the UI thread, the task inserts the manifest through
 * DictionarySettingsDatabase.insertStarDictionary, reports success or failure in a dialog and
 * closes the popup.
 */
package com.velmelia.dict;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v7.appcompat.R;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velmelia.android.Trace;
import com.branerex.manager.ApplicationManager;

import java.util.ArrayList;
import java.util.List;

public class ImportDictionaryPopupManager {

    private static final String TAG = ImportDictionaryPopupManager.class.getName();
    private List<StarDictionaryManifest> manifestList = new ArrayList<StarDictionaryManifest>();
    private Activity activity;
    private DictionarySettingsDatabase database;
    private StarDictionaryManifest manifest;
    private PopupWindow popUp;
    private ImportTask importTask;
    private LinearLayout importProgressLayout;

    public ImportDictionaryPopupManager(Activity activity, DictionarySettingsDatabase database, StarDictionaryManifest manifest) {
        this.activity = activity;
        this.database = database;
        this.manifest = manifest;
    }

    public PopupWindow popupWindow() {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.dictionary_import, null, true);
        // popUp is created before the cancel listener and the task are set up, because both
        // dismiss it.
        popUp = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

        LinearLayout rootLayout = (LinearLayout) popupView.findViewById(R.id.rootLayout);
        importProgressLayout = (LinearLayout) rootLayout.findViewById(R.id.importProgressLayout);

        Button cancelButton = (Button) rootLayout.findViewById(R.id.cancelDictionaryImportButton);
        cancelButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // popup confirmation
                if(importTask != null &&
                        importTask.getStatus().equals(AsyncTask.Status.RUNNING)){
                    Resources resources = v.getResources();
                    ApplicationManager.popupQuestionDialog(activity,
                            null,
                            resources.getString(R.string.cancel_import) + " ?\n",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Once the task is cancelled, the index listener returns
                                    // false, which asks the index builder to stop.
                                    importTask.cancel(true);
                                    dialog.cancel();
                                    popUp.dismiss();
                                }
                            });
                } else {
                    popUp.dismiss();
                }
            }
        });
        importTask = new ImportTask();
        // onPreExecute runs inside execute on this thread, while later callbacks are posted to the
        // UI thread and so run after this method returns.
        importTask.execute(1);

        popUp.setOutsideTouchable(false);
        popUp.showAtLocation(popupView, Gravity.CENTER, 0, 0);

        return popUp;
    }

    public class ImportTask extends AsyncTask<Integer, Double, Boolean> {

        Activity activity = ImportDictionaryPopupManager.this.activity;
        Resources resources = activity.getResources();
        ProgressBar importProgressBar = (ProgressBar) importProgressLayout.findViewById(R.id.importProgressBar);
        /**
         * Stays true when no index is built, so a manifest that already has a z-index path goes
         * straight to the database insert.
         */
        boolean fileCreated = true;

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            // Prepares the import progress display
            importProgressBar.setMax(100);

            TextView textView = (TextView) importProgressLayout.findViewById(R.id.importingInfoTextView);
            textView.setText(importProgressLayout.getResources().getString(R.string.importing) + " "
                    + manifest.getBookname());
        }


        @Override
        protected Boolean doInBackground(Integer... params) {

            // Only a manifest without a z-index path needs one built from its idx file at the
            // default location.
            if(manifest.getzIndexFilePath() == null){
                fileCreated = new StarDictionaryHelper(manifest.getIdxFilePath(), manifest.getDefaultZIndexFilePath())
                        .createZIndexFile(new StarDictionaryHelper.IdxFileIndexListener() {

                            @Override
                            public boolean onIndexUpdate(long totalLineCount, long currentReadLineCount) {
                                // Double division gives the fraction of lines read; 250 of 1,000
                                // lines gives 0.25, which onProgressUpdate turns into 25 of 100.
                                publishProgress((double) currentReadLineCount / totalLineCount);
                                return !isCancelled();
                            }
                        });
                // The manifest then points at the default path, which insertStarDictionary stores
                // in the ZIDX column.
                manifest.setzIndexFilePath(manifest.getDefaultZIndexFilePath());
            }

            return fileCreated;

        }

        protected void onProgressUpdate(Double... values) {

            importProgressBar.setProgress((int) (values[0] * 100));
        }


        @Override
        protected void onPostExecute(Boolean result) {

            Trace.i("ImportTask", "======== Completed. ");
            importProgressLayout.setVisibility(View.GONE);
            boolean decompressed = true;

            // The database insert happens only when the index exists; otherwise the popup just
            // closes with no message.
            if(fileCreated && decompressed){
                // insertStarDictionary writes both the settings row and the STARDICT row, and a
                // false result from either shows the failure dialog.
                if(!database.insertStarDictionary(manifest)){
                    ApplicationManager.popupErrorDialog(activity,
                            resources.getString(R.string.import_failed) + "\n");
                } else {
                    String importSucceedMessage = manifest.getBookname() + " " + resources.getString(R.string.import_succeed) + "\n";
                    ApplicationManager.popupInformDialog(activity,
                            null,
                            importSucceedMessage);
                }
            }
            // The popup closes in every case, after any dialog has been shown.
            popUp.dismiss();
        }

    }

    public void test(Activity activity) {
        // Sends an ACTION_MEDIA_MOUNTED broadcast carrying a file URI for the external storage
        // directory.
        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                Uri.parse("file://" + Environment.getExternalStorageDirectory())));
    }

}

/*
 * Shows a popup that downloads one dictionary in the background and reports its progress.
 * popupWindow records the dictionary, inflates the layout, wires the cancel button and starts a
 * DownloadTask. The task hands the work to DataFileHostDownloader and relays its byte counts and
 * status text to a progress bar and a label on the UI thread. Cancelling a running download asks
 * for confirmation first, then cancels the task and closes the popup. When the download ends, the
 * outcome appears in a dialog if the popup is still open, or in a toast if it has closed.
 */
package com.velmelia.dict;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.support.v7.appcompat.R;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velmelia.android.Trace;
import com.velmelia.android.manager.CommonPopupManager;
import com.branerex.manager.ApplicationManager;

public class DownloadDictionaryPopupManager extends CommonPopupManager<View> {

    private static final String TAG = DownloadDictionaryPopupManager.class.getName();
    /**
     * Set by popupWindow before the task is created; the task reads the size, the display name and
     * the download source from it.
     */
    private DataFileHostDownloader.Dictionary dictionary;
    private DownloadTask downloadTask;
    /**
     * Must be assigned before a DownloadTask is constructed, because the task's field initialisers
     * look up their views in it.
     */
    private LinearLayout downloadProgressLayout;

    public DownloadDictionaryPopupManager(Activity activity) {
        super(activity);
    }

    public PopupWindow popupWindow(DataFileHostDownloader.Dictionary dictionary) {
        this.dictionary = dictionary;
        View popupView = inflater.inflate(R.layout.dictionary_download, null, true);

        LinearLayout rootLayout = (LinearLayout) popupView.findViewById(R.id.rootLayout);

        downloadProgressLayout = (LinearLayout) rootLayout.findViewById(R.id.downloadProgressLayout);

        Button cancelButton = (Button) rootLayout.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // Only a running download needs confirming; a task that is pending or finished
                // lets the popup close at once.
                if(downloadTask != null &&
                        downloadTask.getStatus().equals(AsyncTask.Status.RUNNING)){
                    Resources resources = v.getResources();
                    ApplicationManager.popupQuestionDialog(activity,
                            null,
                            resources.getString(R.string.cancel_download) + " ?\n",
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Besides cancel(true), the download listener returns false once
                            // isCancelled is true, which tells the downloader to stop.
                            downloadTask.cancel(true);
                            dialog.cancel();
                            popUp.dismiss();
                        }
                    });
                } else {
                    popUp.dismiss();
                }
            }
        });

        // onPreExecute runs inside execute on this thread, while later callbacks are posted to the
        // UI thread, so they run only after popUp is assigned below.
        downloadTask = new DownloadTask();
        downloadTask.execute();

        popUp = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popUp.setOutsideTouchable(false);
        popUp.showAtLocation(popupView, Gravity.CENTER, 0, 0);
        return popUp;
    }

    public class DownloadTask extends AsyncTask<Void, Object, String> {

        /**
         * These initialisers run when the task is constructed on the UI thread, so each view is
         * looked up once in downloadProgressLayout.
         */
        Activity activity = DownloadDictionaryPopupManager.this.activity;
        Resources resources = activity.getResources();
        ProgressBar downloadProgressBar = (ProgressBar)
                downloadProgressLayout.findViewById(R.id.downloadProgressBar);
        TextView statusTextView = (TextView) downloadProgressLayout.findViewById(R.id.statusTextView);

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            // Prepares the download progress display
            downloadProgressBar.setVisibility(View.INVISIBLE);
            // The bar's range is the file size in bytes, cast to int to match the int progress set
            // below.
            downloadProgressBar.setMax((int) dictionary.getFileSize());

            TextView textView = (TextView) downloadProgressLayout.findViewById(R.id.downloaInfoTextView);
            textView.setText(downloadProgressLayout.getResources().getString(R.string.downloading) + " "
                    + dictionary.getDisplayName());
        }

        @Override
        protected String doInBackground(Void... params) {
            String errorMessage = null;

            try {
                new DataFileHostDownloader(dictionary).download(new DataFileHostDownloader.OnDataDownloadedListener() {
                    @Override
                    public boolean onDataDownloaded(long totalBytesDownloaded, String totalTextDownloaded) {
                        // Passes a Long and then a String; onProgressUpdate casts values[0] and
                        // values[1] in that order, so the two must stay in step.
                        publishProgress(totalBytesDownloaded, totalTextDownloaded); // back to onProgressUpdate
                        // Returning false tells the downloader to stop once the task has been
                        // cancelled.
                        return !isCancelled();
                    }
                });
            } catch (Exception e) {
                Trace.e(TAG, e.getMessage(), e);
                // A null result means success; any non-null value is shown to the user as the
                // error, so an exception without a message gives its name.
                errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
            }

            return errorMessage;
        }

        protected void onProgressUpdate(Object... values) {
            statusTextView.setText((String) values[1]);

            // For example, 1,500,000 bytes of a 3,000,000-byte file leaves the bar half full.
            int totalBytesDownloaded = ((Long) values[0]).intValue();
            // Making progress bar visible if needed
            if (totalBytesDownloaded > 0) {
                downloadProgressBar.setVisibility(View.VISIBLE);
            }
            // Updating progress bar
            downloadProgressBar.setProgress(totalBytesDownloaded);
        }


        @Override
        protected void onPostExecute(String result) {

            Trace.i("DownloadTask", "  ======== Download Completed. ");

            String message = dictionary.getDisplayName() + " " + resources.getString(R.string.download_succeed);

            // With the popup already gone there is nothing to replace, so a toast is shown;
            // otherwise the popup closes and a dialog takes its place, with a null result meaning
            // success.
            if (popUp == null || !popUp.isShowing()){
                if(result != null){
                    Toast.makeText(activity, result, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                }

            } else {
                popUp.dismiss();
                if(result != null){
                    ApplicationManager.popupErrorDialog(activity, result);
                } else {
                    ApplicationManager.popupInformDialog(activity,
                            null,
                            message + "\n");
                }

            }

        }

    }
}

/*
 * Shows one image from an e-book file in a full-screen WebView. Intent extras give the book path
 * and the image's name. A background task reads the image bytes from an EPUB zip entry or a Mobi
 * record and base64-encodes them into a data URI inside a small HTML page, which the UI thread
 * then loads. The page is kept in html and passed across configuration changes, so the task runs
 * only on first creation or when nothing was retained.
 */
package com.branerex.misc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.appcompat.R;
import android.view.GestureDetector;
import android.view.WindowManager;
import android.webkit.WebView;

import com.velmelia.android.Trace;
import com.velmelia.common.io.FileFormat;
import com.velmelia.common.io.FileUtils;
import com.velmelia.common.utils.CustomBase64;
import com.branerex.manager.ApplicationManager;
import com.branerex.mobi.MobiFile;

public class ImageViewerActivity extends Activity {

	private static final String TAG = ImageViewerActivity.class.getName();

	private WebView webView;

	GestureDetector gs = null;

	private String filePath;

	private String source;

	private String html;

	private LoadImageTask loadImageTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.image_viewer);
		
		webView = (WebView) this.findViewById(R.id.imageWebView);
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
        webView.setBackgroundColor(getResources().getColor(android.R.color.transparent));

		// filePath's extension chooses how the image is read, while source names the image inside
		// the book and also sets the MIME subtype.
		filePath = getIntent().getExtras().getString("filePath");
		source = getIntent().getExtras().getString("source");

		if (savedInstanceState == null) {
			(loadImageTask = new LoadImageTask()).execute();
		} else {
			// html is retained once built, so an activity recreated for a configuration change
			// shows the same page without re-reading the book. It is null if the task had not
			// finished or the process was restarted.
			html = (String) getLastNonConfigurationInstance();
			if (html == null) {
				(loadImageTask = new LoadImageTask()).execute();
			} else {
				webView.loadDataWithBaseURL("urlStr", html, "text/html", null, "urlStr");
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Trace.i(TAG, "onSaveInstanceState ");
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Kept out of the saved state: the base64 image can exceed what that state may hold.
		return html;
	}

	@Override
	protected void onResume() {
		// The Handler is created on the main thread, so the full-screen flag is set there after a
		// one-second delay.
		new Handler().postDelayed(new Runnable() {

			public void run() {
				ImageViewerActivity.this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		}, 1000);

		// Settings are retained before preference settings are applied, and onPause restores them,
		// so each resume is paired with a restore.
		ApplicationManager.retainSystemDefaultSettings();
		ApplicationManager.applyPreferenceSettings(getWindow());

		super.onResume();
	}

	@Override
	protected void onPause() {
		Trace.i(TAG, "onPause");

		ApplicationManager.restoreSystemDefaultSettings(getWindow());
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// A task still loading would show its result in this destroyed activity; its dialog
		// closes with the window.
		if (loadImageTask != null) {
			loadImageTask.cancel(false);
			loadImageTask.loadingDialog.dismiss();
		}
		super.onDestroy();
	}

	public class LoadImageTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Created in onPreExecute on the UI thread, and also dismissed from onDestroy through this
		 * field.
		 */
		ProgressDialog loadingDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingDialog = ProgressDialog.show(ImageViewerActivity.this, "", getApplicationContext().getString(R.string.loading) + " ...", true);
			loadingDialog.setIcon(android.R.drawable.ic_dialog_info);
			loadingDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Trace.i(TAG, "LoadImageTask:" + source);
			
			String format;
			// Only the extension picks the subtype: jpg or jpeg gives JPG, png gives PNG, and
			// anything else, such as gif, falls back to JPG.
			String currentHrefExtension = FileUtils.getFileExtenstion(source);
			if ("jpg".equalsIgnoreCase(currentHrefExtension) || "jpeg".equalsIgnoreCase(currentHrefExtension)) {
				format = FileFormat.JPG;
			} else if ("png".equalsIgnoreCase(currentHrefExtension)) {
				format = FileFormat.PNG;
			} else {
				format = FileFormat.JPG;
			}
			
			// Stays empty when the book is neither EPUB nor Mobi, or when the Mobi record yields
			// null, which leaves an empty base64 payload.
			String src = "";
			String extension = FileUtils.getFileExtenstion(filePath);
			
			if (FileFormat.EPUB.equalsIgnoreCase(extension)) {
				// For EPUB, source is the entry path inside the zip archive.
				byte[] basecode = FileUtils.getFileFromZip(filePath, source);
				src = CustomBase64.encodeBytes(basecode);
			} else if (MobiFile.isMobiFormat(extension)) {
				MobiFile mobiFile = new MobiFile(filePath);
				byte[] basecode = mobiFile.getImageByRecordIndex(source);
				if (basecode != null) {
					src = CustomBase64.encodeBytes(basecode);
				}
			}
			
			// The image is inlined as data:image/<format>;base64,<bytes>, with zero margins and
			// centred text to centre it.
			html = "<html><head><style>* {margin:0;padding:0;} " +
					"body {text-align: center; background-color:transparent}" +
					"</style></head><body onClick=\"Android.onClick()\"><img src='data:image/"+format+";base64,"
					+ src + "'/></body></html>";
			
			// Always reports success, and onPostExecute does not read the result.
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// WebView methods must run on the UI thread.
			webView.loadDataWithBaseURL("urlStr", html, "text/html", null, "urlStr");
			// Closed only after the page has been handed to the WebView.
			loadingDialog.cancel();
		}
	}
}

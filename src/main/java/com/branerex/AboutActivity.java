/*
 * Shows the about screen: it fills in the app title, version name and a build label, and wires the
 * contact, rate and defect-report controls to email or store intents. The build label is the
 * version code followed by a timestamp taken from the dex entry inside the installed package
 * archive. packageInfo is filled in onCreate and shared with the click handlers, which append its
 * version name to the email subject when it is present.
 */
package com.branerex;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velmelia.android.Trace;
import com.branerex.bookmark.BookMarkManager;
import com.branerex.manager.ApplicationManager;
import com.branerex.utils.Constants;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Display the application information.
 */
public class AboutActivity extends Activity {
	
	/**
	 * Filled in onCreate; it stays null if the package lookup throws, which is why both email
	 * handlers check it before reading versionName.
	 */
	private PackageInfo packageInfo = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		
		// Stays empty when reading the archive fails, so the build label shows only the version
		// code.
		String buildDate = "";
		try {
			packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			ApplicationInfo app = 
		            this.getPackageManager().getApplicationInfo(this.getPackageName(),0);
			ZipFile zf;
			// sourceDir is the path of the installed archive, and the modification time of its
			// classes.dex entry is used as the build time.
			zf = new ZipFile(app.sourceDir);
		    ZipEntry ze = zf.getEntry("classes.dex");
		    long time = ze.getTime();
		    zf.close();
		    // Uses the pattern yyyyMMdd-HHmm with a leading dash, so version code 12 gives a label
		    // of 12, a dash, eight date digits, a dash and four time digits.
		    buildDate = "-" + new SimpleDateFormat("yyyyMMdd-HHmm")
					  .format(new Date(time));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		 
		((TextView)findViewById(R.id.buildTextView)).setText(packageInfo.versionCode + buildDate );		
		((TextView)findViewById(R.id.titleTextView)).setText(getResources()
				.getString(R.string.app_name));
		((TextView)findViewById(R.id.versionTextView)).setText(packageInfo.versionName);
		((TextView)findViewById(R.id.authorTextView)).setOnClickListener(contactOnClickListener);
		((TextView)findViewById(R.id.emailAddressTextView)).setOnClickListener(contactOnClickListener);
		((Button)findViewById(R.id.feedbackButton)).setOnClickListener(contactOnClickListener);

		Button rateButton = (Button)findViewById(R.id.rateButton);
		// When fewer than two bookmark details are stored, the button is made invisible rather
		// than gone, so it keeps its place in the layout; its listener is still attached.
		if(BookMarkManager.getInstance().getBookMarkDetailsList().size() < 2){
			rateButton.setVisibility(View.INVISIBLE);
		}
		rateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ApplicationManager.popupQuestionDialog(AboutActivity.this, -1, 
						R.string.support_reader, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								final Intent intent = new Intent(Intent.ACTION_VIEW);
								// The store scheme is tried first; if no activity handles it,
								// startActivity throws and the catch retries with the web address.
								intent.setData(Uri.parse("market://details?id=com.branerex"));

								try {
									startActivity(intent);
								} catch (Exception ex) {
									Trace.e("AboutActivity", "Google play might not supported.", ex);
									intent.setData(Uri.parse("http://market.android.com/details?id=com.branerex"));
									startActivity(intent);
								}
							}
						});
			}
		});
		   
		((Button)findViewById(R.id.defectButton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String subject = "Defect of Zo Reader";
				if(packageInfo != null){
					subject += "  " + packageInfo.versionName;
				}
				
				// Builds the device description from manufacturer, product and OS release,
				// separated by commas, with the release prefixed by v.
				String mobileInfo = Build.MANUFACTURER + ", " + Build.PRODUCT + ", v" + 
						Build.VERSION.RELEASE;
				Trace.d("AboutActivity", "mobileInfo: " + mobileInfo);
				String description = "Description: \n";
				
				File file = new File(Constants.APPLICATION_DIRECTORY_PATH + 
		   				File.separator + "error.log");
				// Stays null when no error log exists in the application directory; newEmailIntent
				// then receives no attachment.
				Uri errorLogFileUri = null;
				if(file.exists()){
					errorLogFileUri = Uri.fromFile(file);
				}
				
				// The chooser lets the user pick which mail app sends the prefilled report.
				startActivity(Intent.createChooser(
				ApplicationManager.newEmailIntent("support@mail.example",
						subject, "Device: " + mobileInfo + "\n\n" + description, "", 
						errorLogFileUri), "Email"));
			}
		});   
	}
	
	/**
	 * Shared by the author label, the email label and the feedback button, so all three open the
	 * same feedback email with an empty body and no attachment.
	 */
	View.OnClickListener contactOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String subject = "Feedback of Zo Reader";

			if(packageInfo != null){
				subject += " " + packageInfo.versionName;
			}
			
			startActivity(Intent.createChooser
					(ApplicationManager.newEmailIntent("support@mail.example", 
							subject, "", "", null), 
					"Email"));
		}
	};

}

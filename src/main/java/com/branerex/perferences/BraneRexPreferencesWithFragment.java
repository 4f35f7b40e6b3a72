/*
 * Fragment-based settings screen, marked deprecated. On first creation it adds a text fragment and
 * a screen fragment to the preferences root layout, and while resumed it listens for preference
 * changes. A change to text size, screen timeout or orientation relaunches the reader that matches
 * the file format in the launching intent, carrying the bookmark along.
 */
package com.branerex.perferences;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.appcompat.R;

import com.velmelia.common.io.FileFormat;
import com.branerex.bookmark.BookMarkDetails;
import com.branerex.mobi.MobiFile;

@Deprecated
public class BraneRexPreferencesWithFragment extends FragmentActivity
		implements SharedPreferences.OnSharedPreferenceChangeListener {

	private SharedPreferences preferences;

	public enum DisplayMode {
		DayMode, NightMode, LightPagerMode;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		preferences = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());

		setContentView(R.layout.preferences);

		int contentViewId = R.id.preferencesRootLayout;
		// Fragments are added only on a fresh start; after recreation the fragment manager
		// restores them, and adding them again would duplicate them.
		if (savedInstanceState == null) {
			FragmentTransaction fragmentTransaction = getSupportFragmentManager()
					.beginTransaction();

			PreferencesFragment textFragment = new TextFragment();
			fragmentTransaction.add(contentViewId, textFragment);

			PreferencesFragment screenFragment = new ScreenFragment();
			fragmentTransaction.add(contentViewId, screenFragment);

			fragmentTransaction.commit();
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (key.equals("TEXT_SIZE") || key.equals("SCREEN_TIMEOUT")
				|| key.equals("ORIENTATION")) {
			// restart data activity
			String filFormat = getIntent().getExtras().getString("FileFormat");
			// CLEAR_TOP reuses a running instance of the target reader and closes the activities
			// above it, rather than stacking another copy.
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			Bundle bundle = new Bundle();
			// Both extras come from the launching intent, so it must carry FileFormat and
			// bookMarkDetails.
			BookMarkDetails bookMarkDetails = (BookMarkDetails) getIntent()
					.getExtras().getSerializable("bookMarkDetails");
			// Each format opens its own reader.
			if (FileFormat.TXT.equals(filFormat))
				intent.setAction("com.branerex.action.ReadTxt");
			else if (FileFormat.EPUB.equals(filFormat)) {
				intent.setAction("com.branerex.action.ReadEpub");
				if (key.equals("TEXT_SIZE")) {
				} else if (key.equals("ORIENTATION")) {
				}
			} else if (MobiFile.isMobiFormat(filFormat))
				intent.setAction("com.branerex.action.ReadMobi");
			else if (FileFormat.UMD.equals(filFormat))
				intent.setAction("com.branerex.action.ReadUmd");
			// If the format matches none of the four branches, the intent is started with no
			// action set.
			bundle.putSerializable("bookMarkDetails", bookMarkDetails);

			intent.putExtras(bundle);
			startActivity(intent);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		preferences.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		preferences.unregisterOnSharedPreferenceChangeListener(this);
	}
}

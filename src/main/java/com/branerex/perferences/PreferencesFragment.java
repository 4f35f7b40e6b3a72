package com.branerex.perferences;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;

import com.branerex.BraneRexApplication;
import com.branerex.view.CustomSpinner;

public class PreferencesFragment extends Fragment {

	/**
	 * Read once when the fragment is constructed, from the application context rather than the
	 * fragment's own.
	 */
	protected SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(BraneRexApplication
			.getContext());

	public PreferencesFragment() {
	}

	/**
	 * Used by this class and all classes derived from this class for storing
	 * spinner selections.
	 */
	public class PreferencesOnItemSelectedListenerImpl implements AdapterView.OnItemSelectedListener {

		private String preferenceKey;
		private String defaultValue;

		/**
		 * Constructor which doesn't take default value; "-1" is used instead.
		 * 
		 * @param preferenceKey
		 */
		public PreferencesOnItemSelectedListenerImpl(String preferenceKey) {
			this(preferenceKey, "-1");
		}

		/**
		 * Constructor which also takes default value
		 * 
		 * @param preferenceKey
		 * @param defaultValue
		 *            The default value, if not found in the preferences
		 */
		public PreferencesOnItemSelectedListenerImpl(String preferenceKey, String defaultValue) {
			this.preferenceKey = preferenceKey;
			this.defaultValue = defaultValue;
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

			CustomSpinner spinner = (CustomSpinner) parent;

			// Writes only when the chosen value differs from what is stored, or from the default
			// when the key is absent. Picking the default for an absent key leaves it absent.
			if (!spinner.getSelectedValue(position).equals(
					preferences.getString(preferenceKey, defaultValue))) {
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString(preferenceKey, spinner.getSelectedValue(position));
				// commit() writes synchronously on the calling thread.
				editor.commit();
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}
}

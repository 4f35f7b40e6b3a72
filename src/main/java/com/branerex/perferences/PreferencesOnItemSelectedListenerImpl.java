/*
 * Saves a spinner's selected value under one preference key in the default shared preferences
 * whenever the user picks an item.
 */
package com.branerex.perferences;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;

import com.branerex.BraneRexApplication;
import com.branerex.view.CustomSpinner;

/**
 * Stores spinner selections in the default shared preferences.
 */
public class PreferencesOnItemSelectedListenerImpl implements AdapterView.OnItemSelectedListener {

	private String preferenceKey;
	private String defaultValue;

	/**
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

		// The cast means this listener may only be attached to a CustomSpinner; getSelectedValue
		// maps the chosen position to its entry value.
		CustomSpinner spinner = (CustomSpinner) parent;
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(BraneRexApplication.getContext());

		// Writes only when the chosen value differs from the stored one, or from defaultValue when
		// the key is absent. Selecting the value already stored therefore does not commit again,
		// and commit writes synchronously.
		if (!spinner.getSelectedValue(position).equals(preferences.getString(preferenceKey, defaultValue))) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(preferenceKey, spinner.getSelectedValue(position));
			editor.commit();
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}

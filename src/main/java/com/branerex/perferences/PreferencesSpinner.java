/*
 * Spinner that binds itself to one preference key. configure fills it with display entries and
 * stored values paired by position, restores the saved value or the default, and attaches a
 * listener that saves later choices.
 */
package com.branerex.perferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.appcompat.R;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;

import com.branerex.view.CustomSpinner;

public class PreferencesSpinner extends CustomSpinner {

	public PreferencesSpinner(Context context) {
		super(context);
		initialise();
	}

	public PreferencesSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialise();
	}

	public PreferencesSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialise();
	}

	private void initialise() {

	}

	public void configure(String[] entries, String[] entryValues, String key, String defaultValue) {

		this.setBackgroundResource(R.drawable.conf_item_bg);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
				R.layout.small_spininer, entries);

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.setAdapter(adapter);
		// Entry values are set before setSelectionByValue so the stored value has a list to be
		// matched against.
		this.setEntryValues(entryValues);

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.getContext());
		this.setSelectionByValue(preferences.getString(key, defaultValue));

		this.setOnItemSelectedListener(new PreferencesOnItemSelectedListenerImpl(key, defaultValue));
	}
}

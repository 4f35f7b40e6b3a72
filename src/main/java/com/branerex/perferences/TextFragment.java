/*
 * Builds a single spinner as the whole fragment view and fills it from the text size entries and
 * values arrays. It selects the stored TEXT_SIZE, then writes changes back through the shared
 * listener under the same key and default.
 */
package com.branerex.perferences;

import android.os.Bundle;
import android.support.v7.appcompat.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.branerex.view.CustomSpinner;

/**
 * Text size section of BraneRexPreferencesWithFragment. Its activity listens for "TEXT_SIZE".
 */
public class TextFragment extends PreferencesFragment {

	public TextFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		CustomSpinner textSizeSpinner = new CustomSpinner(getActivity());

		ArrayAdapter<CharSequence> textSizeAdapter = ArrayAdapter.createFromResource(getActivity(),
				R.array.settings_text_size_entries, android.R.layout.simple_spinner_item);
		textSizeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		textSizeSpinner.setAdapter(textSizeAdapter);
		// Entry values let the spinner select by stored value rather than by position.
		textSizeSpinner.setEntryValues(getResources().getStringArray(R.array.settings_text_size_values));

		// Values are whole numbers; the default matches BookActivity's.
		String defaultValue = "20";
		// An unset preference falls back to "20".
		textSizeSpinner.setSelectionByValue(preferences.getString("TEXT_SIZE", defaultValue));

		textSizeSpinner.setOnItemSelectedListener(new PreferencesFragment.PreferencesOnItemSelectedListenerImpl(
				"TEXT_SIZE", defaultValue));

		return textSizeSpinner;
	}
}

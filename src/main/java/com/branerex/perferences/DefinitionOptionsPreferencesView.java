/*
 * Builds the preference panel where the user picks a definition selection mode, backed by the
 * DEFINITION_SELECTION_MODE preference. createView inflates the layout and fills the spinner with
 * one localized label per SelectionRegion.Options constant, storing the constant's name as that
 * entry's value. It then restores the saved choice and attaches a listener that writes later
 * changes.
 */
package com.branerex.perferences;

import android.content.Context;
import android.support.v7.appcompat.R;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;

import com.branerex.BraneRexApplication;
import com.branerex.selection.SelectionRegion;
import com.branerex.view.CustomSpinner;

public class DefinitionOptionsPreferencesView extends PreferencesView {

	public DefinitionOptionsPreferencesView(Context context) {
		super(context);
	}

	@Override
	public View createView(LayoutInflater inflater) {

		View rootLayout = inflater.inflate(R.layout.preference_definition, null, true);

		CustomSpinner definitionSelectionModeSpinner = (CustomSpinner) rootLayout
				.findViewById(R.id.definitionSelectionModeSpinner);

		String defaultValue = BraneRexPreferences.DEFAULT_DEFINITION_SELECTION_MODE;

		String[] selectionModeEntries = new String[SelectionRegion.Options.values().length];
		String[] selectionModeValues = new String[SelectionRegion.Options.values().length];

		int i = 0;
		// Both loops walk values() in the same order, so position i pairs the enum name kept in
		// preferences with the label shown at that position.
		for (SelectionRegion.Options options : SelectionRegion.Options.values()) {
			selectionModeValues[i] = options.name();
			i++;
		}

		i = 0;
		for (SelectionRegion.Options options : SelectionRegion.Options.values()) {
			// Labels are resolved through the application context's resources, using each
			// constant's string id.
			selectionModeEntries[i] = BraneRexApplication.getContext().getResources()
					.getString(options.getStringId());
			i++;
		}

		ArrayAdapter<String> definitionSelectionModeAdapter = new ArrayAdapter<String>(getContext(),
				android.R.layout.simple_spinner_item, selectionModeEntries);

		definitionSelectionModeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		definitionSelectionModeSpinner.setAdapter(definitionSelectionModeAdapter);
		definitionSelectionModeSpinner.setEntryValues(selectionModeValues);

		// The adapter and entry values are set first so the stored name can be matched to a
		// position; with nothing stored, the default mode is selected.
		definitionSelectionModeSpinner.setSelectionByValue(preferences.getString(
				"DEFINITION_SELECTION_MODE", defaultValue));

		definitionSelectionModeSpinner.setOnItemSelectedListener(new PreferencesOnItemSelectedListenerImpl(
				"DEFINITION_SELECTION_MODE", defaultValue));

		return rootLayout;
	}
}

/*
 * Panel form of the screen preferences, binding the timeout and orientation spinners to
 * SCREEN_TIMEOUT and ORIENTATION with the defaults "120" and "portrait".
 */
package com.branerex.perferences;

import android.content.Context;
import android.support.v7.appcompat.R;
import android.view.LayoutInflater;
import android.view.View;

import com.branerex.view.CustomSpinner;

public class ScreenPreferencesView extends PreferencesView {

	public ScreenPreferencesView(Context context) {
		super(context);
	}

	@Override
	public View createView(LayoutInflater inflater) {

		View rootLayout = inflater.inflate(R.layout.preference_screen, null, true);
		CustomSpinner screenTimeoutSpinner = (CustomSpinner) rootLayout.findViewById(R.id.screenTimeoutSpinner);

		// ScreenFragment falls back to "-1" for both keys, but this panel uses its own defaults,
		// so with nothing stored the two screens restore different entries.
		String defaultValue = "120";
		screenTimeoutSpinner.setSelectionByValue(preferences.getString("SCREEN_TIMEOUT",
				defaultValue));

		screenTimeoutSpinner.setOnItemSelectedListener(new PreferencesOnItemSelectedListenerImpl(
				"SCREEN_TIMEOUT", defaultValue));

		CustomSpinner screenOrientationSpinner = (CustomSpinner) rootLayout
				.findViewById(R.id.screenOrientationSpinner);

		// defaultValue is reassigned only after the timeout listener has captured "120", so each
		// listener keeps its own default.
		defaultValue = "portrait";
		screenOrientationSpinner.setSelectionByValue(preferences.getString("ORIENTATION",
				defaultValue));

		screenOrientationSpinner.setOnItemSelectedListener(new PreferencesOnItemSelectedListenerImpl(
				"ORIENTATION", defaultValue));

		return rootLayout;
	}
}

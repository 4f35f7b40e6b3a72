/*
 * Fragment form of the screen preferences, binding the screen timeout and orientation spinners
 * from the inflated layout to the SCREEN_TIMEOUT and ORIENTATION keys.
 */
package com.branerex.perferences;

import android.os.Bundle;
import android.support.v7.appcompat.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.branerex.view.CustomSpinner;

public class ScreenFragment extends PreferencesFragment {

	public ScreenFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflated with attachToRoot false, which leaves the fragment framework to attach the
		// returned view to the container.
		View rootLayout = inflater.inflate(R.layout.preference_screen, container, false);
		CustomSpinner screenTimeoutSpinner = (CustomSpinner) rootLayout.findViewById(R.id.screenTimeoutSpinner);

		screenTimeoutSpinner.setSelectionByValue(preferences.getString("SCREEN_TIMEOUT", "-1"));

		// The one-argument listener uses "-1" as its default, matching the restore fallback above,
		// so a missing key compares against the same value in both places.
		screenTimeoutSpinner
				.setOnItemSelectedListener(new PreferencesFragment.PreferencesOnItemSelectedListenerImpl(
						"SCREEN_TIMEOUT"));

		CustomSpinner screenOrientationSpinner = (CustomSpinner) rootLayout
				.findViewById(R.id.screenOrientationSpinner);

		screenOrientationSpinner.setSelectionByValue(preferences.getString(
				"ORIENTATION", "-1"));

		screenOrientationSpinner.setOnItemSelectedListener(new PreferencesFragment.PreferencesOnItemSelectedListenerImpl(
				"ORIENTATION"));

		return rootLayout;
	}

}

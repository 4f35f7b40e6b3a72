/*
 * Builds the panel for the page change animation duration. It restores the
 * PAGE_CHANGE_ANIMATION_DURATION preference into a spinner from the inflated layout and saves
 * later selections back to it.
 */
package com.branerex.perferences;

import android.content.Context;
import android.support.v7.appcompat.R;
import android.view.LayoutInflater;
import android.view.View;

import com.branerex.view.CustomSpinner;

public class PageChangePreferencesView extends PreferencesView {

	public PageChangePreferencesView(Context context) {
		super(context);
	}

	@Override
	public View createView(LayoutInflater inflater) {

		View rootLayout = inflater.inflate(R.layout.preference_page_change_animation, null, true);

		CustomSpinner animationDurationSpinner = (CustomSpinner) rootLayout
				.findViewById(R.id.pageChangeAnimationDurationSpinner);

		// The same default is passed to the listener, so its stored-value comparison falls back to
		// "400" just as the restore does.
		String defaultValue = "400";
		animationDurationSpinner.setSelectionByValue(preferences.getString(
				"PAGE_CHANGE_ANIMATION_DURATION", defaultValue));

		animationDurationSpinner.setOnItemSelectedListener(new PreferencesOnItemSelectedListenerImpl(
				"PAGE_CHANGE_ANIMATION_DURATION", defaultValue));

		return rootLayout;
	}
}

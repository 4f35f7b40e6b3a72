/*
 * Abstract base for preference panels. The constructor loads the default shared preferences, gets
 * a layout inflater, and adds the view returned by the subclass's createView so that it fills the
 * whole panel.
 */
package com.branerex.perferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

public abstract class PreferencesView extends LinearLayout {

	protected SharedPreferences preferences;

	private LayoutInflater inflater;

	private static final LinearLayout.LayoutParams DEFAULT_LAYOUT_PARAMS = new LinearLayout.LayoutParams(
			LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

	public abstract View createView(LayoutInflater inflater);

	/**
	 * Builds the view; createView is called from here.
	 * 
	 * @param context
	 */
	public PreferencesView(Context context) {
		super(context);
		initialise();
	}

	private void initialise() {

		// This must run before createView, because subclasses read preferences there; createView
		// is invoked from this superclass constructor, before any subclass field initializers run.
		preferences = PreferenceManager.getDefaultSharedPreferences(getContext());

		inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		setBackgroundResource(android.R.drawable.toast_frame);
		addView(createView(inflater), DEFAULT_LAYOUT_PARAMS);
	}
}

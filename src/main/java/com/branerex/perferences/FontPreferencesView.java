/*
 * Builds the font preference panel with two spinners, one for the font and one for the font style,
 * each restored from and saved to its own preference key. The font list is the built-in
 * BraneRexPreferences.Font constants followed by the custom font files found at build time; the
 * style list is fixed. Each spinner gets its labels through an adapter and its stored values
 * through setEntryValues, in matching order.
 */
package com.branerex.perferences;

import android.content.Context;
import android.support.v7.appcompat.R;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;

import com.velmelia.common.io.FileUtils;
import com.branerex.manager.FontManager;
import com.branerex.view.CustomSpinner;

public class FontPreferencesView extends PreferencesView {

	public FontPreferencesView(Context context) {
		super(context);
	}

	@Override
	public View createView(LayoutInflater inflater) {

		View rootLayout = inflater.inflate(R.layout.preference_font, null, true);

		CustomSpinner defaultFontSpinner = (CustomSpinner) rootLayout.findViewById(R.id.defaultFontSpinner);
		String defaultValue = BraneRexPreferences.DEFAULT_FONT;

		// Refreshes the shared static list of custom font files each time the panel is built, and
		// the arrays below are sized from that result.
		FontManager.CUSTOM_FONT_FILES = FontManager.findCustomFontFiles();

		String[] fontEntries = new String[BraneRexPreferences.Font.values().length
				+ FontManager.CUSTOM_FONT_FILES.length];
		String[] fontValues = new String[fontEntries.length];

		int i = 0;

		for (BraneRexPreferences.Font font : BraneRexPreferences.Font.values()) {
			fontEntries[i] = font.getFontName();
			fontValues[i] = font.name();
			i++;
		}

		// Here i equals the number of built-in fonts, so custom fonts follow them: with 3
		// built-ins and 2 files, the files fill indexes 3 and 4. Their stored value is the full
		// file name, while the label comes from FileUtils.getName.
		for (int j = 0; j < FontManager.CUSTOM_FONT_FILES.length; j++) {
			String fontFileName = FontManager.CUSTOM_FONT_FILES[j].getName();
			fontEntries[i + j] = FileUtils.getName(fontFileName);
			fontValues[i + j] = fontFileName;
		}

		ArrayAdapter<String> fontAdapter = new ArrayAdapter<String>(getContext(),
				android.R.layout.simple_spinner_item, fontEntries);

		fontAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		defaultFontSpinner.setAdapter(fontAdapter);
		defaultFontSpinner.setEntryValues(fontValues);

		defaultFontSpinner.setSelectionByValue(preferences.getString("FONT", defaultValue));

		defaultFontSpinner.setOnItemSelectedListener(new PreferencesOnItemSelectedListenerImpl(
				"FONT", defaultValue));

		// defaultFontStyle

		CustomSpinner defaultFontStyleSpinner = (CustomSpinner) rootLayout
				.findViewById(R.id.defaultFontStyleSpinner);

		String[] fontSytleEntries = new String[] { "Normal", "Italic", "Bold", "Bold Italic" };
		// Values pair with labels by position, not in numeric order: choosing Italic stores "2"
		// and Bold stores "1", and the default "0" selects Normal.
		String[] fontSytleEntryValues = new String[] { "0", "2", "1", "3" };

		ArrayAdapter<String> fontStyleAdapter = new ArrayAdapter<String>(getContext(),
				android.R.layout.simple_spinner_item, fontSytleEntries);

		fontStyleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		defaultFontStyleSpinner.setAdapter(fontStyleAdapter);
		defaultFontStyleSpinner.setEntryValues(fontSytleEntryValues);

		defaultValue = "0";
		defaultFontStyleSpinner.setSelectionByValue(preferences.getString("FONT_STYLE",
				defaultValue));

		defaultFontStyleSpinner.setOnItemSelectedListener(new PreferencesOnItemSelectedListenerImpl(
				"FONT_STYLE", defaultValue));

		return rootLayout;
	}
}

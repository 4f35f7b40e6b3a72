/*
 * Builds the text-to-speech language panel. One spinner lists every locale in
 * TextToSpeechManager.AvailableLocals by display name, storing each locale encoded with
 * CustomBase64 as its preference value. The saved encoding is restored as the selection, and a
 * subclass of the shared listener both saves a new choice and passes the matching Locale to
 * TextToSpeechManager.setLanguage. Spinner positions, the two arrays and AvailableLocals all line
 * up by index.
 */
package com.branerex.perferences;

import android.content.Context;
import android.support.v7.appcompat.R;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.velmelia.common.utils.CustomBase64;
import com.branerex.manager.TextToSpeechManager;
import com.branerex.view.CustomSpinner;

import java.io.IOException;
import java.util.Locale;

public class TTSPreferencesView extends PreferencesView {

	public TTSPreferencesView(Context context) {
		super(context);
	}

	@Override
	public View createView(LayoutInflater inflater) {

		View rootLayout = inflater.inflate(R.layout.preference_tts, null, true);

		CustomSpinner ttsLanguageSpinner = (CustomSpinner) rootLayout
				.findViewById(R.id.ttsLanguageSpinner);

		String defaultValue = BraneRexPreferences.DEFAULT_TTS_LANGUAGE;

		String[] languageEntries = new String[TextToSpeechManager.AvailableLocals.size()];
		String[] languageValues = new String[TextToSpeechManager.AvailableLocals.size()];

		int i = 0;
		for (Locale locale : TextToSpeechManager.AvailableLocals) {
			try {
				// If encoding fails the slot stays null but i still advances, keeping later values
				// aligned with their labels.
				languageValues[i] = CustomBase64.encodeObject(locale);
			} catch (IOException e) {
				e.printStackTrace();
			}
			i++;
		}

		i = 0;
		for (Locale locale : TextToSpeechManager.AvailableLocals) {
			languageEntries[i] = locale.getDisplayName();
			i++;
		}

		ArrayAdapter<String> languageAdapter = new ArrayAdapter<String>(getContext(),
				android.R.layout.simple_spinner_item, languageEntries);

		languageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		ttsLanguageSpinner.setAdapter(languageAdapter);
		ttsLanguageSpinner.setEntryValues(languageValues);

		ttsLanguageSpinner.setSelectionByValue(preferences.getString("TTS_LANGUAGE",
				defaultValue));

		ttsLanguageSpinner
				.setOnItemSelectedListener(new MyPreferencesOnItemSelectedListenerImpl(
						"TTS_LANGUAGE", defaultValue));

		return rootLayout;
	}

	private class MyPreferencesOnItemSelectedListenerImpl extends PreferencesOnItemSelectedListenerImpl {

		public MyPreferencesOnItemSelectedListenerImpl(String preferenceKey, String defaultValue) {
			super(preferenceKey, defaultValue);
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			super.onItemSelected(parent, view, position, id);
			// Runs on every selection, even when super skipped the write because the value was
			// unchanged. position indexes AvailableLocals directly, so the list must not change
			// after the arrays were built.
			TextToSpeechManager.setLanguage(TextToSpeechManager.AvailableLocals.get(position));
		}
	}
}

/*
 * Owns one static text-to-speech engine shared by every caller. The caller first runs checkTTS,
 * then passes the result code from its activity result to attemptToCreateTTS, which builds the
 * engine or opens the installer. Initialisation ends asynchronously in onInit: it fills the list
 * of usable locales, applies the stored language and speaks any word queued by speak in the
 * meantime.
 */
package com.branerex.manager;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import com.velmelia.android.Trace;
import com.velmelia.common.utils.CustomBase64;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TextToSpeechManager {
	
	private static final String TAG = TextToSpeechManager.class.getName();
	private static TextToSpeech TTS;
	/**
	 * Holds the word requested before the engine was ready. Only the latest one is kept, because
	 * each early call overwrites it.
	 */
	private static String FIRST_WORD;
	/**
	 * Set false whenever a new engine is created and true only in a successful onInit, so speak
	 * queues words until then.
	 */
	private static boolean INITIALISED;
	/**
	 * Replaced after each successful initialisation with the locales available for both language
	 * and country, and empty before that.
	 */
	public static List<Locale> AvailableLocals = new ArrayList<Locale>();
	
	public static void checkTTS(Activity activity) {
		// Does nothing once an engine exists. The check result returns to the activity's
		// onActivityResult under request code 201.
		if (TTS == null) {
			Intent checkTTSIntent = new Intent();
			checkTTSIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
			try {
				activity.startActivityForResult(checkTTSIntent, 201);
			}
			catch(ActivityNotFoundException anfe) {
				Toast.makeText(activity, "Sorry, unable to start TTS", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	public static void attemptToCreateTTS(final Activity activity,int resultCode, final OnInitialisationSucceedListener initialisationSucceedListener) {
		// Any other result code, including a failed check, sends the user to install voice data
		// instead.
		if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
			INITIALISED = false;
			TTS = new TextToSpeech(activity.getApplicationContext(), new TextToSpeech.OnInitListener() {
				@Override
				public void onInit(int status) {
					if (status == TextToSpeech.SUCCESS) {
						INITIALISED = true;
						AvailableLocals = listAvailableLocals();
						String localeObj = PreferenceManager.getDefaultSharedPreferences(activity)
								.getString("TTS_LANGUAGE", "TTS_LANGUAGE");
						try {
							// The language is stored as a Base64-encoded serialized Locale. If it
							// cannot be read or its class cannot be found, the engine falls back
							// to US English.
							Locale locale = (Locale) CustomBase64.decodeToObject(localeObj);
							TTS.setLanguage(locale);
						} catch (IOException e) {
							TTS.setLanguage(Locale.US);
							e.printStackTrace();
						} catch (ClassNotFoundException e) {
							TTS.setLanguage(Locale.US);
							e.printStackTrace();
						}
						// The queued word is spoken once the engine is ready and then cleared, so
						// it is spoken only once.
						if (FIRST_WORD != null) {
							speak(FIRST_WORD);
							FIRST_WORD = null;
						}
						if(initialisationSucceedListener!= null){
							initialisationSucceedListener.onSucceed(AvailableLocals);
						}
						Trace.i(TAG, "TTS Installed.");
					}
					else if (status == TextToSpeech.ERROR) {
						Toast.makeText(activity, "Sorry! Initialise Text To Speech failed...", Toast.LENGTH_LONG).show();
					}
				}
			});
		}
		else {
			Intent installTTSIntent = new Intent();
			installTTSIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
			try {
				activity.startActivity(installTTSIntent);
			}
			catch(ActivityNotFoundException e) {
				Toast.makeText(activity, "Sorry! Install Text To Speech failed...", Toast.LENGTH_LONG).show();
				Trace.e(TAG, "Activity: INSTALL_TTS_DATA not found.", e);
			}
		}
	}
	
	/**
	 * Returns false when the engine is missing or not yet initialised and the word has been queued
	 * for initialisation.
	 * Returns true even when the engine reports ERROR. QUEUE_FLUSH cuts off anything still being
	 * spoken.
	 */
	public static boolean speak(String word) {
		boolean spoken = false;
		if (TTS == null || !INITIALISED) {
			FIRST_WORD = word;
		}
		else {
			int result = TTS.speak(word, TextToSpeech.QUEUE_FLUSH, null);
			if (TextToSpeech.ERROR == result)
				Trace.e(TAG, "TextToSpeech.ERROR");
			spoken = true;
		}
		return spoken;
	}
	
	@SuppressWarnings("deprecation")
	private static List<Locale> listAvailableLocals(){
		// Checks every locale the platform knows and keeps only those the engine reports as
		// available for both language and country. With no engine the list is empty.
		List<Locale> localeList = new ArrayList<Locale>();
		if (TTS != null) {
			Locale locales[] = Locale.getAvailableLocales();
			for (Locale locale : locales) {
				try {
					if (TextToSpeech.LANG_COUNTRY_AVAILABLE == TTS.isLanguageAvailable(locale)) {
						Trace.d(TAG, locale.getDisplayLanguage() + " | " + locale.getCountry() + " | " + locale.getDisplayName());
						localeList.add(locale);
					}
				} catch (IllegalArgumentException iae) {
					// skip locales the check rejects
				}
			}
		}
		return localeList;
	}

	/**
	 * Ignored until an engine has been created.
	 */
	public static void setLanguage(Locale locale) {
		if(TTS!= null){
			TTS.setLanguage(locale);
		}
	}
	
	public interface OnInitialisationSucceedListener{
		public void onSucceed(List<Locale> localList);
	}

}

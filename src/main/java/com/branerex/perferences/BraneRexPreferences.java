/*
 * Hosts the reader's settings screen. onCreate loads the default SharedPreferences, inflates the
 * preferences layout and stacks the settings views into its root layout, adding the text-to-speech
 * view only when TextToSpeechManager has available locales. While resumed, the activity listens
 * for preference changes and passes font and page-animation changes on to their managers; a font
 * or orientation change sets RESULT_OK. The nested enums and DEFAULT_ constants supply display
 * modes, fonts, sort orders and default preference values.
 */
package com.branerex.perferences;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.appcompat.R;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.velmelia.android.Trace;
import com.velmelia.common.utils.CustomBase64;
import com.branerex.BraneRexApplication;
import com.branerex.manager.FontManager;
import com.branerex.manager.PageChangingAnimationManager;
import com.branerex.manager.TextToSpeechManager;
import com.branerex.selection.GoogleTranslateFromLanguage;
import com.branerex.selection.GoogleTranslateToLanguage;
import com.branerex.selection.SelectionRegion;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class BraneRexPreferences extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Default shared preferences, fetched in onCreate. The change listener is registered on this
	 * same instance in onResume and removed in onPause, so edits made while paused are not
	 * reported.
	 */
	private SharedPreferences preferences;

	private LinearLayout rootLayout;
	
	public enum VocabularyWallpaperLocation {
		SYSTEM, SDCARD;
	}

	public enum DisplayMode {

		DayMode(Color.BLACK, Color.WHITE), NightMode(0xffbbbbbb, Color.BLACK), LightPagerMode(
				Color.BLACK, 0);

		private int textColor, backgroundColor;

		private DisplayMode(int textColor, int backgroundColor) {
			this.textColor = textColor;
			this.backgroundColor = backgroundColor;
		}

		public int getTextColor() {
			return textColor;
		}

		public int getBackgroundColor() {
			return backgroundColor;
		}
	}

	public static final String DEFAULT_DEFINITION_SELECTION_MODE = SelectionRegion.Options.All.name();
	

	public static final String DEFAULT_GOOGLE_TRANSLATE_FROM_LANGUAGE = GoogleTranslateFromLanguage.English.getCode();
	public static final String DEFAULT_GOOGLE_TRANSLATE_TO_LANGUAGE = GoogleTranslateToLanguage.Chinese_Simplified.getCode();

	
	public static final String DEFAULT_FONT = Font.SANS_SERIF.name();
	


	/**
	 * Holds Locale.US serialised by CustomBase64.encodeObject and is set once by the static block
	 * below. If encoding throws IOException, the stack trace is printed and the field keeps the
	 * empty string it started with.
	 */
	public static String DEFAULT_TTS_LANGUAGE;
	static {
		String localString = "";
		try {
			// default is English (US)
			Locale local = Locale.US;

			localString = CustomBase64.encodeObject(local);
		} catch (IOException e) {
			e.printStackTrace();
		}
		DEFAULT_TTS_LANGUAGE = localString;
	}

	public static final String DEFAULT_VOCABULARY_WALLPAPER_LOCATION = VocabularyWallpaperLocation.SYSTEM.name();


	
	/**
	 * Shared by every settings view added in onCreate and onActivityResult: full parent width,
	 * with height wrapped to the content.
	 */
	private static final ViewGroup.LayoutParams DEFAULT_LAYOUT_PARAMS = new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT);

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	

		preferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
	
		setContentView(R.layout.preferences);
		
		Button backButton = (Button) this.findViewById(R.id.backButton);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});
		
		// Kept as a field because onActivityResult appends the text-to-speech view to it later.
		rootLayout = (LinearLayout) this.findViewById(R.id.preferencesRootLayout);
		
	    rootLayout.addView(new ScreenPreferencesView(this), DEFAULT_LAYOUT_PARAMS);
	    rootLayout.addView(new DefinitionOptionsPreferencesView(this), DEFAULT_LAYOUT_PARAMS);
	    rootLayout.addView(new FontPreferencesView(this), DEFAULT_LAYOUT_PARAMS);
	    rootLayout.addView(new PageChangePreferencesView(this), DEFAULT_LAYOUT_PARAMS);

	    // With no locales yet, the TTS view is left out and TextToSpeechManager.checkTTS is called
	    // instead; the view can still be appended in onActivityResult after a successful
	    // initialisation.
	    if(TextToSpeechManager.AvailableLocals.size()>0)
	    {	
	    	rootLayout.addView(new TTSPreferencesView(this), DEFAULT_LAYOUT_PARAMS);
	    }
	    else{
	    	TextToSpeechManager.checkTTS(this);
	    }
	}

	public enum Font {
		SANS_SERIF("sans-serif"), SERIF("serif"), MONOSPACE("monospace");
		private String fontName;

		private Font(String fontName) {
			this.fontName = fontName;
		}
		
		public String getFontName()
		{
			return this.fontName;
		}

		/**
		 * Maps the font name to a built-in Typeface by string comparison. Each of the three
		 * constants matches one branch, so null comes back only for a name other than sans-serif,
		 * serif or monospace.
		 */
		public Typeface getTypeface() {
			Typeface font = null;
			if (!"default".equals(this.fontName)) {
				if ("sans-serif".equals(this.fontName)) {
					font = Typeface.SANS_SERIF;
				} else if ("serif".equals(this.fontName)) {
					font = Typeface.SERIF;
				} else if ("monospace".equals(this.fontName)) {
					font = Typeface.MONOSPACE;
				}
			}
			return font;
		}

	}

	public enum VocabularyWordSortBy {
		Alphabetic(R.string.by_alphabetic),
		CreateDateFirst(R.string.by_create_date_asc),
		CreateDateLast(R.string.by_create_date_desc),
		Random(R.string.random);
		
		private int stringId;
		
		private VocabularyWordSortBy(int stringId)
		{
			this.stringId = stringId;
		}
		
		/**
		 * Resolved from the application context on every call rather than stored, so the text
		 * follows whichever string resources are active at that moment.
		 */
		public String getDescription()
		{
			return BraneRexApplication.getContext().getResources().getString(stringId);  
		}
		
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		Trace.i("BraneRexPreferences", "onSharedPreferenceChanged: " + key);
		// FONT: re-read the stored value (default SANS_SERIF) and pass both the resolved font and
		// its raw string to FontManager before the result is set below.
		if(key.equals("FONT"))
		{
			String fontValue = preferences.getString("FONT", DEFAULT_FONT);
			FontManager.updatePreferenceFont(FontManager.getFont(fontValue), fontValue);
		}
		// Only orientation and font changes set RESULT_OK; other keys leave the result untouched.
		if (key.equals("ORIENTATION") || key.equals("FONT")) {
			this.setResult(RESULT_OK);
			Trace.i("BraneRexPreferences", "setResult: " + RESULT_OK);
		}	
		if(key.equals("PAGE_CHANGE_ANIMATION_DURATION"))
		{
			PageChangingAnimationManager.initAnimation();
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 201 is handled. The result code goes to
		// TextToSpeechManager.attemptToCreateTTS, whose success callback appends the TTS view when
		// the static AvailableLocals list, not the callback argument, is non-empty.
		switch (requestCode) {
		case 201:
			TextToSpeechManager.attemptToCreateTTS(this, resultCode, new TextToSpeechManager.OnInitialisationSucceedListener() {				
				@Override
				public void onSucceed(List<Locale> availableLocals) {
					if (TextToSpeechManager.AvailableLocals.size() > 0) {
						rootLayout.addView(new TTSPreferencesView(
								BraneRexPreferences.this), DEFAULT_LAYOUT_PARAMS);
					}
				}
			});
			Trace.d("onActivityResult", "attemptToCreateTTS");
			break;
		default:
			break;
		}
	}
	


	@Override
	protected void onResume() {
		super.onResume();
		preferences.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		preferences.unregisterOnSharedPreferenceChangeListener(this);
	}

}

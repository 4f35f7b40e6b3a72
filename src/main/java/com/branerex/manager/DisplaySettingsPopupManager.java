/*
 * Builds a bottom-anchored popup that adjusts a BookView's text size, line spacing, font,
 * bold/italic style, display mode, text and background colors, and screen brightness. Each change
 * is applied to the view or window immediately. The constructor seeds working fields from default
 * SharedPreferences and the current display mode. The control listeners in popupWindow() change
 * those shared fields. Dismissing the popup always persists display mode and brightness, but
 * writes size, spacing, font and style back only when some control marked them changed.
 */
package com.branerex.manager;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.support.v7.appcompat.R;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

import com.velmelia.android.Trace;
import com.velmelia.android.manager.CommonPopupManager;
import com.velmelia.common.io.FileUtils;
import com.branerex.BookActivity;
import com.branerex.BookActivity.ColorType;
import com.branerex.listener.ButtonOnTouchListener;
import com.branerex.perferences.PreferencesOnItemSelectedListenerImpl;
import com.branerex.perferences.PreferencesSpinner;
import com.branerex.perferences.BraneRexPreferences;
import com.branerex.perferences.BraneRexPreferences.DisplayMode;
import com.branerex.view.BookView;
import com.branerex.view.CustomSpinner;

public class DisplaySettingsPopupManager extends CommonPopupManager<BookView> {

	private static final String TAG = DisplaySettingsPopupManager.class.getName();
	/**
	 * Set by any size, spacing, font or style change; it gates the preferences write on dismiss,
	 * so opening and closing without edits leaves those four keys untouched.
	 */
	private boolean applyPreferencesSettingsRequired;

	/**
	 * The text-size buttons move this in steps of 2 and only while it is above 12 or below 38, so
	 * from the default 20 the reachable values run from 12 to 40.
	 */
	private int textSize;
	/**
	 * Extra spacing passed as the additive argument to setLineSpacing with a multiplier of 1.0;
	 * the buttons keep it between 0 and 22.
	 */
	private float lineSpace;
	private String fontValue;
	/**
	 * Holds one of the Typeface style constants NORMAL, BOLD, ITALIC or BOLD_ITALIC; the two
	 * checkboxes add or remove their half of the combination.
	 */
	private int fontStyle;

	private SharedPreferences preferences;

	/**
	 * Updated by the mode radio group, handed to the color picker and persisted on dismiss.
	 */
	private DisplayMode selectedDisplayMode;

	/**
	 * Kept as a field so the dismiss listener can read the final slider position.
	 */
	private SeekBar brightnessLocationBar;

	BookActivity activity;

	/**
	 * All four values are stored as strings, matching how the dismiss listener writes them back; a
	 * stored value that does not parse makes valueOf throw NumberFormatException here.
	 */
	public DisplaySettingsPopupManager(BookActivity activity, BookView view) {
		super(activity, view);
		this.activity = activity;
		this.preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		this.selectedDisplayMode = ApplicationManager.getDisplayMode();
		this.textSize = Integer.valueOf(preferences.getString("TEXT_SIZE", "20"));
		this.lineSpace = Float.valueOf(preferences.getString("LINE_SPACING", "0"));
		this.fontValue = preferences.getString("FONT", BraneRexPreferences.DEFAULT_FONT);
		this.fontStyle = Integer.valueOf(preferences.getString("FONT_STYLE", "0"));
	}

	/**
	 * Each call inflates a fresh layout, wires every control to the shared fields, replaces popUp,
	 * shows it at the bottom of the screen and returns it.
	 */
	public PopupWindow popupWindow() {

		final View layout = inflater.inflate(R.layout.display_settings, null, true);

		ImageButton decreaseTextSizeImageButton = (ImageButton) layout
				.findViewById(R.id.decreaseTextSizeImageButton);
		decreaseTextSizeImageButton.setOnTouchListener(new ButtonOnTouchListener());
		decreaseTextSizeImageButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Example: 20 becomes 18; at 12 the click does nothing.
				if ( textSize > 12 ) {
					textSize -= 2;
					view.setTextSize(textSize);
					applyPreferencesSettingsRequired = true;
				}
			}
		});
		
		ImageButton increaseTextSizeImageButton = (ImageButton) layout
				.findViewById(R.id.increaseTextSizeImageButton);
		increaseTextSizeImageButton.setOnTouchListener(new ButtonOnTouchListener());
		increaseTextSizeImageButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if ( textSize < 38 ) {
					textSize += 2;
					view.setTextSize(textSize);
					applyPreferencesSettingsRequired = true;
				}
			}
		});
		
		ImageButton decreaseLineSpaceImageButton = (ImageButton) layout
				.findViewById(R.id.decreaseLineSpaceImageButton);
		decreaseLineSpaceImageButton.setOnTouchListener(new ButtonOnTouchListener());
		decreaseLineSpaceImageButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Below 2 there is nothing to subtract, so the click is ignored.
				if ( lineSpace < 2 ) {
					return;
				}
				lineSpace -= 2;
				// An odd value such as 3 would drop to 1; it is snapped to 0 instead.
				if ( lineSpace == 1 ) {
					lineSpace = 0;
				}
				view.setLineSpacing(lineSpace, 1.0f);
				applyPreferencesSettingsRequired = true;
			}
		});
		
		ImageButton increaseLineSpaceImageButton = (ImageButton) layout
				.findViewById(R.id.increaseLineSpaceImageButton);
		increaseLineSpaceImageButton.setOnTouchListener(new ButtonOnTouchListener());
		increaseLineSpaceImageButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Example: from 20 one click reaches 22, after which further clicks are ignored.
				if ( lineSpace >= 22 ) {
					return;
				}
				lineSpace += 2;
				view.setLineSpacing(lineSpace, 1.0f);
				applyPreferencesSettingsRequired = true;
			}
		});

		PreferencesSpinner fontSpinner = (PreferencesSpinner) layout.findViewById(R.id.fontSpinner);
		// The custom font files are rescanned on every open and stored in the static field, so the
		// list reflects the files present at that moment.
		FontManager.CUSTOM_FONT_FILES = FontManager.findCustomFontFiles();
		// Built-in fonts fill the first slots and custom files follow. Entries are display names;
		// values are what gets stored under FONT: the enum name for built-ins and the file name
		// for custom fonts. Example: 3 built-ins and 2 files give 5 slots, with the files at 3 and
		// 4.
		String[] fontEntries = new String[BraneRexPreferences.Font.values().length + FontManager.CUSTOM_FONT_FILES.length];
		String[] fontValues = new String[fontEntries.length];
		int i=0;
		for(BraneRexPreferences.Font font : BraneRexPreferences.Font.values()) {
			fontEntries[i] = font.getFontName();
			fontValues[i] = font.name();
			i++;
		}
		for(int j=0; j<FontManager.CUSTOM_FONT_FILES.length; j++) {
			String fontFileName = FontManager.CUSTOM_FONT_FILES[j].getName();
			// After the first loop i equals the built-in count, so custom fonts start right after
			// them.
			fontEntries[i + j] = FileUtils.getName(fontFileName);
			fontValues[i + j] = fontFileName;
		}
		fontSpinner.configure(fontEntries, fontValues, "FONT", BraneRexPreferences.DEFAULT_FONT);
		fontSpinner.setOnItemSelectedListener(new FontChangedListener(
				"FONT", BraneRexPreferences.DEFAULT_FONT));

		CheckBox boldStyleCheckBox = (CheckBox) layout.findViewById(R.id.boldStyleCheckBox);
		// The initial state is set before the listener is attached, so restoring the saved style
		// does not trigger a change or mark the settings dirty.
		boldStyleCheckBox.setChecked(fontStyle == Typeface.BOLD || fontStyle == Typeface.BOLD_ITALIC);
		boldStyleCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The two ifs run in sequence, but the first result never matches the second test,
				// so at most one transition applies; for example ITALIC plus bold becomes
				// BOLD_ITALIC.
				if ( isChecked ) {
					if ( fontStyle == Typeface.NORMAL ) {
						fontStyle = Typeface.BOLD;
					}
					if ( fontStyle == Typeface.ITALIC) {
						fontStyle = Typeface.BOLD_ITALIC;
					}
				} else {
					if ( fontStyle == Typeface.BOLD ) {
						fontStyle = Typeface.NORMAL;
					}
					if ( fontStyle == Typeface.BOLD_ITALIC) {
						fontStyle = Typeface.ITALIC;
					}
				}
				applyPreferencesSettingsRequired = true;
				// Reapplies the current font with the combined style so the preview updates at
				// once.
				view.setTypeface(FontManager.getFont(fontValue), fontStyle);
			}
		});
		
		CheckBox italicStyleCheckBox = (CheckBox) layout.findViewById(R.id.italicStyleCheckBox);
		italicStyleCheckBox.setChecked(fontStyle == Typeface.ITALIC || fontStyle == Typeface.BOLD_ITALIC);
		italicStyleCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Mirrors the bold logic: checking turns NORMAL into ITALIC or BOLD into
				// BOLD_ITALIC, and unchecking reverses it.
				if ( isChecked ) {
					if ( fontStyle == Typeface.NORMAL ) {
						fontStyle = Typeface.ITALIC;
					}
					if ( fontStyle == Typeface.BOLD) {
						fontStyle = Typeface.BOLD_ITALIC;
					}
				} else {
					if ( fontStyle == Typeface.ITALIC ) {
						fontStyle = Typeface.NORMAL;
					}
					if ( fontStyle == Typeface.BOLD_ITALIC) {
						fontStyle = Typeface.BOLD;
					}
				}
				applyPreferencesSettingsRequired = true;
				view.setTypeface(FontManager.getFont(fontValue), fontStyle);
			}
		});
		
		// Toggles between the size/spacing controls and the font controls
		ImageButton moreButton = (ImageButton)layout.findViewById(R.id.moreButton);
		moreButton.setOnTouchListener(new ButtonOnTouchListener());
		moreButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Whether the text-size row is visible decides which half is showing, so each
				// click swaps the two groups.
				boolean showSecondView = layout.findViewById(R.id.decreaseTextSizeLayout).getVisibility() == View.VISIBLE;
				if ( showSecondView ) {
					(layout.findViewById(R.id.decreaseTextSizeLayout)).setVisibility(View.GONE);
					(layout.findViewById(R.id.decreaseLineSpaceLayout)).setVisibility(View.GONE);
					(layout.findViewById(R.id.fontSpinner)).setVisibility(View.VISIBLE);
					(layout.findViewById(R.id.fontAndStyleLayout)).setVisibility(View.VISIBLE);
				} else {
					(layout.findViewById(R.id.decreaseTextSizeLayout)).setVisibility(View.VISIBLE);
					(layout.findViewById(R.id.decreaseLineSpaceLayout)).setVisibility(View.VISIBLE);
					(layout.findViewById(R.id.fontSpinner)).setVisibility(View.GONE);
					(layout.findViewById(R.id.fontAndStyleLayout)).setVisibility(View.GONE);
				}
			}
		});

		RadioGroup displayModeRadioGroup = (RadioGroup) layout.findViewById(R.id.dayNightModeRadioGroup);
		// The radio button is checked before the listener is attached, so showing the current mode
		// does not call changeDayNightMode. Any mode outside the three cases throws.
		switch(selectedDisplayMode) {
			case DayMode:
				displayModeRadioGroup.check(R.id.dayModeRadioButton);
				break;
			case NightMode:
				displayModeRadioGroup.check(R.id.nightModeRadioButton);
				break;
			case LightPagerMode:
				displayModeRadioGroup.check(R.id.lightPaperModeRadioButton);
				break;
			default:
				throw new IllegalArgumentException("Display Mode not found.");
		}
		if ( BraneRexPreferences.DisplayMode.DayMode.equals(ApplicationManager.getDisplayMode()) ) {
			displayModeRadioGroup.check(R.id.dayModeRadioButton);
		}

		displayModeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
			public void onCheckedChanged(RadioGroup group, int checkedId) {

				// Each branch applies the mode to the activity immediately and records it so the
				// dismiss listener persists the last choice.
				int checkedRadioButton = group.getCheckedRadioButtonId();

				switch(checkedRadioButton) {
					case R.id.nightModeRadioButton:
						activity.changeDayNightMode(BraneRexPreferences.DisplayMode.NightMode);
						selectedDisplayMode = BraneRexPreferences.DisplayMode.NightMode;
						break;
					case R.id.lightPaperModeRadioButton:
						activity.changeDayNightMode(BraneRexPreferences.DisplayMode.LightPagerMode);
						selectedDisplayMode = BraneRexPreferences.DisplayMode.LightPagerMode;
						break;
					case R.id.dayModeRadioButton:
						activity.changeDayNightMode(BraneRexPreferences.DisplayMode.DayMode);
						selectedDisplayMode = BraneRexPreferences.DisplayMode.DayMode;
						break;
				}
			}
		});

		ImageButton displayModeSettingsButton = (ImageButton) layout.findViewById(R.id.displayModeSettingsButton);
		displayModeSettingsButton.setOnTouchListener(new ButtonOnTouchListener());
		displayModeSettingsButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The picker opens for the mode currently selected in the popup and sits at the
				// bottom without dimming, so the book stays visible while colors are previewed.
				DisplaySettingsColorPickerDialog colorPickerDialog =
						new DisplaySettingsColorPickerDialog(activity, selectedDisplayMode);

				colorPickerDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				colorPickerDialog.getWindow().setGravity(Gravity.BOTTOM);

				colorPickerDialog.setOnTextBackgroundColorChangedListener(
				    new DisplaySettingsColorPickerDialog.OnTextBackgroundColorChangedListener() {

				    // Each color pick is previewed directly on the view; only confirmation
				    // reapplies the whole mode through the activity.
				    public void onTextBackgroundColorChanged(ColorType colorType, int color) {
				    	Trace.d(TAG, "Color: " + Integer.toHexString(color));
				    	switch(colorType) {
							case Text:
								view.setTextColor(color);
								break;
							case Background:
								view.setBackgroundColor(color);
								break;
				    	}
				    }
				});
				
				colorPickerDialog.setOnTextBackgroundColorChangeConfirmedListener(
						new DisplaySettingsColorPickerDialog.OnTextBackgroundColorChangeConfirmedListener() {

							public void onTextBackgroundColorConfirmed(DisplayMode displayMode) {
								activity.changeDayNightMode(displayMode);
							}
				});
				
				colorPickerDialog.show();
			}
		});

		// Brightness location bar
		brightnessLocationBar = (SeekBar) layout.findViewById(R.id.brightnessLocationBar);
		// Progress is offset by 20 from brightness, so the slider's 0 to 150 maps to brightness 20
		// to 170. Example: a stored brightness of 100 shows as progress 80.
		brightnessLocationBar.setMax(150);
		// The progress is set before the listener is attached, so the initial position does not
		// reapply brightness.
		brightnessLocationBar.setProgress(ApplicationManager.getBrightness() - 20);
		brightnessLocationBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// fromUser is not checked, so any progress change, whether from a touch or from
				// code, is applied to the activity window right away.
				ApplicationManager.setBrightness(progress + 20, activity.getWindow());
				Trace.d(TAG, "progress:" + progress);
			}
		});
		
		// Passing true makes the popup focusable. A non-null background together with
		// outside-touchable lets touches outside the popup dismiss it, which triggers the
		// persistence below.
		this.popUp = new PopupWindow(layout, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, true);
		this.popUp.setAnimationStyle(R.style.PopupWindowAnimation);
		this.popUp.setBackgroundDrawable(new BitmapDrawable((Resources)null));
		this.popUp.setOutsideTouchable(true);
		this.popUp.setOnDismissListener(new PopupWindow.OnDismissListener() {			
			public void onDismiss() {
				// Mode and brightness are saved on every dismiss, whether or not they changed.
				ApplicationManager.persistDisplayMode(selectedDisplayMode);
				
				// The 20 offset is added back so the persisted value is in brightness units, not
				// slider units.
				ApplicationManager.persistBrightness(brightnessLocationBar.getProgress() + 20);
				
				if ( applyPreferencesSettingsRequired ) {
					Editor editor = preferences.edit();					
	
					editor.putString("TEXT_SIZE", String.valueOf(textSize));
					editor.putString("LINE_SPACING", String.valueOf(lineSpace));
					editor.putString("FONT", fontValue);
					FontManager.updatePreferenceFont(
							view.getTypeface(), fontValue);
					editor.putString("FONT_STYLE", String.valueOf(fontStyle));
					
					// commit writes synchronously, so the new values are stored by the time the
					// dismiss handler returns.
					editor.commit();
				}
			}
		});
		this.popUp.showAtLocation(layout, Gravity.BOTTOM, 0, 0);

		return popUp;
	}

	/**
	 * Applies a spinner font choice to the view and the shared fontValue, marking settings dirty
	 * only when the value differs from the current font.
	 */
	private class FontChangedListener extends PreferencesOnItemSelectedListenerImpl {

		public FontChangedListener(String preferenceKey, String defaultValue) {
			super(preferenceKey, defaultValue);			
		}

		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			CustomSpinner spinner = (CustomSpinner) parent;
			String font = spinner.getSelectedValue(position);
			// A selection equal to the current font, such as the one already in place, changes
			// nothing and leaves the dirty flag alone.
			if ( !font.equals(fontValue) ) {
				fontValue = font;
				applyPreferencesSettingsRequired = true;
				// The outer instance is named explicitly because the method's view parameter
				// shadows the inherited view field.
				DisplaySettingsPopupManager.this.view.setTypeface(FontManager.getFont(font), fontStyle);
			}
		}
	}
}

/*
 * Stores and reads the app's settings in the default SharedPreferences and in the system Settings
 * provider, and builds the dialogs and intents that activities use. retainSystemDefaultSettings
 * copies the system screen timeout and brightness into static fields. applyPreferenceSettings then
 * writes the saved timeout to the system and applies the saved brightness to one window.
 * restoreSystemDefaultSettings writes the captured timeout back to the system. Each persist method
 * and its getter share a preference key string, so renaming a key in one place breaks the pair.
 * Every method is static and gets its Context from BraneRexApplication.getContext().
 */
package com.branerex.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.support.v7.appcompat.R;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.EditText;

import com.velmelia.android.Trace;
import com.velmelia.common.io.FileFormat;
import com.velmelia.common.io.FileUtils;
import com.branerex.BookActivity.ColorType;
import com.branerex.BraneRexActivity;
import com.branerex.BraneRexApplication;
import com.branerex.bookmark.ManualBookmark.HighlightStyle;
import com.branerex.mobi.MobiFile;
import com.branerex.perferences.BraneRexPreferences;
import com.branerex.perferences.BraneRexPreferences.DisplayMode;
import com.branerex.perferences.BraneRexPreferences.VocabularyWallpaperLocation;
import com.branerex.utils.Constants;

import java.io.File;

public class ApplicationManager {
	
	/**
	 * System screen-off timeout in seconds, captured by retainSystemDefaultSettings and written
	 * back by restoreSystemDefaultSettings; it stays 0 until the capture runs.
	 */
	public static int SCREEN_TIMEOUT_DEFAULT_VALUE = 0;
	/**
	 * System brightness on the 0..255 scale; getBrightness uses it as the fallback when no
	 * brightness has been saved, so it reads 0 if retainSystemDefaultSettings has not run yet.
	 */
	public static int BRIGHTNESS_DEFAULT_VALUE = 0;
	
	private final static String TAG = ApplicationManager.class.getName();
	
	public static void retainSystemDefaultSettings() {
		// Call this before the first setTimeout, or the value captured is the app's own timeout
		// rather than the system one.
		SCREEN_TIMEOUT_DEFAULT_VALUE = getDefaultTimeout();
		
		// A zero can come from a missing setting or from a system value under 1000 ms cut to 0 by
		// getDefaultTimeout. The 60-second substitute stops restore from writing a zero timeout.
		if (SCREEN_TIMEOUT_DEFAULT_VALUE == 0) {
			Trace.e(TAG, "User Default Timeout is zero.");
			SCREEN_TIMEOUT_DEFAULT_VALUE = 60;
		}
		
		BRIGHTNESS_DEFAULT_VALUE = getDefaultBrightness();

		Trace.i(TAG, "Screen_timeout_default_value:" + SCREEN_TIMEOUT_DEFAULT_VALUE + ", Brightness default value:" + BRIGHTNESS_DEFAULT_VALUE);
	}
	
	public static void restoreSystemDefaultSettings(Window window) {
		if (SCREEN_TIMEOUT_DEFAULT_VALUE == 0) {
			Trace.e(TAG, "SCREEN_TIMEOUT_DEFAULT_VALUE is set to zero.");
		}
		
		// Only the timeout is restored, because setBrightness changes just the window's attributes
		// and never the system setting.
		setTimeout(SCREEN_TIMEOUT_DEFAULT_VALUE);
	}
	
	public static void applyPreferenceSettings(Window window) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(BraneRexApplication.getContext());
		
		// The timeout is stored as a string of seconds. The default "120" becomes 120000 ms in
		// setTimeout, and a non-numeric stored value makes Integer.valueOf throw
		// NumberFormatException.
		String timeout =  pref.getString("SCREEN_TIMEOUT", "120");
		int brightness = getBrightness();

		setTimeout(Integer.valueOf(timeout));
		setBrightness(brightness, window);
	}
	
	public static void persistErrorCaughtStatus(String error) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(BraneRexApplication.getContext());
		Editor editor = pref.edit();
		editor.putString("ERROR_CAUGHT", error);
		// commit() writes to disk synchronously on the calling thread; its boolean result is
		// ignored.
		editor.commit();
	}
	
	public static void setTimeout(int timeout){
		// SCREEN_OFF_TIMEOUT is in milliseconds, so seconds are multiplied by 1000, e.g. 30
		// becomes 30000. This changes the device-wide setting, not just this app's window.
		Settings.System.putInt(BraneRexApplication.getContext().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, timeout * 1000);
		Trace.i(TAG, "setTimeout:" + timeout + " seconds");
	}
	
	public static int getDefaultTimeout(){
		int timeout = 0;
		try {
			timeout = Settings.System.getInt(BraneRexApplication.getContext().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
		} catch (SettingNotFoundException e) {
			Trace.e(TAG, e.getMessage());
		}
		// Integer division turns milliseconds into whole seconds, e.g. 30000 gives 30 and 1500
		// gives 1. A missing setting leaves timeout at 0 and returns 0.
		return timeout/1000;
	}
	
	public static int getBrightness() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(BraneRexApplication.getContext());
		int value = pref.getInt("SCREEN_BRIGHTNESS", BRIGHTNESS_DEFAULT_VALUE);
		Trace.i(TAG, "getBrightness:" + value);
		return value;
	}
	
	public static void setBrightness(int value, Window window){
		LayoutParams params = window.getAttributes();
		// Maps the 0..255 system scale onto the window's 0..1 brightness, e.g. 128 gives about
		// 0.502 and 255 gives 1.0. It overrides brightness only while this window is shown.
		params.screenBrightness = value/255f;
		window.setAttributes(params);
		Trace.i(TAG, "setBrightness:" + value + " | " + value / 255f);
	}
	
	public static void persistBrightness(int value) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(BraneRexApplication.getContext());
		Editor editor = pref.edit();
		editor.putInt("SCREEN_BRIGHTNESS", value);
		editor.commit();
		Trace.i(TAG, "persistBrightness:" + value);
	}
	
	public static int getDefaultBrightness(){
		int brightness = 0;
		try {
			// Returns the raw 0..255 system value, or 0 when the setting is missing.
			brightness = Settings.System.getInt(BraneRexApplication.getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
		} catch (SettingNotFoundException e) {
			Trace.e(TAG, e.getMessage());
		}
		return brightness;
	}
	
	public static DisplayMode getDisplayMode() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(BraneRexApplication.getContext());
		String value =  pref.getString("DISPLAY_MODE", DisplayMode.LightPagerMode.toString());
		// valueOf matches on the enum constant name, so the value persistDisplayMode stores
		// round-trips only while toString returns that name. An unknown stored string throws
		// IllegalArgumentException.
		return DisplayMode.valueOf(value);
	}
	
	public static int getDisplayColor(final DisplayMode displayMode, final ColorType colorType) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(BraneRexApplication.getContext());
		
		// All five colours are read on every call, whichever mode is asked for. Each falls back to
		// the colour the DisplayMode constant defines.
		int dayModeTextColor = pref.getInt("DAY_MODE_TEXT_COLOR", DisplayMode.DayMode.getTextColor());
		int nightModeTextColor = pref.getInt("NIGHT_MODE_TEXT_COLOR", DisplayMode.NightMode.getTextColor());
		int lightPaperModeTextColor = pref.getInt("LIGHT_PAPER_MODE_TEXT_COLOR", DisplayMode.LightPagerMode.getTextColor());
		
		int dayModeBgColor = pref.getInt("DAY_MODE_BACKGROUND_COLOR", DisplayMode.DayMode.getBackgroundColor());
		int nightModeBgColor = pref.getInt("NIGHT_MODE_BACKGROUND_COLOR", DisplayMode.NightMode.getBackgroundColor());
		
		int returnColor = 0;
		switch (displayMode) {
		case DayMode:
			// Any colorType other than Text, null included, selects the background colour, because
			// Text.equals(null) is false.
			returnColor = ColorType.Text.equals(colorType) ? dayModeTextColor : dayModeBgColor;
			break;
		case NightMode:
			returnColor = ColorType.Text.equals(colorType) ? nightModeTextColor : nightModeBgColor;
			break;
		case LightPagerMode:
			// Light paper mode has no background colour of its own.
			returnColor = ColorType.Text.equals(colorType) ? lightPaperModeTextColor : 0;
			break;
		default:
			throw new IllegalArgumentException("Unhandled DisplayMode.");
		}
		return returnColor;
	}
	
	public static void persistHighlightStyle(final HighlightStyle hlStyle) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(BraneRexApplication.getContext());
		Editor editor = pref.edit();
		editor.putString("HIGHLIGHT_STYLE", hlStyle.toString());
		editor.commit();
		Trace.i(TAG, "persistHighlightStyle:" + hlStyle + ", toString:" + hlStyle.toString());
	}
	
	public static HighlightStyle getHighlightStyle() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(BraneRexApplication.getContext());
		final String value = pref.getString("HIGHLIGHT_STYLE", HighlightStyle.None.toString());
		// Same round trip as getDisplayMode. The default is None when nothing has been persisted.
		return HighlightStyle.valueOf(value);
	}
	
	public static int getHighlightColour(final HighlightStyle hlStyle) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(BraneRexApplication.getContext());

		int colour = 0;
		// A null hlStyle throws NullPointerException at the switch.
		switch (hlStyle) {
			case None:
				// None reads the same key and default as Skthrough, so both styles always return
				// the same colour.
				colour = pref.getInt("SKTHROUGH_COLOUR_1", HighlightStyle.Skthrough.getColour());
				break;
			case BgColour1:
				colour = pref.getInt("HIGHLIGHT_COLOUR_1", HighlightStyle.BgColour1.getColour());
				break;
			case BgColour2:
				colour = pref.getInt("HIGHLIGHT_COLOUR_2", HighlightStyle.BgColour2.getColour());
				break;
			case BgColour3:
				colour = pref.getInt("HIGHLIGHT_COLOUR_3", HighlightStyle.BgColour3.getColour());
				break;
			case Underline:
				colour = pref.getInt("UNDERLINE_COLOUR_1", HighlightStyle.Underline.getColour());
				break;
			case Skthrough:
				colour = pref.getInt("SKTHROUGH_COLOUR_1", HighlightStyle.Skthrough.getColour());
				break;
			default:
				throw new IllegalArgumentException("Unhandled DisplayMode.");
		}
		
		return colour;
	}
	
	public static int getVocabuaryDisplayColor(final ColorType colorType) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(BraneRexApplication.getContext());
		
		// Each colour is a packed ARGB int stored with putInt. A missing key returns the literal
		// default shown.
		int textColor = pref.getInt("VOCABULARY_WORD_COLOR", -766900);
		int bgColor = pref.getInt("VOCABULARY_BACKGROUND_COLOR", 1006632959);
		
		// As in getDisplayColor, any colorType other than Text returns the background colour.
		return ColorType.Text.equals(colorType) ? textColor : bgColor;
	}
	
	public static int getDefinitionDisplayColor(final ColorType colorType) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(BraneRexApplication.getContext());
		
		int textColor = pref.getInt("DEFINITION_TEXT_COLOR", -3355444);
		int bgColor = pref.getInt("DEFINITION_BACKGROUND_COLOR", -15658735);
		
		return ColorType.Text.equals(colorType) ? textColor : bgColor;
	}

	public static VocabularyWallpaperLocation getVocabuaryWallpaperLocation() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(BraneRexApplication.getContext());
		final String value = pref.getString("VOCABULARY_WALLPAPER_LOCATION", BraneRexPreferences.DEFAULT_VOCABULARY_WALLPAPER_LOCATION);
		// Throws IllegalArgumentException if the stored string is not a
		// VocabularyWallpaperLocation constant name.
		return VocabularyWallpaperLocation.valueOf(value);
	}
	
	public static String getVocabuaryWallpaperSdcardPath() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(BraneRexApplication.getContext());
		// The default is the DCIM folder under Constants.SDCARD_DIRECTORY_PATH, joined with the
		// platform file separator.
		return pref.getString("VOCABULARY_WALLPAPER_SDCARD_PATH", Constants.SDCARD_DIRECTORY_PATH + File.separator + "DCIM");
	}
	
	public static int getDefinitionTextSize() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(BraneRexApplication.getContext());
		// Stored as a string and parsed on each call, so a non-numeric value throws
		// NumberFormatException.
		return Integer.parseInt(pref.getString("DEFINITION_TEXT_SIZE", "20"));
	}
	
	public static int getDefinitionLineSpacing() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(BraneRexApplication.getContext());
		return Integer.parseInt(pref.getString("DEFINITION_LINE_SPACING", "1"));
	}
	
	public static void persistDisplayMode(final DisplayMode displayMode) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(BraneRexApplication.getContext());
		Editor editor = pref.edit();
		editor.putString("DISPLAY_MODE", displayMode.toString());
		editor.commit();
		Trace.i(TAG, "persistDisplayMode:" + displayMode + ", toString:" + displayMode.toString());
	}
	
	public static float getExplanationWindowHeightRatio() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(BraneRexApplication.getContext());
		// Returns 0f until persistExplanationWindowHeightRatio has stored a value.
		return pref.getFloat("EXPLANATION_WH_RATIO", 0f);
	}
	
	public static void persistExplanationWindowHeightRatio(final float ratio) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(BraneRexApplication.getContext());
		Editor editor = pref.edit();
		editor.putFloat("EXPLANATION_WH_RATIO", ratio);
		editor.commit();
		Trace.i(TAG, "persistExplanationWindowHeightRatio:" + ratio);
	}
	
	public static String getDefinitionSelectionMode() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(BraneRexApplication.getContext());
		return pref.getString("DEFINITION_SELECTION_MODE", BraneRexPreferences.DEFAULT_DEFINITION_SELECTION_MODE);
	}
	
	public static String getGoogleTranslateFromLanguage() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(BraneRexApplication.getContext());
		return pref.getString("GOOGLE_TRANSLATE_FROM_LANGUAGE", BraneRexPreferences.DEFAULT_GOOGLE_TRANSLATE_FROM_LANGUAGE);
	}
	
	public static String getGoogleTranslateToLanguage() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(BraneRexApplication.getContext());
		return pref.getString("GOOGLE_TRANSLATE_TO_LANGUAGE", BraneRexPreferences.DEFAULT_GOOGLE_TRANSLATE_TO_LANGUAGE);
	}
	
	public static void gotoHome(final Activity activity) {
		Intent intent = new Intent(activity, BraneRexActivity.class);
		// CLEAR_TOP finishes the activities above an existing BraneRexActivity in the task instead
		// of stacking a new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Runs inside the caller's task, so activity does not need to be finished first.
		activity.startActivity(intent);
	}
	
	public static void sendEmail(final Activity activity, final String[] buyerMails, final String subject, final String content, final String from) {
	    Intent sendIntent = new Intent(Intent.ACTION_SEND);
	    sendIntent.putExtra(Intent.EXTRA_EMAIL, buyerMails);
	    sendIntent.putExtra(Intent.EXTRA_TEXT, content);
	    sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
	    sendIntent.putExtra(Intent.EXTRA_CC, from);
	    sendIntent.setType("text/plain");
	    // Shows the system chooser every time instead of opening a default mail app directly.
	    activity.startActivity(Intent.createChooser(sendIntent, "Email"));
	}
	
	public static void popupInformDialog(final Activity activity, final String title, final String message) {
		// The default listener only cancels the dialog, so OK simply closes it.
		popupInformDialog(activity, title, message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();		
			}
		});
	}
	
	public static void popupInformDialog(final Activity activity, final String title, final String message, final DialogInterface.OnClickListener onClickListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setCancelable(true);
		builder.setIcon(android.R.drawable.ic_menu_info_details);
		builder.setPositiveButton(android.R.string.ok, onClickListener);
		builder.create().show();
	}
	
	public static void popupQuestionDialog(final Activity activity, final int titleId, final int messageId, final DialogInterface.OnClickListener onPositiveButtonClickedListener) {
		// A titleId of -1 gives a null title, so the dialog is shown without one; messageId must
		// always be a valid resource.
		popupQuestionDialog(activity, (titleId == -1 ? null : activity.getResources().getString(titleId)), 
				activity.getResources().getString(messageId), onPositiveButtonClickedListener);
	}
	
	public static void popupQuestionDialog(final Activity activity, final String title, final String message, final DialogInterface.OnClickListener onPositiveButtonClickedListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setCancelable(true);
		builder.setIcon(android.R.drawable.ic_menu_help);
		builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Lets callers pass null when Yes should only close the dialog.
				if (onPositiveButtonClickedListener != null) {
					onPositiveButtonClickedListener.onClick(dialog, which);
				}
			}
		});
		builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// No only cancels; the caller is never told which button was chosen.
				dialog.cancel();
			}
		});
		builder.create().show();
	}
	
	public static void popupErrorDialog(final Activity activity, final int textId) {
		popupErrorDialog(activity, activity.getResources().getString(textId));
	}
	
	public static void popupErrorDialog(final Activity activity, final String message) {
		// The dialog is built first and configured through its setters, with a single neutral
		// Close button that cancels it.
		AlertDialog alertDialog = new AlertDialog.Builder(activity).create();

		alertDialog.setTitle(activity.getResources().getString(R.string.error));
		alertDialog.setMessage(message);
		alertDialog.setIcon(android.R.drawable.ic_dialog_info);
		alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, activity.getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		
		alertDialog.show();
	}
	
	public static Intent getIntentByFilePath(final String fullPath) {
		// Only the extension decides the intent. The intent carries an action and no data, so the
		// caller must add the file location.
		return getIntentByFileFormat(FileUtils.getFileExtenstion(fullPath));
	}
	
	public static Intent getIntentByFileFormat(final String fileExt) {
		Intent intent = new Intent();
		
		// The checks run in order and ignore case, e.g. "EPUB" gives ReadEpub and "pdf" falls
		// through to ReadTxt. Any unrecognised extension is opened as text.
		if (FileFormat.EPUB.equalsIgnoreCase(fileExt)) {
			intent.setAction("com.branerex.action.ReadEpub");
		} else if (MobiFile.isMobiFormat(fileExt)) {
			intent.setAction("com.branerex.action.ReadMobi");
		} else if (FileFormat.UMD.equalsIgnoreCase(fileExt)) {
			intent.setAction("com.branerex.action.ReadUmd");
		} else {
			intent.setAction("com.branerex.action.ReadTxt");
		}
		
		return intent;
	}
	
	public static int getIconIdByFileFormat(final String fileFormat) {
		// Unlike getIntentByFileFormat, an unrecognised format gets its own icon instead of the
		// txt one.
		int icon = R.drawable.file_unknow;

		if (FileFormat.TXT.equalsIgnoreCase(fileFormat)) {
			icon = R.drawable.file_txt;
		} else if (FileFormat.EPUB.equalsIgnoreCase(fileFormat)) {
			icon = R.drawable.file_epub;
		} else if (MobiFile.isMobiFormat(fileFormat)) {
			icon = R.drawable.file_mobi;
		} else if (FileFormat.UMD.equalsIgnoreCase(fileFormat)) {
			icon = R.drawable.file_umd;
		}

		return icon;
	}
	
	public static void showWordTextOptionsDialog(final Activity activity, final EditText wordTxt, final DialogInterface.OnClickListener onClickListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setIcon(android.R.drawable.ic_menu_more);
		builder.setTitle(R.string.option);
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});
		// The list has a single paste entry, so onClickListener receives which == 0 when it is
		// tapped.
		final CharSequence[] items = {activity.getResources().getString(android.R.string.paste)};
		builder.setItems(items, onClickListener);
		
		AlertDialog alert = builder.create();
		// Sets the dialog's own window to fullscreen so showing it does not bring back the status
		// bar.
		alert.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		alert.show();
	}
	
	public static ProgressDialog showLoadingDialog(final Activity activity) {
		// Uses an empty title and the loading string followed by " ...".
		return showLoadingDialog(activity, "", activity.getString(R.string.loading) + " ...");
	}
	
	/**
	 * Show loading dialog which can't be cancelled by user.
	 */
	public static ProgressDialog showLoadingDialog(final Activity activity, final String title, final String message) {
		// The last argument makes the progress indeterminate, since no amount of progress is
		// known.
		ProgressDialog mProgressDialog = ProgressDialog.show(activity, title, message, true);
		
		mProgressDialog.setOnKeyListener(new OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Returning true consumes the first Back or Search press, so the dialog is not
				// dismissed. Repeat events return false and go on to the default handling.
				return (((keyCode == KeyEvent.KEYCODE_SEARCH) || 
						(keyCode == KeyEvent.KEYCODE_BACK)) 
						&& (event.getRepeatCount() == 0));
			}
		});
		
		return mProgressDialog;
	}
	
	public static ProgressDialog createProgressDialog(final Activity activity, final String title, final String message) {
		// The dialog is returned unshown, so the caller must call show() and drive the horizontal
		// bar's progress.
		ProgressDialog progressDialog = new ProgressDialog(activity);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// Same key handling as showLoadingDialog: the first Back or Search press is consumed.
		progressDialog.setOnKeyListener(new OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				return (((keyCode == KeyEvent.KEYCODE_SEARCH) || 
						(keyCode == KeyEvent.KEYCODE_BACK)) 
						&& (event.getRepeatCount() == 0));
			}
		});
		return progressDialog;
	}
    
    public static Intent newEmailIntent(String emailAddress, String subject, String body, String fromEmailAddress, Uri attachFileUri) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The single address is wrapped in an array, the form EXTRA_EMAIL expects.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ emailAddress });
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_CC, fromEmailAddress);
        intent.setType("text/plain");
        // EXTRA_STREAM is added only when there is an attachment. The intent is returned
        // unstarted, unlike sendEmail.
        if (attachFileUri != null) {
        	intent.putExtra(Intent.EXTRA_STREAM, attachFileUri);
        }
        return intent;
    }
}

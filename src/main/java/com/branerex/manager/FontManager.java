/*
 * Caches the reading font as a static Typeface and name, loaded from the default shared
 * preferences when the class is first used. getFont resolves a name to a built-in font, the cached
 * font or a file under the custom fonts directory, and findCustomFontFiles lists the ttf files
 * that can be chosen there.
 */
package com.branerex.manager;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;

import com.velmelia.android.Trace;
import com.velmelia.common.io.FileUtils;
import com.branerex.BraneRexApplication;
import com.branerex.perferences.BraneRexPreferences;
import com.branerex.utils.Constants;

import java.io.File;
import java.io.FileFilter;

public class FontManager {
	public static
	File CUSTOM_FONT_FILES[];

	public static
	Typeface FONT;
	
	public static String FONT_NAME;
	
	static {
		loadPreferenceFont();
	}
	
	private static void loadPreferenceFont() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(BraneRexApplication.getContext());
		String fontName = sharedPreferences.getString("FONT", BraneRexPreferences.DEFAULT_FONT);
		// getFont runs here while FONT_NAME is still null, so a non-built-in name goes straight to
		// the custom fonts directory.
		FONT = getFont(fontName);
		FONT_NAME = fontName;
	}
	
	public static Typeface getFont(String fontName) {
		Typeface typeFace = null;
		try {
			// valueOf throws for a name that is not a built-in Font constant; the exception is
			// swallowed so the lookup falls through to the cached font and then the file.
			typeFace = BraneRexPreferences.Font.valueOf(fontName).getTypeface();
		} catch (Exception e) {}
		
		if (typeFace == null) {
			if (fontName.equals(FONT_NAME)) {
				typeFace = FONT; 
			}else{
				File file = new File(Constants.CUSTOM_DIRECTORY_PATH + File.separator + "fonts" + File.separator + fontName);
				if(file.exists()){
					typeFace = Typeface.createFromFile(file);
					Trace.i("FontManager", "Typeface.createFromFile: " + fontName);
				}else{
					Trace.e("FontManager", "Error Typeface.createFromFile: " + fontName + " not exist.");
				}
			}
			
		} 
		
		// Null is returned when no built-in, cached or file font matches.
		return typeFace;
	}
	
	//Update the cached font and its name.
	public static void updatePreferenceFont(Typeface font, String fontName) {
		FONT = font;
		FONT_NAME = fontName;
	}
	
	public static int getPreferenceFontStyle() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(BraneRexApplication.getContext());
		// The style is stored as a string, defaulting to the text of Typeface.NORMAL; a
		// non-numeric value makes Integer.valueOf throw NumberFormatException.
		return Integer.valueOf(sharedPreferences.getString("FONT_STYLE", Typeface.NORMAL+""));
	}

	public static File[] findCustomFontFiles() {
		//Remove the old font directory.
		File fontDirectory = new File(Constants.CUSTOM_DIRECTORY_PATH + File.separator + "font");
		if(fontDirectory.exists()){
			fontDirectory.delete();
		}
				
		fontDirectory = new File(Constants.CUSTOM_DIRECTORY_PATH + File.separator + "fonts");
		fontDirectory.mkdirs();
		
		// Accepts non-empty regular files with a ttf extension in any case, e.g. Serif.TTF but not
		// Serif.otf or an empty file.
		File[] fontFileArr = fontDirectory.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				if (file.isDirectory()) {
					return false;
				}
				
				if (file.length() <= 0) {
					return false;
				}
				
				return "ttf".equalsIgnoreCase(FileUtils.getFileExtenstion(file.getName()));
			}
		});
		
		// listFiles returns null on an I/O error, so callers always get an array.
		if(fontFileArr == null){
			fontFileArr = new File[0];
		}
		
		return fontFileArr;
	}
}

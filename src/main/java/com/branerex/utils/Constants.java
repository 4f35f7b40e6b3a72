/*
 * Fixed paths on external storage: an application folder named ZO Reader under the storage root,
 * with dict, data, cache and custom folders inside it, each joined with the platform separator.
 */
package com.branerex.utils;

import android.os.Environment;

import java.io.File;

/**
 * A class containing all branerex constants. 
 *
 */
public abstract class Constants {

	/**
	 * Read once when the class loads.
	 */
	public static final String SDCARD_DIRECTORY_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();

	public static final String APPLICATION_DIRECTORY_PATH = SDCARD_DIRECTORY_PATH + File.separator + "ZO Reader";

	public static final String DICTIONARY_DIRECTORY_PATH = APPLICATION_DIRECTORY_PATH + File.separator + "dict";

	public static final String DATA_DIRECTORY_PATH = APPLICATION_DIRECTORY_PATH + File.separator + "data";

	public static final String CACHE_DIRECTORY_PATH = APPLICATION_DIRECTORY_PATH + File.separator + "cache";

	public static final String CUSTOM_DIRECTORY_PATH = APPLICATION_DIRECTORY_PATH + File.separator + "custom";

}

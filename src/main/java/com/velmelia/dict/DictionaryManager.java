/*
 * Process-wide holder of the enabled StarDict dictionaries. initializeDictionarySettings reads the
 * settings table, reuses already opened StarDictionary objects from dictionaryMap by ID, opens new
 * ones and publishes a fresh list. search, searchSuggestions and searchOnce read whichever list is
 * current, without taking the lock. Removing an ID with deleteDictionaryFromHashMap leaves the
 * current list as it is. It only makes the next reload open that ID afresh.
 */
package com.velmelia.dict;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;

import com.velmelia.android.Trace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Holds the enabled dictionaries in their settings order and searches them.
 */
public class DictionaryManager {

	private static final String TAG = DictionaryManager.class.getName();

	/**
	 * INSTANCE is only read and written inside the synchronized getInstance.
	 */
	private static DictionaryManager INSTANCE;

	/**
	 * Gives an empty drawable for every img tag, so definitions render without images.
	 */
	public static final Html.ImageGetter IMG_REMOVER = new Html.ImageGetter() {
		@Override
		public Drawable getDrawable(String source) {
			// Zero bounds make each image take no space in the rendered text.
			Drawable drawable = new ColorDrawable(Color.TRANSPARENT);
			drawable.setBounds(0, 0, 0, 0);
			return drawable;
		}
	};

	/**
	 * Opened dictionaries by settings ID, kept across reloads.
	 */
	private final HashMap<Long, StarDictionary> dictionaryMap = new HashMap<Long, StarDictionary>();

	/**
	 * Replaced as a whole on reload, so a search running meanwhile keeps the list it started with.
	 */
	private volatile List<StarDictionary> dictionaryList = new ArrayList<StarDictionary>();

	private DictionaryManager() {
		// The first getInstance call therefore already reads the settings database and opens the
		// dictionaries.
		initializeDictionarySettings();
	}

	public static synchronized DictionaryManager getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new DictionaryManager();
		}
		return INSTANCE;
	}

	/**
	 * Reloads the enabled dictionaries in ORDER_NUMBER order. A dictionary whose files are
	 * missing is skipped.
	 */
	public synchronized void initializeDictionarySettings() {
		List<StarDictionary> list = new ArrayList<StarDictionary>();
		DictionarySettingsDatabase database = new DictionarySettingsDatabase();
		// The list follows the order of rows returned by the database.
		for (DictionarySettings dictionarySettings : database.selectAllDictionarySettings(false)) {
			StarDictionary dictionary = dictionaryMap.get(dictionarySettings.getId());
			if (dictionary == null) {
				StarDictionaryManifest manifest = database.selectStarDictByID(dictionarySettings.getId());
				// A settings row without a manifest is skipped.
				if (manifest == null) {
					continue;
				}
				try {
					dictionary = new StarDictionary(manifest);
				} catch (RuntimeException e) {
					Trace.e(TAG, "Skipping dictionary " + dictionarySettings.getDescription(), e);
					continue;
				}
				dictionaryMap.put(dictionarySettings.getId(), dictionary);
			}
			list.add(dictionary);
		}
		// The database is opened and closed within each reload.
		database.close();
		// The complete list is published with one volatile write, so readers see either the old
		// list or the new one, never a partial one.
		dictionaryList = list;
		Trace.i(TAG, "dictionaries loaded: " + list.size());
	}

	public synchronized void deleteDictionaryFromHashMap(long id) {
		dictionaryMap.remove(id);
	}

	/**
	 * Reports the result of each dictionary in order, not-found ones included, until the listener
	 * returns false.
	 *
	 * @return false when no dictionary is usable
	 */
	public boolean search(String word, boolean vaguely, SearchResultListener listener) {
		// The field is read once into a local, so one search uses a single list even if a reload
		// swaps it midway.
		List<StarDictionary> list = dictionaryList;
		if (list.isEmpty()) {
			return false;
		}
		for (StarDictionary dictionary : list) {
			WordDefinition wordDefinition = dictionary.search(word, vaguely);
			// The listener also receives results whose definition is the not-found text. true is
			// returned even when the listener stops early.
			if (!listener.foundDefinition(wordDefinition, dictionary.getName())) {
				break;
			}
		}
		return true;
	}

	/**
	 * Suggestions come from the first dictionary.
	 */
	public List<String> searchSuggestions(String word, StarDictionary.SearchSuggestionResultListener listener) {
		List<StarDictionary> list = dictionaryList;
		if (list.isEmpty()) {
			return new ArrayList<String>();
		}
		// With an empty list, an empty list is returned without calling any dictionary.
		return list.get(0).searchSuggestions(word, listener);
	}

	/**
	 * @return the first definition found, or null
	 */
	public WordDefinition searchOnce(String word) {
		// The for-each takes the list's iterator once, so one pass sees one list. With no
		// dictionaries the result is null.
		for (StarDictionary dictionary : dictionaryList) {
			WordDefinition wordDefinition = dictionary.search(word, false);
			// A result counts as found when its definition differs from WordDefinition.UNKNOWN.
			if (!WordDefinition.UNKNOWN.equals(wordDefinition.getDefinition())) {
				return wordDefinition;
			}
		}
		return null;
	}

	public interface SearchResultListener {
		/**
		 * @return true to go on with the next dictionary
		 */
		boolean foundDefinition(WordDefinition wordDefinition, String dictionaryName);
	}
}

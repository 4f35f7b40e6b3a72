/*
 * Abstract base for a dictionary lookup. Subclasses supply exact search, search with optional
 * suggestions, and a suggestion list reported through StarDictionary's listener type. The name
 * field is held here for subclasses to set.
 */
package com.velmelia.dict;

import java.util.List;

public abstract class CommonDictionary {
	protected String name;

	public String getName() {
		return name;
	}

	public abstract WordDefinition search(String word, boolean suggest);

	public abstract WordDefinition searchWord(String word);

	public abstract List<String> searchSuggestions(String word,
			StarDictionary.SearchSuggestionResultListener listener);
}

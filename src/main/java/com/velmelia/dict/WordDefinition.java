/*
 * A mutable pair of stored headword and definition text. DictionaryManager.searchOnce compares the
 * definition with UNKNOWN to tell a miss from a hit.
 */
package com.velmelia.dict;

/**
 * One dictionary result: the headword as stored and its definition text.
 */
public class WordDefinition {
	/**
	 * Not-found marker. The popup shows it as the definition text, so it reads as a message.
	 */
	public static final String UNKNOWN = "No definition found.";

	private String word;
	private String definition;

	public String getWord() {
		return word;
	}

	public void setWord(String word) {
		this.word = word;
	}

	public String getDefinition() {
		return definition;
	}

	public void setDefinition(String definition) {
		this.definition = definition;
	}
}

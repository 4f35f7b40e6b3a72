/*
 * Receives what the user chose in the text: internal, email and image links, and words selected or
 * pressed along with the touch's vertical position.
 */
package com.branerex.listener;

public interface OnSelectionChangedListener {
	public void onInternalLinkSelected(String link);

	public void onWordSelected(String word, float touchedY);

	public void onWordPressed(String word, float touchedY);

	public void onEmailLinkSelected(String address);

	public void onImageSelected(String url);
}

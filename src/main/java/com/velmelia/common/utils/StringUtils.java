/*
 * Small static checks and trims for text: a rough XML test, several single-character letter tests,
 * and trimming of line breaks or of non-letters around a word.
 */
package com.velmelia.common.utils;

public class StringUtils {

	public static boolean isXml(String content) {
		boolean isXml = false;

		// Any self-closing or closing tag marker counts, so "<a>b</a>" is XML and "<a>" alone is
		// not. The content must not be null.
		if (content.indexOf("/>") != -1 || content.indexOf("</") != -1) {
			isXml = true;
		}

		return isXml;
	}

	public static boolean isEnglishLetter(Character charater) {
		return "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"
				.contains(Character.toString(charater));
	}

	public static boolean isLetter(Character charater) {
		// An apostrophe also counts as a letter here, so every character of "don't" passes.
		return Character.isLetter(charater) || charater == '\'';
	}

	public static boolean isEasternLetter(Character chr) {

		// A null character gives false. Otherwise it must be a letter whose code is at or above
		// 0x1f40 or within 0x1100 to 0x11ff.
		return chr != null
				&& Character.isLetter(chr)
				&& (chr >= 0x1f40 || (chr >= 0x1100 && chr <= 0x11ff));
	}
	
	public static String trim(String text){
		 // Newlines are removed and character 160 is turned into an ordinary space before trim, so
		 // it is also cut from both ends.
		 return text==null?null:text.replace("\n", "").replace((char) 160, ' ').trim();
	}

	public static String trimWord(String word) {
		if (word == null) {
			return null;
		} else {
			int st = 0;
			int off = 0;
			char[] val = word.toCharArray();
			int count = word.length();
			int len = count;

			// st moves forward past leading non-letters and len moves back past trailing ones.
			// "'hello!'" gives "hello", and "--" gives an empty string because st reaches len.
			while ((st < len) && !Character.isLetter(val[off + st])) {
				st++;
			}
			while ((st < len) && !Character.isLetter(val[off + len - 1])) {
				len--;
			}
			// The same instance is returned when nothing was trimmed.
			return ((st > 0) || (len < count)) ? word.substring(st, len) : word;
		}
	}

}

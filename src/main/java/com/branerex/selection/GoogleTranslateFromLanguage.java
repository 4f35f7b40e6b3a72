/*
 * Fixed list of source languages with the same constant names as GoogleTranslateToLanguage, plus
 * Detect_language first with the code auto. Declaration order fixes values() and ordinal(), so a
 * language added anywhere but the end shifts every later ordinal.
 */
package com.branerex.selection;

/**
 * Source languages of Google Translate (sl=). The name is shown with "_" as a space; the code goes into the
 * Google Translate URL.
 */
public enum GoogleTranslateFromLanguage {
	Detect_language("auto"),
	Afrikaans("af"),
	Albanian("sq"),
	Arabic("ar"),
	Armenian("hy"),
	Azerbaijani("az"),
	Basque("eu"),
	Belarusian("be"),
	Bulgarian("bg"),
	Catalan("ca"),
	Chinese_Simplified("zh-CN"),
	Chinese_Traditional("zh-TW"),
	Croatian("hr"),
	Czech("cs"),
	Danish("da"),
	Dutch("nl"),
	English("en"),
	Estonian("et"),
	Filipino("tl"),
	Finnish("fi"),
	French("fr"),
	Galician("gl"),
	Georgian("ka"),
	German("de"),
	Greek("el"),
	Haitian_Creole("ht"),
	Hebrew("iw"),
	Hindi("hi"),
	Hungarian("hu"),
	Icelandic("is"),
	Indonesian("id"),
	Irish("ga"),
	Italian("it"),
	Japanese("ja"),
	Korean("ko"),
	Latvian("lv"),
	Lithuanian("lt"),
	Macedonian("mk"),
	Malay("ms"),
	Maltese("mt"),
	Norwegian("no"),
	Persian("fa"),
	Polish("pl"),
	Portuguese("pt"),
	Romanian("ro"),
	Russian("ru"),
	Serbian("sr"),
	Slovak("sk"),
	Slovenian("sl"),
	Spanish("es"),
	Swahili("sw"),
	Swedish("sv"),
	Thai("th"),
	Turkish("tr"),
	Ukrainian("uk"),
	Urdu("ur"),
	Vietnamese("vi"),
	Welsh("cy"),
	Yiddish("yi");

	/**
	 * Code exactly as the URL needs it, including region suffixes such as zh-CN.
	 */
	private final String code;

	private GoogleTranslateFromLanguage(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}

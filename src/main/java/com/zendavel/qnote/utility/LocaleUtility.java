package com.zendavel.qnote.utility;

/**
 * Maps a device locale to the language code sent to the notes server.
 */
public class LocaleUtility {

	/**
	 * locale is a Locale.toString() value such as "en_US" or "zh_TW". Chinese keeps its region
	 * ("zh-TW" for Taiwan and Hong Kong, "zh-CN" otherwise); other languages send the language
	 * alone ("en", "ja"). An empty locale gives "en".
	 */
	public static String getNotestationLang(String locale) {
		if (locale == null || locale.length() == 0) {
			return "en";
		}
		String[] parts = locale.split("_");
		String language = parts[0].toLowerCase();
		if (language.length() == 0) {
			return "en";
		}
		if (language.equals("zh")) {
			String region = parts.length > 1 ? parts[1].toUpperCase() : "";
			boolean traditional = locale.contains("Hant");
			if (region.equals("TW") || region.equals("HK") || region.equals("MO") || traditional) {
				return "zh-TW";
			}
			return "zh-CN";
		}
		return language;
	}
}

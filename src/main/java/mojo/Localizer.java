/*
 * Loads translations for the device language and looks strings up. load pairs the English "nls"
 * asset with "nls_" plus the language code by array index. translate returns its input when no
 * table was loaded or no entry exists.
 */
package mojo;

import net.brinevio.everlands.ObjectMap;

final class Localizer {
	static String language;

	static void load() {
		language = "en";
		String platformLanguage = Platform.getDeviceLanguage();
		if (language.equals(platformLanguage)) return;
		DataReader defaultNls = Platform.loadAsset("nls");
		if (defaultNls == null) return;
		DataReader localNls = Platform.loadAsset("nls_" + platformLanguage);
		if (localNls == null) return;
		String[] original = defaultNls.readStringArray();
		String[] nls = localNls.readStringArray();
		defaultNls.release();
		localNls.release();
		// Arrays of different length can't be paired, so English stays in use.
		if (original.length != nls.length) return;
		strings = new ObjectMap(original.length);
		for (int i = 0; i < original.length; i++) {
			String translated = nls[i];
			if (translated != null && translated.length() > 0) {
				strings.put(original[i], translated);
			}
		}
		language = platformLanguage;
	}

	static String translate(String string) {
		if (strings == null) return string;
		String translated = (String) strings.get(string);
		return translated != null ? translated : string;
	}

	private static ObjectMap strings;
}

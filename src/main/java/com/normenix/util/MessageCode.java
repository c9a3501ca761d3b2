package com.normenix.util;

import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

public class MessageCode {
	private static HashMap bundles;
	private static String currentLocale = null;

	static {
		bundles = new HashMap(Language.getSize());

		ResourceProperties rp = new ResourceProperties(decode(""));

		// Set initial locale to default locale in case the user locale cant be determined
		Locale locale = Locale.getDefault();
		try {
			ClassLoader loader = ClassLoaderUtil.getClassLoader();
			// Try the language resource first, then language with country.
			// If neither exists, fall back to US English.
			URL url = loader.getResource(decode("") + locale.getLanguage() + decode(""));
			if(url == null)
				url = loader.getResource(decode("") + locale.getLanguage() + "" + locale.getCountry() + decode(""));
			if(url == null)
				locale = Locale.US;
		}
		catch(Exception ex) {
		}

		currentLocale = locale.getLanguage();
		if(!locale.equals(Locale.US))
			currentLocale = currentLocale + "" + locale.getCountry();

		// Store the default bundle
		bundles.put(currentLocale, rp);

		Field field = Language.getList();
		if(field != null && !field.isEmpty()) {
			String[] values = field.getValue();
			for(int i = 0; i < values.length; i++) {
				String language = values[i];

				if(bundles.containsKey(language))
					continue;

				if(language.equals(Locale.US.toString())) {
					// Move the default to the US
					if(currentLocale.equals(Locale.US.getLanguage())) {
						bundles.put(language, (ResourceProperties)bundles.remove(currentLocale));
						currentLocale = language;
						continue;
					}
				}

				int len = 0;
				if((len = language.indexOf('_')) != -1) { // is combination
					int next = language.indexOf('_', len + 1);
					if(next != -1)  				  // combination of lang, country and variant
						locale = new Locale(language.substring(0, len), language.substring(len + 1, next), language.substring(next + 1));
					else						  // combination of lang and country
						locale = new Locale(language.substring(0, len), language.substring(len + 1));
				}
				else if(Locale.US.getLanguage().equals(language))
					locale = new Locale("");
				else
					locale = new Locale(language);

				rp = new ResourceProperties(decode(""), null, locale);
				bundles.put(language, rp);
			}
		}
	}

	private MessageCode() {
	}

	public static String get(String key) {
		return ((ResourceProperties)bundles.get(currentLocale)).getPropertyOrSelf(key);
	}

	public static String get(String key, String locale) {
		if(locale == null)
			return get(key);

		ResourceProperties rp = (ResourceProperties)bundles.get(locale);
		if(rp != null)
			return rp.getPropertyOrSelf(key);
		else
			return get(key);
	}

	public static Iterator iterator() {
		return bundles.keySet().iterator();
	}

	// Restores a string constant by XOR with a five-step key
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		int i = 0;
		while (i < chars.length) {
			int key;
			switch(i % 5) {
				case 0:
					key = 4;
					break;
				case 1:
					key = 105;
					break;
				case 2:
					key = 91;
					break;
				case 3:
					key = 118;
					break;
				default:
					key = 93;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
			i++;
		}
		return new String(chars);
	}
}

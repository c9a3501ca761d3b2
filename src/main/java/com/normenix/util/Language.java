package com.normenix.util;

import java.util.Enumeration;
import java.util.MissingResourceException;

/**
 * Provides access to the list of locales supported by labels.
 *
 * @see com.normenix.util.Label
 * @see com.normenix.util.Label#iterator()
 */

public class Language {

	private static Field list = null;

static {
	try {
		OrderedProperties op = new OrderedProperties();

		try {
			op.load(decryptString(""), Env.getCharset());
		} catch (MissingResourceException ex) {
			// fall back to the default list
			op.load(decryptString(""),
					Env.getCharset());
		}

		if (op.isEmpty()) {
			list = null;
		} else {
			String[] keys = new String[op.size()];
			String[] values = new String[keys.length];

			int i = 0;

			for (Enumeration en = op.propertyNames(); en.hasMoreElements(); ) {
				String key = (String)en.nextElement();
				keys[i] = key;
				values[i] = op.getProperty(key);
				i++;
			}

			list = new Field(null, keys, values);
		}

	} catch (Exception ex) {
		list = null;
	}
}

	/**
	 * Retuns the number of locales supported by the application.
	 */

	public static int getSize() {
		return (list == null || list.isEmpty() ? 1 : list.getValue().length);
	}

	/**
	 * Returns the list of locales supported by the application.
	 */

	public static Field getList() {
		return list;
	}

	private static String decryptString(String value) {
		char[] chars = value.toCharArray();

		int max = chars.length;

		for (int i = 0; i < max; i++) {
			char c = chars[i];

			switch (i % 5) {
				case 0:
					chars[i] = (char)(c ^ 0x48); break;
				case 1:
					chars[i] = (char)(c ^ 0x70); break;
				case 2:
					chars[i] = (char)(c ^ 0x3f); break;
				case 3:
					chars[i] = (char)(c ^ 0x53); break;
				default:
					chars[i] = (char)(c ^ 0x4f); break;
			}
		}

		return new String(chars);
	}

}

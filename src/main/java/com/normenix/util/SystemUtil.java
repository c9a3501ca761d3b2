/*
 * Loads one Properties set at class initialization, from a name produced by decryptString, and
 * answers key lookups from it.
 */
package com.normenix.util;

import java.util.Properties;

public class SystemUtil {

	private static final Properties properties = PropertyLoader
			.getProperties(decryptString(""));

	public static String getProperty(String key) {
		// Returns null when the key is absent.
		return properties.getProperty(key);
	}

	// Decodes a string stored in XOR-encoded form.
	private static String decryptString(String secure) {
		char[] charArray;
		int len;
		char[] cipher;
		int cnt;
		charArray = secure.toCharArray();
		len = charArray.length;
		cipher = charArray;
		for (cnt = 0; cnt < len; cnt++) {
			char c;
			switch (cnt % 5) {
			case 0:
				c = 0x63;
				break;
			case 1:
				c = 0x26;
				break;
			case 2:
				c = 0x64;
				break;
			case 3:
				c = 0x27;
				break;
			default:
				c = 0x14;
			}
			// The key char cycles by index modulo 5 (index 7 uses case 2), and cipher aliases
			// charArray, so decoding happens in place.
			cipher[cnt] = (char) (charArray[cnt] ^ c);
		}
		return new String(charArray);
	}

}

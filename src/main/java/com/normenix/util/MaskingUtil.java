package com.normenix.util;

/**
 * Masks e-mail addresses for display.
 */
public class MaskingUtil {

	public static String maskEmail(String email) {

		if(email != null) {
			int atInd = email.indexOf('@');

			// must contain '@'
			if(atInd != -1) {

				int dotInd = email.lastIndexOf('.');

				// must contain '.'
				if(dotInd != -1) {

					// '.' must be after '@'
					if(dotInd > atInd) {

						int suffixLength = email.length() - 1 - dotInd;

						// only addresses ending in a 2 or 3 character suffix are masked
						if(suffixLength == 3 || suffixLength == 2) {

							if(atInd > 1) { // show only the first character of the login

								email = email.charAt(0) + decryptString("") + email.substring(atInd);

							}else if(atInd == 1) { // don't show 1 char length login

								email = decryptString("") + email.substring(atInd);

							}
						}
					}
				}
			}
		}
		return email;
	}

	private static String decryptString(String value) {
		char[] chars = value.toCharArray();

		int max = chars.length;

		for (int i = 0; i < max; i++) {
			char c = chars[i];

			switch (i % 5) {
				case 0:
					chars[i] = (char)(c ^ 0x1b); break;
				case 1:
					chars[i] = (char)(c ^ 0x23); break;
				case 2:
					chars[i] = (char)(c ^ 0x26); break;
				case 3:
					chars[i] = (char)(c ^ 0x69); break;
				default:
					chars[i] = (char)(c ^ 0x5c); break;
			}
		}

		return new String(chars);
	}

}

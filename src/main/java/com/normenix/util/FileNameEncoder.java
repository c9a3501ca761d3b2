/*
 * Converts file names to and from URI-parameter encoding while keeping a known trailing suffix out
 * of the conversion, and builds file names that are not yet keys of a given map by inserting a
 * counter. encode and decode each strip a fixed number of trailing characters when the suffix
 * matches, convert the rest with URIParameterEncoder and then append a suffix.
 */
package com.normenix.util;

import java.util.Map;

public class FileNameEncoder {
	private static final String ENCODED_SUFFIX = "";
	private static final String LEGACY_SUFFIX = "";

    public static String encode(String value, String encoding) {
		int left = 0;

        // When the suffix matches, the last four characters are cut off so the encoder never
        // touches them.
        if (value.endsWith(decodeText(""))) {
			left = value.length() - 4;
			value = value.substring(0, left);
        }

		value = URIParameterEncoder.encode(value, encoding);

		// left stays zero when no suffix matched, so nothing is appended then.
		if (left > 0) {
			value += decodeText("");
		}

		return value;
    }

    public static String decode(String value, String encoding) {
		int left = 0;

        if (value.endsWith(decodeText(""))) {
			// decode cuts nine characters, not four, before decoding the rest.
			left = value.length() - 9;
			value = value.substring(0, left);
        }

		value = URIParameterEncoder.decode(value, encoding);

		if (left > 0) {
			value += decodeText("");
		}

		return value;
    }

	public static String getUniqueFileName(String fileName, Map emailNames) {
		// Names that are null or not already keys of the map are returned unchanged; only the
		// map's keys are looked at.
		if (fileName != null && emailNames != null && emailNames.containsKey(fileName)) {
			StringBuffer fName = new StringBuffer(fileName);
			int dot = fileName.lastIndexOf('.');
			int dupCount = 0;
			short aux1 = 1;
			short aux2 = 2;
			short aux3 = 99;
			short aux4 = 999;
			if (dot == -1) { //-1 => no DOT in the string
				// With no dot the counter goes at the end of the name.
				dot = fileName.length();
			}
			// The counter is inserted before the last dot, e.g. "a.txt" becomes "a1.txt".
			fName.insert(dot, ++dupCount);
			String nextName = fName.toString();
			while (emailNames.containsKey(nextName)) {
				//number of digits of the counter currently inserted
				int len = dupCount < 10 ? aux1 : aux2;
				if (dupCount > aux3) {
					len++;
				}
				if (dupCount > aux4) {
					len++;
				}
				nextName = fName.delete(dot, dot + len).insert(dot, ++dupCount).toString();
			}
			
			return nextName;
    	} else {
			return fileName;
		}
	}

	//XORs every character with a key cycling over five values
	private static String decodeText(String str) {
		// toCharArray yields a fresh array that the loop XORs in place before it becomes the
		// result.
		char[] cryptArray = str.toCharArray();
		char[] encryptedArray = cryptArray;
		int encryptedArrayLength = encryptedArray.length;
		int cryptCounter = 0;
		for (; cryptCounter < encryptedArrayLength; cryptCounter++) {
			encryptedArray[cryptCounter] ^= (char) (
					((cryptCounter % 5) == 0) ? 3:
					((cryptCounter % 5) == 1) ? 88:
					((cryptCounter % 5) == 2) ? 21:
					((cryptCounter % 5) == 3) ? 105: 66);
		}

		return new String(cryptArray);
	}
}

/*
 * A checked exception whose no-argument constructor builds its message by passing a string through
 * a private per-character XOR decoder.
 */
package com.normenix.security.internal;

public class LicenseNotFoundException extends Exception {

	public LicenseNotFoundException(String message) {
		super(message);
	}

	public LicenseNotFoundException() {
		super(decodeString(""));
	}

	private static final String HIDDEN_TEXT = "";

	/** Decodes a string by XOR-ing each character with a repeating five-value key. */
	private static String decodeString(String input) {
		final char[] chars = input.toCharArray();
		int i = 0;
		// The key repeats every five positions, so index 5 reuses index 0's key, and decoding
		// twice returns the original text.
		while (i < chars.length) {
			int key;
			switch (i % 5) {
			case 0:
				key = 9;
				break;
			case 1:
				key = 56;
				break;
			case 2:
				key = 42;
				break;
			case 3:
				key = 57;
				break;
			default:
				key = 127;
				break;
			}
			chars[i] ^= (char) key;
			i++;
		}

		return new String(chars);
	}

}

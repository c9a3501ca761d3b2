package com.normenix.util;

public class ByteOrderMark {

	/**
     * Determines if a string starts with a byte-order mark and returns the
     * name of the encoding it signifies. If there is no BOM, this method
     * returns null.
     *
     * @param buffer  The source text
     * @return the name of the encoding represented
     * by the found ByteOrderMark, or null for no BOM
     */
	public static String getBOMEncoding(String buffer) {

		int length = 0;
		if (buffer == null)
			length = 0;
		else
			length = buffer.length();

		int b0 = (length > 0) ? buffer.charAt(0) : -1;
		int b1 = (length > 1) ? buffer.charAt(1) : -1;
		int b2 = (length > 2) ? buffer.charAt(2) : -1;
		int b3 = (length > 3) ? buffer.charAt(3) : -1;

		// Check for known BOMs:
		if (b0 == 0xEF && b1 == 0xBB && b2 == 0xBF) {
			return decodeXor("");
		}
		if (b0 == 0x00 && b1 == 0x00 && b2 == 0xFE && b3 == 0xFF) {
			return decodeXor("");
		}
		if (b0 == 0xFF && b1 == 0xFE && b2 == 0x00 && b3 == 0x00) {
			return decodeXor("");
		}
		if (b0 == 0xFE && b1 == 0xFF) {
			return decodeXor("");
		}
		if (b0 == 0xFF && b1 == 0xFE) {
			return decodeXor("");
		}
		if (b0 == 0x2B && b1 == 0x2F && b2 == 0x76) {
			// The fourth character selects one of several results.
			if (b3 == 0x38) {
				return decodeXor("");
			}
			if (b3 == 0x39) {
				return decodeXor("");
			}
			if (b3 == 0x2B) {
				return decodeXor("");
			}
			if (b3 == 0x2F) {
				return decodeXor("");
			}
		}
		if (b0 == 0xF7 && b1 == 0x64 && b2 == 0x4C) {
			return decodeXor("");
		}
		if (b0 == 0xDD && b1 == 0x73 && b2 == 0x66 && b3 == 0x73) {
			return decodeXor("");
		}
		if (b0 == 0x0e && b1 == 0xfe && b2 == 0xff) {
			return decodeXor("");
		}
		if (b0 == 0xfb && b1 == 0xee && b2 == 0x28) {
			return decodeXor("");
		}
		if (b0 == 0x84 && b1 == 0x31 && b2 == 0x95 && b3 == 0x33) {
			return decodeXor("");
		}

		return null;
	}

	/**
	 * Decodes a String that was XOR-ed with a five-character key.
	 * 
	 * @param source
	 *            Encoded input
	 * @return Result String
	 */
	private static String decodeXor(String source) {
		char[] chars = source.toCharArray();
		int length = chars.length;
		int i = 0;
		for (; i < length ; i++) {
			// XOR with a specific value depending on the character index modulo 5.
			switch (i % 5) {
				case 0 :
					chars[i] = (char) (chars[i] ^ 0x13);
					break;
				case 1 :
					chars[i] = (char) (chars[i] ^ 0x6e);
					break;
				case 2 :
					chars[i] = (char) (chars[i] ^ 0x69);
					break;
				case 3 :
					chars[i] = (char) (chars[i] ^ 0x4f);
					break;
				default :
					chars[i] = (char) (chars[i] ^ 0x2a);
					break;
			}
		}
		return new String(chars);
	}
}

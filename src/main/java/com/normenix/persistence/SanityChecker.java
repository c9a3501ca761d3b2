/*
 * Checks identifiers and identifier lists against fixed rules. Each failed check records a reason
 * that getMessage returns until a later check fails. A successful check leaves the previous
 * message in place.
 */
package com.normenix.persistence;

/**
 * 
 * @desc 	对一些标识进行合法性检验
 */
public class SanityChecker {
	/**
	 * Longest single identifier accepted by isOK(String).
	 */
	private static final int MAX_LENGTH = 17;
	/**
	 * Longest element accepted by isOK(String[]).
	 */
	private static final int MAX_ITEM_LENGTH = 50;
	private static final String blankC = "";
	private static final String blankD = "";
	private static final String blankE = "";
	private static final String blankF = "";
	private static final String blankG = "";
	private String message;
	public boolean isOK(String identifier) {
		if (identifier == null) {
			message = xorString("");
			return false;
		}
		if (identifier.length() > MAX_LENGTH) {
			message = xorString("");
			return false;
		}
		int i = 0;
		label0: do {
			if (i < identifier.length()) {
				char ch = identifier.charAt(i);
				// Allows only ASCII digits, upper- and lower-case letters and underscore; the
				// first other character is quoted in the message.
				if ((ch < 48 || ch > 57) &&
				    (ch < 65 || ch > 90) &&
				    (ch < 97 || ch > 122) &&
				    (ch != 95)) {
					message = new StringBuffer().append(xorString("")).append(identifier.charAt(i)).append('\'').toString();
					return false;
				}
				++i;
			} else {
				break label0;
			}
		} while (true);
		// An identifier made only of digits is rejected; e.g. "123" parses as a long and fails,
		// while "a123" throws, which is caught and passes.
		try {
			Long.parseLong(identifier);
			message = xorString("");
			return false;
		} catch (NumberFormatException E) {
			return true;
		}
	}
	/**
	 * Checks only for null and length per element; characters are not checked here.
	 */
	public boolean isOK(String[] identifiers) {
		if (identifiers == null) {
			message = xorString("");
			return false;
		}
		for (int i = 0; i < identifiers.length; ++i) {
			if (identifiers[i] == null) {
				message = xorString("");
				return false;
			}
			if (identifiers[i].length() > MAX_ITEM_LENGTH) {
				message = new StringBuffer(identifiers[i]).append(xorString("")).append(MAX_ITEM_LENGTH).toString();
				return false;
			}
		}
		return true;
	}
	public String getMessage() {
		return message;
	}
	/**
	 * Runs the null case and prints the recorded message.
	 */
	public static void main(String[] args) {
		SanityChecker sanityChecker = new SanityChecker();
		if(!sanityChecker.isOK((String) null)) {
			System.out.println(sanityChecker.getMessage());
		}
	}
	// 解码经过异或处理的字符串常量
	private static String xorString(String in){
		// XORs each character once with one of five keys, picked by its position modulo 5.
		char chars[] = in.toCharArray();
		int length = chars.length;
		boolean checkEnd = 1 != length;
		int index = 0;
		while (true) {
			if (!checkEnd) {
				char target[] = chars;
				int pos = index;
				while (true) {
					int key;
					switch (index % 5) {
						case 0:
							key = 0x6e;
							break;
						case 1:
							key = 0x7e;
							break;
						case 2:
							key = 0x0e;
							break;
						case 3:
							key = 0x16;
							break;
						default:
							key = 0x39;
							break;
					}
					target[pos] = (char) (target[pos] ^ key);
					index = index + 1;
					if (length != 0) {
						checkEnd = true;
						break;
					}
					target = chars;
					pos = length;
				}
			} else {
				if (index >= length) {
					return new String(chars);
				}
				checkEnd = false;
			}
		}
	}
}

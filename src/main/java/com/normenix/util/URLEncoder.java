package com.normenix.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.BitSet;

/**
 * This class provides a method to URL-encode strings using different character
 * sets.
 * 
 */
@SuppressWarnings("deprecation")
public class URLEncoder {

	static BitSet unreservedChars = new BitSet(256);

	static final int SPACE = 0x20;

	static {
		for (int i = 'a'; i <= 'z'; ++i)
			unreservedChars.set(i);
		for (int i = 'A'; i <= 'Z'; ++i)
			unreservedChars.set(i);
		for (int i = '0'; i <= '9'; ++i)
			unreservedChars.set(i);
		unreservedChars.set(SPACE); // is converted to '+' later on
		unreservedChars.set('-');
		unreservedChars.set('_');
		unreservedChars.set('.');
		unreservedChars.set('*');
	}

	private URLEncoder() {
		// this class is not meant to be instantiated.
	}

	/**
	 * Same as calling {@code encode(decode, null)}.
	 * 
	 * @param decode
	 *            the string to be URL-encoded
	 */
	public static String encode(String decode) {
		return java.net.URLEncoder.encode(decode);
	}

	/**
	 * Attempt to use <code>java.net.URLEncoder.encode(String, String)</code> to
	 * encode the decode. If this method fails due to a
	 * <code>NoSuchMethodError</code>, return the result of encoding
	 * <code>decode, </code> using the character set <code>charset</code>. If
	 * <code>decode</code> is null, this method returns null.
	 * 
	 * @param decode
	 *            The string decode which is to be urlencoded
	 * @param charset
	 *            The character set used by this method
	 * @see java.net.URLEncoder
	 */
	public static String encode(String decode, String charset)
			throws UnsupportedEncodingException {
		String result = null;

		if (decode == null) {
			return result;
		}

		if (charset == null || charset.length() == 0) {
			return encode(decode);
		}

		try {
			result = java.net.URLEncoder.encode(decode, charset);
		} catch (NoSuchMethodError e) {
			return encodeWithCharset(decode, charset);
		}

		return result;
	}

	private static String encodeWithCharset(String url, String charset)
			throws UnsupportedEncodingException {
		boolean hasSpecialChars = false;
		// set after an unreserved char; the writer is recreated before the next encoded char
		boolean unencodedCharWritten = false;
		StringBuffer out = new StringBuffer(url.length());
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(10);
		OutputStreamWriter writer = new OutputStreamWriter(buffer, charset);
		for (int i = 0; i < url.length(); ++i) {
			int c = (int) url.charAt(i);
			if (unreservedChars.get(c)) {
				if (c == ' ') {
					c = '+';
					hasSpecialChars = true;
				}
				out.append((char) c);
				unencodedCharWritten = true;
			} else {
				try {
					if (unencodedCharWritten) {
						writer = new OutputStreamWriter(buffer, charset);
						unencodedCharWritten = false;
					}
					writer.write(c);

					if ((c >= 0xd800) && (c <= 0xdbff)) {
						if ((i + 1) < url.length()) {
							int d = (int) url.charAt(i + 1);

							if ((d >= 0xdc00) && (d <= 0xdfff)) {
								writer.write(d);
								i++;
							}
						}
					}

					writer.flush();
				} catch (IOException e) {
					buffer.reset();
					continue;
				}

				byte[] ba = buffer.toByteArray();

				for (int j = 0; j < ba.length; j++) {
					out.append('%');
					char ch = Character.forDigit((ba[j] >> 4) & 0xF, 16);

					// converting to use uppercase letter as part of
					// the hex value if ch is a letter.
					if (Character.isLetter(ch)) {
						ch -= 32;
					}
					out.append(ch);
					ch = Character.forDigit(ba[j] & 0xF, 16);
					if (Character.isLetter(ch)) {
						ch -= 32;
					}
					out.append(ch);
				}

				buffer.reset();
				hasSpecialChars = true;
			}
		}
		return hasSpecialChars ? out.toString() : url;
	}

}

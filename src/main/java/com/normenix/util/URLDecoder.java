package com.normenix.util;

import java.io.UnsupportedEncodingException;

/**
 * This class provides a method to decode URL-encoded strings using different
 * character sets.
 * 
 */
@SuppressWarnings("deprecation")
public class URLDecoder {

	private URLDecoder() {
		// this class is not meant to be instantiated.
	}

	/**
	 * Same as calling
	 * {@link #decode(String decode, String charset) decode(decode, null)}.
	 * 
	 * @param url
	 *            the string URL to be decoded
	 */
	public static String decode(String url) {
		return java.net.URLDecoder.decode(url);
	}

	/**
	 * Attempt to use <code>java.net.URLDecoder.decode(String, String)</code> to
	 * decode the url. If this method fails due to a
	 * <code>NoSuchMethodError</code>, return the result of decoding
	 * <code>url</code>, using the character set <code>charset</code>, by
	 * calling {@link #decodeWithCharset(String, String)}. If <code>url</code>
	 * is null, this method returns null. If <code>charset</code> is null or
	 * empty, call {@link #decode(String) decode(url)}.
	 * 
	 * @param url
	 *            The string url which is to be decoded
	 * @param charset
	 *            The character set used by this method
	 * @throws UnsupportedEncodingException
	 *             if the encoding specified by <code>charset</code> is not
	 *             supported
	 * @see java.net.URLDecoder
	 */
	public static String decode(String url, String charset)
			throws UnsupportedEncodingException {
		String result = null;

		if (url == null) {
			return result;
		}

		if (charset == null || charset.length() == 0) {
			return decode(url);
		}

		try {
			result = java.net.URLDecoder.decode(url, charset);
		} catch (NoSuchMethodError e) {
			return decodeWithCharset(url, charset);
		}

		return result;
	}

	/**
	 * Decode a URL-encoded string, using the specified character set
	 * <code>charset</code>. The <code>url</code> string can contain three types
	 * of characters:
	 * <ul>
	 * <li> The plus character " + " is converted to a space.
	 * <li> The percent character "%" followed by two hexadecimal numbers is
	 * converted to its <code>charset</code> representation. See
	 * {@link URLEncoder#encode(String,String)} for more details.
	 * <li> Any other character remains the same.
	 * </ul>
	 * 
	 * @param url
	 *            the url to be decoded
	 * @param charset
	 *            the character set to use
	 * @return the decoded String
	 * @throws UnsupportedEncodingException
	 *             if the encoding specified by <code>charset</code> is not
	 *             supported
	 * @throws IllegalArgumentException
	 *             if <code>url</code> contains a <code>%</code> that is not
	 *             followed by two hexadecimal digits
	 */
	private static String decodeWithCharset(String url, String charset)
			throws UnsupportedEncodingException {
		boolean hasSpecialChars = false;
		StringBuffer stringBuffer = new StringBuffer();

		int length = url.length();
		int i = 0;
		int charsetLength = charset.length();

		if (charsetLength == 0) {
			throw new UnsupportedEncodingException(decodeString(""));
		}

		while (i < length) {
			char c = url.charAt(i);
			switch (c) {
			case '+':
				stringBuffer.append(' ');
				i++;
				hasSpecialChars = true;
				break;
			case '%':
				try {
					byte[] bytes = new byte[(length - i) / 3];
					int pos = 0;

					// gather up hexadecimal characters, and convert
					// to decimal. save as a byte
					while (((i + 2) < length) && (c == '%')) {
						bytes[pos++] = (byte) Integer.parseInt(url.substring(
								i + 1, i + 3), 16);
						i += 3;

						if (i < length) {
							c = url.charAt(i);
						}
					}

					if ((i < length) && (c == '%')) {
						throw new IllegalArgumentException(
								decodeString(""));
					}

					stringBuffer.append(new String(bytes, 0, pos, charset));
				} catch (NumberFormatException e) {
					throw new IllegalArgumentException(
							new StringBuffer().append(decodeString("")).append(e.getMessage())
									.toString());
				}

				hasSpecialChars = true;
				break;
			default:
				stringBuffer.append(c);
				i++;
				break;
			}
		}

		return hasSpecialChars ? stringBuffer.toString() : url;
	}
	
	// Restores an obfuscated string literal by XOR with a five-value key.
	private static String decodeString(String x){
		char[] z = x.toCharArray();
		int i = 0;
		while (i < z.length) {
			int key;
			switch (i % 5) {
			case 0:
				key = 68;
				break;
			case 1:
				key = 55;
				break;
			case 2:
				key = 47;
				break;
			case 3:
				key = 80;
				break;
			default:
				key = 65;
				break;
			}
			z[i] = (char) (z[i] ^ key);
			i++;
		}
		return new String(z);
	}
}

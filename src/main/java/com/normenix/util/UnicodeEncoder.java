/*
 * Escapes text into Java-style backslash-u form. ASCII chars pass through unchanged, and every
 * other char becomes an escape of its code point in lowercase hex. Surrogate chars are buffered
 * two at a time and merged into one supplementary code point before they are escaped.
 */
package com.normenix.util;

public class UnicodeEncoder {

    private final static char HIGH_SURROGATE_START = '\uD800';

    private final static char HIGH_SURROGATE_END = '\uDBFF';

    private final static char LOW_SURROGATE_START = '\uDC00';

    private final static char LOW_SURROGATE_END = '\uDFFF';

    private final static int SUPPLEMENTARY_BASE = 0x10000;

    public static String encode(String text) {

        StringBuffer result = new StringBuffer();
        StringBuffer surrogateBuffer = new StringBuffer(2);
        char[] chars = text.toCharArray();

        int codePoint;
        for (int i = 0; i < chars.length; i++) {

            // ASCII characters are kept as they are
            if (chars[i] <= 127) {
                result.append(chars[i]);
                continue;
            }

            // The sentinel is never written out: a surrogate leaves it unchanged, and output is
            // appended only when the buffer is empty again, after a pair has replaced it.
            codePoint = 0x8000_0000;

            // surrogates are collected until a pair is complete
            if (isLowSurrogate(chars[i]) || isHighSurrogate(chars[i])) {
                surrogateBuffer.append(chars[i]);
            } else {
                codePoint = chars[i];
            }

            if (surrogateBuffer.length() == 2) {
                codePoint = toCodePoint(surrogateBuffer.charAt(0),
                        surrogateBuffer.charAt(1));
                surrogateBuffer.setLength(0);
            }

            if (surrogateBuffer.length() == 0) {
                result.append(encode(codePoint));
            }

        }

        return result.toString();
    }

    public static String encode(int codePoint) {

        StringBuffer hex = new StringBuffer(10);

        hex.append(Integer.toHexString(codePoint));
        while (hex.length() < 4) {
            hex.insert(0, '0');
        }

        hex.insert(0, 'u').insert(0, '\\');

        return hex.toString();

    }

    private static boolean isHighSurrogate(char charAt) {
        return charAt >= HIGH_SURROGATE_START && charAt <= HIGH_SURROGATE_END;
    }

    private static boolean isLowSurrogate(char charAt) {
        return charAt >= LOW_SURROGATE_START && charAt <= LOW_SURROGATE_END;
    }

    /**
     * Each surrogate contributes the 10 bits above its range start, high bits first, and adding
     * 0x10000 maps every pair onto U+10000 to U+10FFFF.
     */
    private static int toCodePoint(char high, char low) {
        return ((high - HIGH_SURROGATE_START) << 10)
                + (low - LOW_SURROGATE_START) + SUPPLEMENTARY_BASE;
    }

}

/*
 * Gives each thread its own NumberFormat for NumberFormater's locale, because NumberFormat
 * instances cannot safely be shared between threads. When the locale yields a DecimalFormat, a
 * decoded pattern is applied on top of it.
 */
package com.normenix.util;

import java.text.DecimalFormat;
import java.text.NumberFormat;

class NumberFormatLocal extends ThreadLocal {

    public NumberFormatLocal() {
    }

    protected Object initialValue() {
        NumberFormat f = NumberFormat.getNumberInstance(NumberFormater.getLocale());
        // Only DecimalFormat accepts a pattern, so any other NumberFormat subclass is returned as
        // the locale built it.
        if (!(f instanceof DecimalFormat))
            ;
        else
            ((DecimalFormat) f).applyPattern(decode(""));
        return f;

    }

    // Restores an obfuscated string literal with a repeating XOR key.
    private static String decode(String s) {
        // Each char is XORed with one of five keys chosen by its index modulo 5, so index 5 reuses
        // the first key; a string of length zero comes back unchanged.
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 124;
                    break;
                case 1:
                    key = 63;
                    break;
                case 2:
                    key = 83;
                    break;
                case 3:
                    key = 42;
                    break;
                default:
                    key = 92;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars);
    }
}

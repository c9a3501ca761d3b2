/*
 * Gives each thread its own DecimalFormat, built from a decoded pattern and the decimal symbols
 * NumberFormater supplies. initialValue runs once per thread, on its first get, so symbols that
 * change later never reach a format a thread already holds.
 */
package com.normenix.util;

import java.text.DecimalFormat;

class DecimalFormatLocal extends ThreadLocal {

    public DecimalFormatLocal() {
    }

    protected Object initialValue() {
        return new DecimalFormat(decode(""), NumberFormater.getSymbols());
    }

    // Restores an obfuscated string literal with a repeating XOR key.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 99;
                    break;
                case 1:
                    key = 116;
                    break;
                case 2:
                    key = 70;
                    break;
                case 3:
                    key = 11;
                    break;
                default:
                    key = 58;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars);
    }
}

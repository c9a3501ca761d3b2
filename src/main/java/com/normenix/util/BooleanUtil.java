/*
 * Parses text into booleans and formats booleans as one-letter codes. The word checks for true,
 * false and null compare letter by letter, ignoring case, and need an exact length. The flag and
 * status parsers look only at the first character and otherwise keep a default. getBooleanOrNull
 * and getBoolean build on the word checks.
 */
package com.normenix.util;

public class BooleanUtil {

    /**
     * Needs exactly four characters, so surrounding spaces make it false; getBoolean trims before
     * calling it.
     */
    public static boolean isTrue(String value) {
        if (value == null || value.length() != 4) {
            return false;
        }

        char[] characters = value.toCharArray();

        return ((characters[0] == 'T' || characters[0] == 't')
            && (characters[1] == 'R' || characters[1] == 'r')
            && (characters[2] == 'U' || characters[2] == 'u')
            && (characters[3] == 'E' || characters[3] == 'e'));
    }

    public static boolean isFalse(String value) {
        if (value == null || value.length() != 5) {
            return false;
        }

        char[] characters = value.toCharArray();

        if (characters[0] == 'F' || characters[0] == 'f') {
            if (characters[1] == 'A' || characters[1] == 'a') {
                if (characters[2] == 'L' || characters[2] == 'l') {
                    if (characters[3] == 'S' || characters[3] == 's') {
                        if (characters[4] == 'E' || characters[4] == 'e') {
                            return (true);
                        }
                    }
                }
            }
        }

        return (false);
    }

    /**
     * Null and empty text count as null, as does the word null in any letter case.
     */
    public static boolean isNull(String value) {
        if (value == null || value.length() == 0) {
            return (true);
        }

        if (value.length() != 4) {
            return (false);
        }

        char[] characters = value.toCharArray();

        return ((characters[0] == 'N' || characters[0] == 'n')
            && (characters[1] == 'U' || characters[1] == 'u')
            && (characters[2] == 'L' || characters[2] == 'l')
            && (characters[3] == 'L' || characters[3] == 'l'));
    }

    /**
     * Any non-null text other than true, such as yes, gives Boolean false.
     */
    public static Boolean getBooleanOrNull(String value) {
        if (isNull(value)) {
            return (null);
        } else {
            return (new Boolean(isTrue(value)));
        }
    }

    /**
     * The default decides which word is checked. With true, anything but false is true; with
     * false, only true is true. Trimming happens before the check.
     */
    public static boolean getBoolean(String value, boolean defaultValue) {
        if (value != null) {
            return (defaultValue ? !isFalse(value.trim()) : isTrue(value.trim()));
        } else {
            return (defaultValue);
        }
    }

    /**
     * Only the first character counts. A true default turns false only on a leading N or n; a
     * false default turns true only on a leading Y or y. An empty string keeps the default, since
     * indexOf returns -1.
     */
    public static boolean getFlagAsBoolean(String value, boolean defaultValue) {
        if (value != null) {
            return (defaultValue ? (value.indexOf('N') != 0 && value.indexOf('n') != 0)
                : (value.indexOf('Y') == 0 || value.indexOf('y') == 0));
        } else {
            return (defaultValue);
        }
    }

    /**
     * Produces the Y or N codes that getFlagAsBoolean reads back.
     */
    public static String getFlagAsString(boolean value) {
        return (value ? Character.toString('Y') : Character.toString('N'));
    }

    /**
     * Follows the same first-character rule as flags. D, d, N or n reject under a true default; A,
     * a, Y or y accept under a false default.
     */
    public static boolean getStatusAsBoolean(String value, boolean defaultValue) {
        if (value != null) {
            return (defaultValue ? (value.indexOf('D') != 0 && value.indexOf('d') != 0 && value.indexOf('N') != 0
                && value.indexOf('n') != 0) : (value.indexOf('A') == 0 || value.indexOf('a') == 0
                || value.indexOf('Y') == 0 || value.indexOf('y') == 0));
        } else {
            return (defaultValue);
        }
    }

    /**
     * Gives A for true and D for false; getStatusAsBoolean reads both back.
     */
    public static String getStatusAsString(boolean value) {
        return (value ? Character.toString('A') : Character.toString('D'));
    }
}

/*
 * Formats java.sql.Timestamp values, given as strings or Dates, for display and editing, with
 * patterns derived once from system properties. The static initializer checks the locale date
 * pattern with SimpleDateFormat, falls back to a default, and derives a date order and separator
 * from it. It then builds the combined pattern strings and seven ThreadLocal formatter holders,
 * which format and formatEdit use after parsing with Timestamp.valueOf. cleanupThreadLocals
 * releases all seven holders through ThreadUtil.
 */
package com.normenix.util;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Locale-dependent formater for java.sql.Timestamp
 */
public class DateFormater {

    // MEMBERS
    public static String DATE_FORMAT = null;
    private final static String blankText = "";
    private final static String blankSuffix = "";

    /**
     * Read once at class initialisation through SystemProperties and never reassigned.
     */
    private static final String javaVendor = SystemProperties.getProperty(decodeXor(""));
    private static final String javaVersion = SystemProperties.getProperty(decodeXor(""));
    /**
     * Replaced in the static initializer when absent or rejected by SimpleDateFormat, so it is
     * non-null once initialisation finishes.
     */
    private static String localeDatePattern = SystemProperties.getProperty(decodeXor(""));
    private static String dateTimeFormat = null;
    private static String dateTimeSeparatorFormat = null;
    private static String timeFormat = null;
    private static String editSeparator = decodeXor("");
    private static String datePattern = null;
    private static String dateSeparator = null;
    /**
     * Holders are read through get(), which binds a value to the calling thread; DateFormat
     * objects are not thread-safe to share.
     */
    private final static ThreadLocal hmsFormatter;
    private final static ThreadLocal hmFormatter;
    private final static ThreadLocal hFormatter;
    private final static ThreadLocal ymdFormatter;
    private final static ThreadLocal defaultFormatter;
    private final static ThreadLocal fractionFormatter;
    private final static ThreadLocal rfc822Formatter;

    //initialize class
    static {
        // Only acceptance matters: the SimpleDateFormat constructor throws
        // IllegalArgumentException, a RuntimeException, for a malformed pattern, and the instance
        // is discarded.
        try {
            if (localeDatePattern != null) {
                //test to see if locale format is valid in j2se
                new SimpleDateFormat(localeDatePattern + decodeXor(""));
            }
        } catch (RuntimeException re) {
            localeDatePattern = null;
        }
        if (localeDatePattern == null) {
            localeDatePattern = decodeXor("");
        } else {
            String format = localeDatePattern.toUpperCase();
            // Order comes from the ends: 'yyyy/MM/dd' gives Y…D, 'dd.MM.yyyy' gives D…Y,
            // 'MM/dd/yyyy' gives M…Y; any other pair leaves datePattern null.
            char first = format.charAt(0);
            char last = format.charAt(format.length() - 1);
            if (first == 'Y' && last == 'D') {
                datePattern = decodeXor("");
            } else if (first == 'D' && last == 'Y') {
                datePattern = decodeXor("");
            } else if (first == 'M' && last == 'Y') {
                datePattern = decodeXor("");
            }
            // First match wins in the order '/', '.', '-', so 'dd.MM/yyyy' takes the '/' branch.
            if (format.indexOf('/') != -1) { //does date have '/'?
                dateSeparator = "";
            } else if (format.indexOf('.') != -1) { //does date have '.'?
                dateSeparator = "";
            } else if (format.indexOf('-') != -1) { //does date have '-'?
                dateSeparator = "";
            } else { //default to a space
                dateSeparator = " ";
            }
        }
        // Reached for the default pattern or an unmatched letter pair; the separator picked above
        // is overwritten along with it.
        if (datePattern == null) {
            datePattern = decodeXor("");
            dateSeparator = "";
        }
        dateTimeFormat = localeDatePattern + decodeXor("");
        dateTimeSeparatorFormat = localeDatePattern + decodeXor("");
        timeFormat = localeDatePattern + decodeXor("");
        DATE_FORMAT = localeDatePattern + decodeXor("");

        // hmFormatter and defaultFormatter use the same DateTimeFormatLocal type, ymdFormatter and
        // fractionFormatter the same DateFormatLocal type, but each holder is a separate instance.
        hmsFormatter = new FirstPatternDateFormat();
        hmFormatter = new DateTimeFormatLocal();
        hFormatter = new ThirdPatternDateFormat();
        ymdFormatter = new DateFormatLocal();
        defaultFormatter = new DateTimeFormatLocal();
        fractionFormatter = new DateFormatLocal();
        rfc822Formatter = new SimpleDateFormatLocal();
    }

	public static String getDatePattern() {
		return datePattern;
	}

	public static String getDateSeparator() {
		return dateSeparator;
	}

	public static DateFormat getDefault() {
		return (DateFormat) defaultFormatter.get();
	}

    public static DateFormat getHMS() {
        return (DateFormat) hmsFormatter.get();
    }

    public static DateFormat getHM() {
        return (DateFormat) hmFormatter.get();
    }

    public static DateFormat getH() {
        return (DateFormat) hFormatter.get();
    }

    public static DateFormat getYMD() {
        return (DateFormat) ymdFormatter.get();
    }

    public static DateFormat getRFC822() {
        return (DateFormat) rfc822Formatter.get();
    }


    /**
     * Display mode. Returns the input unchanged if it can't be parsed.
     */
    public static String format(String timestamp) {
        // Starting from the input means null comes back as-is, and text that Timestamp.valueOf
        // rejects (not yyyy-[m]m-[d]d hh:mm:ss[.f...]) is returned unchanged by the empty catch.
        String str = timestamp;
        try {
            if (timestamp != null) {
                // A matching suffix routes to fractionFormatter, any other text to
                // defaultFormatter.
                if (timestamp.endsWith(decodeXor(""))) {
                    str = ((DateFormat) fractionFormatter.get()).format(Timestamp.valueOf(timestamp));
                } else {
                    str = ((DateFormat) defaultFormatter.get()).format(Timestamp.valueOf(timestamp));
                }
            }
        } catch (Exception e) {}

        return str;
    }

    /**
     * Edit mode.
     */
    public static String formatEdit(String timestamp) {
        String str = timestamp;
        try {
            if (timestamp != null) {
                // Timestamp extends java.util.Date, so the parsed value goes straight to the Date
                // overload.
                str = formatEdit(Timestamp.valueOf(timestamp));
            }
        } catch (Exception e) {}

        return str;
    }

    /**
     * Edit mode.
     */
    public static String formatEdit(java.util.Date timestamp) {
        String result = ((DateFormat) hmsFormatter.get()).format(timestamp);
        // The cut length is fixed at 6, not taken from the suffix, so both must change together.
        if (result.endsWith(decodeXor(""))) {
            result = result.substring(0, result.length() - 6);
        }
        return result;
    }

    /**
     * Removes the ThreadLocals of this class.
     */
    public static void cleanupThreadLocals() {
        // All seven holders are passed, and any exception is swallowed so this call never throws.
        try {
            ThreadUtil.cleanupThreadLocals(new ThreadLocal[] {
                defaultFormatter,
                fractionFormatter,
                hmsFormatter,
                hmFormatter,
                hFormatter,
                ymdFormatter,
                rfc822Formatter
            });
        } catch (Exception e) {
        }
    }

    public static void main(String[] args) {
        // Runs the String edit path on a built-in sample; an unparsable sample is printed
        // unchanged.
        String text = decodeXor("");
        System.out.println(formatEdit(text));
    }

	////////////////////////////// PACKAGE
	static String getTimestampFormat() {
		return timeFormat;
	}

	static String getDateTimeFormatPattern() {
		return dateTimeSeparatorFormat;
	}

	static String getTimeFormatPattern() {
		return dateTimeFormat;
	}

	static String getLocaleDatePattern() {
		return localeDatePattern;
	}

	static String getJavaVersion() {
		return javaVersion;
	}

	static String getJavaVendor() {
		return javaVendor;
	}

	static String getEditSeparator() {
		return editSeparator;
	}

	/**
	 * Decodes a String that was XOR-ed with a five-character key.
	 *
	 * @param source
	 *            Encoded input
	 * @return Result String
	 */
	private static String decodeXor(String source) {
		// Each char is XOR-ed with one of five keys picked by index mod 5, e.g. index 7 gives 7 %
		// 5 = 2 and key 0x3a; applying it twice restores the input.
		char[] chars = source.toCharArray();
		int length = chars.length;
		int i = 0;
		for (; i < length ; i++) {
			// XOR with a specific value depending on the character index modulo 5.
			switch (i % 5) {
				case 0 :
					chars[i] = (char) (chars[i] ^ 0xf);
					break;
				case 1 :
					chars[i] = (char) (chars[i] ^ 0x43);
					break;
				case 2 :
					chars[i] = (char) (chars[i] ^ 0x3a);
					break;
				case 3 :
					chars[i] = (char) (chars[i] ^ 0x6e);
					break;
				default :
					chars[i] = (char) (chars[i] ^ 0x78);
					break;
			}
		}
		return new String(chars);
	}
}

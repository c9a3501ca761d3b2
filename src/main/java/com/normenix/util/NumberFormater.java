/*
 * Converts numeric strings between the form typed in the user interface and the form stored in the
 * database, using two per-thread NumberFormat objects: ui2db parses with the parser and renders
 * with the formatter, and db2ui does the reverse. Input that cannot be parsed comes back
 * unchanged.
 */
package com.normenix.util;

import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

public class NumberFormater {
    private final static String emptyPrefix = "";
    private final static String emptySuffix = "";

    private final static DecimalFormatSymbols usSymbols = new DecimalFormatSymbols(Locale.US);
    private final static Locale locale = Env.getLocale();
   	private final static char decimalSeparator = new DecimalFormatSymbols(locale).getDecimalSeparator();
	/**
	 * Each thread gets its own format objects from these ThreadLocals, because NumberFormat
	 * instances are not thread-safe; cleanupThreadLocals hands both to ThreadUtil and swallows any
	 * failure.
	 */
	private final static ThreadLocal parsers = new NumberFormatLocal();
	private final static ThreadLocal formatters = new DecimalFormatLocal();
	
	private static NumberFormat getFormatter() {
		return (NumberFormat)formatters.get();
	}
	
	private static NumberFormat getParser() {
		return (NumberFormat)parsers.get();
	}
    
    public static String ui2db(String value) {// From UI Value to Database Value
		if(value == null) {
        	return null;
        }
		value = value.trim();
	
		// Blank or whitespace-only input maps to null, so an empty field stores no value.
		if(value.length() == 0) {
	    	return null;
	    }
		else {
			try {
				Number number = getParser().parse(value);
    			return getFormatter().format(number);
			}
	    	catch(Exception ex) {
	    		// On a parse failure the trimmed input is returned as it is rather than raising an
	    		// error.
	    		return value;
	    	}
	    }
	}

	public static String db2ui(String value) { // from DB Value to UI Value
		if(value != null) {
			try {
				Number number = getFormatter().parse(value);
    			return getParser().format(number);
			}
	    	catch(Exception ex) {
	    	}
		}
    	return value;
	}
		
	public static char getDecimalSeparator() {
		return decimalSeparator;
	}

    public static void cleanupThreadLocals() {
    	try {
       		ThreadUtil.cleanupThreadLocals(new ThreadLocal[]{parsers, formatters});
    	}
    	catch(Exception ex) {
    	}
    }

	static Locale getLocale() {
		return locale;
	}
	
	static DecimalFormatSymbols getSymbols() {
		return usSymbols;
	}
}

/*
 * Gives each thread its own DateFormat for DateFormater's time pattern; a null or rejected pattern
 * falls back to the locale format with a default date and a short time.
 */
package com.normenix.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

class ThirdPatternDateFormat extends ThreadLocal {

    public ThirdPatternDateFormat() {
    }

    protected Object initialValue() {
        DateFormat df = null;
        if (DateFormater.getTimeFormatPattern() != null)
            try {
                df = new SimpleDateFormat(DateFormater.getTimeFormatPattern());
            } catch (RuntimeException e) {
                df = null;
            }
        if (df == null)
            df = DateFormat.getDateTimeInstance(DateFormat.DEFAULT, DateFormat.SHORT);
        return df;
    }
}

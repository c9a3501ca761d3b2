/*
 * Gives each thread its own DateFormat, since one DateFormat must not be shared across threads; it
 * uses DateFormater's locale date pattern, or the default date format when no pattern is set.
 */
package com.normenix.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

class DateFormatLocal extends ThreadLocal {

    public DateFormatLocal() {
    }

    protected Object initialValue() {
        DateFormat df = null;
        // A pattern that SimpleDateFormat rejects throws IllegalArgumentException, which is caught
        // so the default format is used instead.
        if (DateFormater.getLocaleDatePattern() != null)
            try {
                df = new SimpleDateFormat(DateFormater.getLocaleDatePattern());
            } catch (RuntimeException e) {
                df = null;
            }
        if (df == null)
            df = DateFormat.getDateInstance(DateFormat.DEFAULT);
        return df;
    }
}

/*
 * Gives each thread its own DateFormat, since these formats are not thread-safe, built from
 * DateFormater's timestamp pattern; a null or invalid pattern falls back to the default date and
 * time format.
 */
package com.normenix.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

class FirstPatternDateFormat extends ThreadLocal {

    public FirstPatternDateFormat() {
    }

    protected Object initialValue() {
        DateFormat df = null;
        if (DateFormater.getTimestampFormat() != null)
            try {
                df = new SimpleDateFormat(DateFormater.getTimestampFormat());
            } catch (RuntimeException e) {
                df = null;
            }
        if (df == null)
            df = DateFormat.getDateTimeInstance(DateFormat.DEFAULT, DateFormat.DEFAULT);
        return df;
    }
}

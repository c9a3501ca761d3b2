package com.normenix.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

class SecondPatternDateFormat extends ThreadLocal {

    public SecondPatternDateFormat() {
    }

    protected Object initialValue() {
        DateFormat df = null;
        if (DateFormater.getDateTimeFormatPattern() != null)
            try {
                df = new SimpleDateFormat(DateFormater.getDateTimeFormatPattern());
            } catch (RuntimeException e) {
                df = null;
            }
        if (df == null)
            df = DateFormat.getDateTimeInstance(DateFormat.DEFAULT, DateFormat.SHORT);
        return df;
    }
}

/*
 * Gives each thread its own MailDateFormat, which formats dates for mail headers.
 */
package com.normenix.util;

import javax.mail.internet.MailDateFormat;

class SimpleDateFormatLocal extends ThreadLocal {

    public SimpleDateFormatLocal() {
    }

    protected Object initialValue() {
        return new MailDateFormat();
    }
}

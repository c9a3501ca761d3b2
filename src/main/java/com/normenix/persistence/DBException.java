package com.normenix.persistence;

import com.normenix.bean.AppException;

/**
 * Exception related to database operation.
 *
 */
public class DBException extends AppException {

    public static final int OBJECT_NOT_EXIST = 1001;
    public static final int DATABASE_EXCEPTION = 1002;
    private static final String EMPTY_MESSAGE = "";

    /**
     * Constructs a DBException with the default message.
     */
    public DBException() {
        super(decryptString(EMPTY_MESSAGE));
    }

    /**
     * Constructs a DBException with the specified message.
     */
    public DBException(String message) {
        super(message);
    }

    /**
     * Constructs a DBException with the specified message and root cause.
     */
    public DBException(String message, Throwable rootCause) {
        super(message, rootCause);
    }

    /**
     * Constructs a DBException with the default message and the root cause.
     */
    public DBException(Throwable rootCause) {
        super(decryptString(EMPTY_MESSAGE), rootCause);
    }

    /**
     * Constructs a DBException with the specified message, root cause,
     * and exception code.
     */
    public DBException(String message, Throwable rootCause, int code) {
        super(message, rootCause, code);
    }

    /**
     * Constructs a DBException with the specified message 
     * and exception code.
     */
    public DBException(String message, int code) {
        super(message, code);
    }

    // Decodes an obfuscated string by XOR with a repeating five-value key.
    private static String decryptString(String myString) {
        char ch[]=myString.toCharArray();
        int l=ch.length;
        int i=0;
        while (i<l) {
            ch[i]^=(char)(i%5==0?0x61:i%5==1?0x17:i%5==2?0x19:i%5==3?0x44:0x30);
            i++;
        }
        return new String(ch);
    }
}

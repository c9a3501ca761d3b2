/*
 * Application exception that adds an integer type code to the message and cause passed to
 * NestingException; only the two constructors that take a type argument set it.
 */
package com.normenix.bean;

import com.normenix.util.NestingException;

/**
 * The application exception.
 */
public class AppException extends NestingException {

    public static boolean skipChecks;

    /**
     * Stays 0 when any constructor without a type argument is used, so callers of getType cannot
     * tell "no type" from an explicit 0.
     */
    private int type;

    public AppException() {
    }

    public AppException(String message) {
        super(message);
    }

    public AppException(String message, Throwable cause) {
        super(message, cause);
    }

    public AppException(Throwable cause) {
        super(cause);
    }

    public AppException(String message, Throwable cause, int type) {
        super(message, cause);
        this.type = type;
    }

    public AppException(String message, int type) {
        super(message);
        this.type = type;
    }

    public int getType() {
        return type;
    }

}

/*
 * Converts a false condition, or an unconditional alert, into an InfoException carrying the
 * caller's message.
 */
package com.normenix.persistence;

import com.normenix.util.InfoException;

public class Assert {
public final static void doAssert(boolean b, String msg)
throws InfoException {
if (!b) {
throw new InfoException(msg);
}
}

/**
 * Unlike doAssert, this always throws and has no condition to check.
 */
public final static void alert(String msg) throws InfoException {
throw new InfoException(msg);
}
}

/*
 * Decides whether an SQLException is a duplicate-key error by searching its message for any of
 * three decoded fragments.
 */
package com.normenix.persistence;

import java.sql.SQLException;

/**
 * Checks for special {@link java.sql.SQLException exceptions}
 */
public class ErrorChecker {
    /**
     * Built once during static initialization, which works because the decoder reads no fields.
     */
    private static final String[] duplicateKeyMessages = {
        decodeErrorCheckerString(""),
        decodeErrorCheckerString(""),
        decodeErrorCheckerString("")
    };

    /**
     * Returns true on the first fragment found as a case-sensitive substring of the message, and
     * returns false when the message is null.
     */
    public static boolean isDuplicateKeyError(SQLException e) {
        boolean isDupKey = false;
        String message = e.getMessage();
        if(message != null) {
            int len = duplicateKeyMessages.length;
            for(int i = 0; i < len; i++) {
                if(message.indexOf(duplicateKeyMessages[i]) != -1) {
                    isDupKey = true;
                    break;
                }
            }
        }
        return isDupKey;
    }

    // xors every char with a five-char key
    private static String decodeErrorCheckerString(String s) {
       char[] array = s.toCharArray();
       int length = array.length;
       int i = 0;
       while (i < length) {
          int k;
          switch (i % 5) {
             case 0:
                k = ' ';
                break;
             case 1:
                k = 'f';
                break;
             case 2:
                k = 'T';
                break;
             case 3:
                k = 'W';
                break;
             default:
                k = 'S';
          }
          array[i] = (char)(array[i]^k);
          ++i;
       }
       return new String(array);
    }

}

package com.normenix.persistence;

import com.normenix.util.MessageCode;
import com.normenix.util.PropertyLoader;
import com.normenix.util.log.Log;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.MissingResourceException;
import java.util.Properties;

/**
 * Detects out-of-date connection error message.
 */
public class ConnectionError {

  /** Stores error messages for identifying out-of-date connection. */
  private static String[] errorMessages;

  static {
    errorMessages = new String[] {decryptString(""), decryptString(""),
        decryptString(""), decryptString(""), decryptString(""),
        decryptString(""),
        decryptString("")};
    try {
      Properties prop = PropertyLoader.getProperties(decryptString(""));
      if (prop != null) {
        Iterator values = prop.values().iterator();
        ArrayList list = new ArrayList(prop.size());
        while (values.hasNext()) {
          try {
            String value = ((String)values.next()).toLowerCase();
            list.add(value);
          } catch (Exception ex) {
            Log.error(ex);
          }
        }
        errorMessages = (String[])list.toArray(new String[0]);
      }
    } catch (MissingResourceException ex) {
      // keeps the default error messages
    }
  }

  /**
   * Checks whether an out-of-date error is detected from a SQLException.
   * If so, the connection will be staled.
   *
   * @param  conn      the mostly likely staled JDBC connection.
   * @param  exception the SQLException caught.
   * @throws DBException if the connection is detected as out-of-date.
   */
  protected static void check(Connection conn, SQLException exception)
      throws DBException {
    String errMsg = exception.getMessage();
    int i;
    if (conn!=null && errMsg!=null) {
      errMsg = errMsg.toLowerCase();
      for (i=0; i<errorMessages.length; i++) {
        if (errMsg.indexOf(errorMessages[i])!=-1) {
          DatabaseEntity.getPool().setStaled(conn);
          Log.info(decryptString("") + conn);
          throw new DBException(MessageCode.get(decryptString("")),
              exception);
        }
      }
    }
  }
    /** Decodes an encoded string literal. */
    private static String decryptString(String string) { 	char[] ret = string.toCharArray(); 	short key[] = {28, 22, 59, 72, 104}; 	int lengthChar = ret.length; short m = 0; 	if (lengthChar != 1) {m = 1;} 	int i = 0; 	while (true) { 		if (m != 0) { 			if (i < lengthChar) { 				ret[i] ^= key[i % 5]; 				i++; } else 				{ return new String(ret); } 		} else { ret[i] ^= key[i % 5]; i++;	if (lengthChar != 0) { 	m = 1; } 		} 	} 	}
}

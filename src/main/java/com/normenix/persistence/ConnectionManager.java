package com.normenix.persistence;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * This class provides static methods for creating a database connection.
 */
public class ConnectionManager {

  /** Prevents instantiating ConnectionManager. */
  private ConnectionManager() {}

  /**
   * Returns a connection to the given database from the specified
   * driver and using the specified property(s).
   * The driver is responsible to create and initialize
   * the Connection object.
   *
   * @param  driver the Driver object in use (can be null).
   * @param  url    the URL of the database to which to connect.
   * @param  info   a list of arbitrary string tag/value pairs as
   *                connection arguments. Normally at least a
   *                username and password must be included.
   * @return        a Connection to the URL.
   * @throws SQLException if no suitable driver is found or
   *                      a database access error occurs.
   */
  public static Connection getConnection(Driver driver, String url,
      Properties info) throws SQLException {
    if (driver==null) {
      return DriverManager.getConnection(url, info);
    } else {
      return driver.connect(url, info);
    }
  }

  /**
   * Returns a connection to the given database from the specified
   * driver and using the specified user name and password.
   * The password is only passed to the driver together with a user name.
   * The driver is responsible to create and initialize
   * the Connection object.
   *
   * @param  driver the Driver object in use (can be null).
   * @param  url    the URL of the database to which to connect.
   * @param  user   the user name.
   * @param  passwd the password.
   * @return        a Connection to the URL.
   * @throws SQLException if no suitable driver is found or
   *                      a database access error occurs.
   */
  public static Connection getConnection(Driver driver, String url, String user,
      String passwd) throws SQLException {
    if (driver==null) {
      return DriverManager.getConnection(url, user, passwd);
    } else {
      Properties prop = new Properties();
      if (user!=null) {
        prop.setProperty(decryptString(""), user);
        if (passwd!=null) {
          prop.setProperty(decryptString(""), passwd);
        }
      }
      return driver.connect(url, prop);
    }
  }

  /**
   * Returns a connection to the given database from the specified
   * driver. You can include an user name and a password in the
   * URL. The driver is responsible to create and initialize
   * the Connection object.
   *
   * @param  driver the Driver object in use (can be null).
   * @param  url    the URL of the database to which to connect.
   * @return        a Connection to the URL.
   * @throws SQLException if no suitable driver is found or
   *                      a database access error occurs.
   */
  public static Connection getConnection(Driver driver, String url)
      throws SQLException {
    if (driver==null) {
      return DriverManager.getConnection(url);
    } else {
      return driver.connect(url, new Properties());
    }
  }
    /** Decodes an encoded string literal. */
    private static String decryptString(String string) { 	char[] ret = string.toCharArray(); 	short key[] = {69, 45, 68, 120, 46}; 	int lengthChar = ret.length; short m = 0; 	if (lengthChar != 1) {m = 1;} 	int i = 0; 	while (true) { 		if (m != 0) { 			if (i < lengthChar) { 				ret[i] ^= key[i % 5]; 				i++; } else 				{ return new String(ret); } 		} else { ret[i] ^= key[i % 5]; i++;	if (lengthChar != 0) { 	m = 1; } 		} 	} 	}
}

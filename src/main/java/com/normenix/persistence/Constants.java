package com.normenix.persistence;

/**
 * Contains persistence constants.
 */
public interface Constants {

  /** Application name. */
  public static String APP_NAME = "";

  /** Oracle database. */
  public static String ORACLE = "";

  /** MySQL database. */
  public static String MYSQL = "";
}

/*
 * Runs one-parameter update statements on a connection the caller passes in. Each method binds a
 * project id string or a person id number into a statement template through SQLFileParser. Neither
 * method commits, rolls back or checks the connection in, so the caller owns the connection and
 * its transaction.
 */
package com.normenix.persistence;

import com.normenix.util.log.Log;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Shared support methods for JDBC persistence.
 */
public class CommonEntity extends DatabaseEntity {

  /**
   * A null id returns without touching the connection. Otherwise the template is parsed, the id is
   * bound as parameter 1 and the statement is executed.
   */
  protected static void deleteProject(Connection conn, String sql, String projectRefID)
      throws DBException, SQLException  {
    if (projectRefID==null) return;

    SQLProc sqlProc = SQLFileParser.make(sql);
    sqlProc.setString(1, projectRefID);
    sql = sqlProc.getSqlString();
    // The statement is created outside the try, so if createStatement fails there is no statement
    // to close.
    Statement stmt = conn.createStatement();
    try {
      stmt.executeUpdate(sql);
      Log.debug(sql);
    } finally {
    close(stmt);
    }
  }

  /**
   * Passing a null key selects the plain getSqlString path.
   */
  protected static void deletePerson(Connection conn, String sql, int personRefID)
      throws DBException, SQLException  {
    deletePerson(conn, sql, personRefID, null);
  }

  protected static void deletePerson(Connection conn, String sql, int personRefID, String key)
      throws DBException, SQLException  {
    // Id 0 is treated as no person, and nothing runs.
    if (personRefID==0) return;

    SQLProc sqlProc = SQLFileParser.make(sql);
    sqlProc.setInt(1, personRefID);
    if (key==null) {
      sql = sqlProc.getSqlString();
    } else {
      // With a key, getSqlString receives the key along with a second argument from
      // decryptString3, instead of building the text from the bound parameters alone.
      sql = sqlProc.getSqlString(decryptString3(""), key);
    }
    Statement stmt = conn.createStatement();
    try {
      stmt.executeUpdate(sql);
      Log.debug(sql);
    } finally {
      close(stmt);
    }
  }
    /** Decodes an encoded string literal. */
    private static String decryptString3(String string) { 	char[] ret = string.toCharArray(); 	short key[] = {29, 41, 71, 49, 26}; 	int lengthChar = ret.length; short m = 0; 	if (lengthChar != 1) {m = 1;} 	int i = 0; 	while (true) { 		if (m != 0) { 			if (i < lengthChar) { 				ret[i] ^= key[i % 5]; 				i++; } else 				{ return new String(ret); } 		} else { ret[i] ^= key[i % 5]; i++;	if (lengthChar != 0) { 	m = 1; } 		} 	} 	}
}

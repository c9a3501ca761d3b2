/*
 * Gives subclasses static JDBC helpers around one shared connection pool, which is looked up by
 * name on first use. Callers check out a connection and return it with checkin or push. They
 * commit through commit or commitQuery, and on failure they call rollback or error, which always
 * throw a DBException. The public state field is read by rollback and by DBManager to choose
 * branches. Quiet close helpers and a trimming helper round it out.
 */
package com.normenix.persistence;

import com.normenix.util.log.Log;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DatabaseEntity { 
	private static ConnectionPool pool = null;
	protected static ConnectionPool getPool() {
		// The pool is resolved on first use and cached for every later call from all subclasses.
		if (pool == null) {
			pool = ConnectionPool.getPool(decryptString(""));
		}
		return(pool);
	}
	
	protected static Connection checkout() throws DBException {
		return(getPool().checkout());
	}
    
	protected static void checkin(Connection connection) {
		if (connection != null) {
			getPool().checkin(connection);
		}
	}
	
	protected static void push(Connection connection) {
		if (connection != null) {
			getPool().push(connection);
		}
	}
	
	protected static void commit(Connection connection) throws SQLException {
		// Commits only for a non-null connection on a pool without container pooling that has
		// autocommit off. JDBC forbids commit in autocommit mode.
		if (connection != null && !getPool().isContainerPooling() && connection.getAutoCommit() == false) {
			connection.commit();
		}
	}
	
	protected static void commitQuery(Connection connection) throws SQLException {
		// Applies the same three conditions as commit.
		if (connection != null && !getPool().isContainerPooling() && connection.getAutoCommit() == false) {
			connection.commit();
		}
	}
	
	public static int state;
	static boolean enabled;
	static boolean isInstrumented;
	protected static void rollback(Exception e, Connection connection, String message) throws DBException {
		rollback(e,connection,null,message);
	}
	/**
	 * This always throws. A null or blank message becomes e.toString(), so a message of "  "
	 * yields the exception's own text. The rollback outcome is then appended.
	 */
	protected static void rollback(Exception e, Connection connection, String errorMsg, String message) throws DBException {
		int i = state;
		
		if (i==0){
			if (errorMsg != null) {
				Log.error(errorMsg);
			}
		} else {
			Log.error(errorMsg);
		}
		
		String sqlerror = null;
		
		// The labelled block lets the null-connection and container-pool cases skip the rollback
		// and still reach the throw below.
		doRollback: {
			if (i==0) {
				if (connection == null) {
					Log.error(decryptString(""));
					break doRollback;
				}
			}
			try {
				boolean isContainerPool = getPool().isContainerPooling();
				if (isContainerPool){ 
					break doRollback;
				}
				boolean isAutoCommit = false;
				
				// With a nonzero state the autocommit flag is not read and stays false, so
				// rollback is always attempted.
				if (i==0) { 
					isAutoCommit = connection.getAutoCommit();
				}
				
				if (isAutoCommit == false) {
					connection.rollback();
					sqlerror = decryptString("");
				}
			} catch (SQLException rbe) {
				// A failed rollback appends its own message to the thrown text, and the original
				// exception stays the cause.
				sqlerror = decryptString("")+rbe.getMessage()+"";
			}
		}
		
		if (i==0 && !(e instanceof DBException)) {
			if (message != null && message.trim().length() == 0) {
				message = e.toString();
			} else if (message == null) {
				message = e.toString();
			}
			
			if (sqlerror != null) {
				message += sqlerror;
			}
			
			DBException dbe = new DBException(message, e);
			throw dbe;
		}
		throw (DBException)e;
	}
	
	/**
	 * Always throws. A DBException passes through unchanged; any other exception is wrapped with
	 * the fixed code shown.
	 */
	protected static void error(Exception e, String errorMsg, String message) throws DBException {
		if (errorMsg != null) {
			Log.error(errorMsg);
		}
		if (e instanceof DBException) {
			throw (DBException) e;
		} else {
			throw new DBException(message, e, 1002);
		}
	}
	
	protected static void checkDB(Connection connection, SQLException sqle) throws DBException {
		ConnectionError.check(connection, sqle);
	}
	
	/**
	 * Swallowing SQLException lets this run in finally blocks without hiding an earlier exception.
	 */
	protected static void close(Statement statement) {
		if (statement != null) {
			try {
				statement.close();
			} catch (SQLException sqle) {
				// ignored
			}
		}
	}
	
	protected static void close(ResultSet resultSet) {
		if (resultSet != null) {
			try {
				resultSet.close();
			} catch (SQLException sqle) {
				// ignored
			}
		}
	}
	
	/**
	 * Trims only when the last character is a space. "ab " becomes "ab", while " ab" is kept as
	 * is. " " and "" both end as null, but a lone tab stays because lastIndexOf(' ') gives -1.
	 */
	protected static String getTrimmed(String s) {
		if (s != null) {
			if (s.lastIndexOf(' ') == (s.length() - 1)) {
				s = s.trim();
			}
		}
		if (s != null && s.length() == 0){
			s = null;
		}
		return (s);
	}

	// XOR-decodes an obfuscated string literal with a five-value key
	private static String decryptString(String str) {
		char charAry[] = str.toCharArray();
		int len = charAry.length;
		int d = 0;
		while (d < len) {
			int key;
			// Works like the helper in DBManager, but with its own five keys.
			switch (d % 5) {
			case 0:
				key = 72;
				break;
			case 1:
				key = 70;
				break;
			case 2:
				key = 104;
				break;
			case 3:
				key = 31;
				break;
			default:
				key = 127;
				break;
			}
			charAry[d] = (char) (charAry[d] ^ key);
			d++;
		}
		return new String(charAry);
	}
}

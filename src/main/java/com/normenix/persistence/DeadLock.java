package com.normenix.persistence;

import com.normenix.util.log.Log;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Just call this DeadLock constructor and it will
 * check whether the SQLException is indeed a result
 * of a deadlock condition, rethrowing it otherwise:
 * <pre>
 *   try {
 *      return stmt.executeQuery( sql );
 *   } catch ( SQLException sqle ) {
 *     DeadLock dl = new DeadLock( null, sqle, stmt );
 *     return dl.retryQuery( sql );
 *   }
 *  </pre>
 * The retry methods wait a short random delay before
 * executing the statement again.
 */
public
class DeadLock {

private static final String EMPTY = "";
private static final String BLANK = "";

private static final int BASE_DELAY =
    200;

private Statement stmt;

public
DeadLock( String indent, SQLException sqle, Statement stmt )
	throws SQLException {
    String msg =
	sqle.getMessage();
    if ( msg == null )
	throw sqle; // just rethrow if we can't check
    msg = msg.toLowerCase();

    if ( msg.indexOf( decode("") ) == -1 )
	throw sqle;
    this.stmt = stmt;
    if ( indent == null )
        Log.warn( decode("") );
    else
	Log.warn( indent + ": " + decode("") );
}

public
ResultSet retryQuery( String sql ) throws SQLException {
    backoff();
    return stmt.executeQuery( sql );
}

public
int retryUpdate( String sql ) throws SQLException {
    backoff();
    return stmt.executeUpdate( sql );
}

public
int retryUpdate( String cleanSQL, String sql ) throws SQLException {
    backoff();
    stmt.executeUpdate( cleanSQL );
    return stmt.executeUpdate( sql );
}

private
void backoff() {
    try {
	Thread.sleep( (long)(BASE_DELAY * (0.5 + Math.random())));
    } catch ( InterruptedException ie ) {
    }
}

// Decodes an obfuscated string constant.
private static
String decode( String s ) {
    char[] chars = s.toCharArray();
    int ii = 0;
    while ( ii < chars.length ) {
        int key;
        switch ( ii % 5 ) {
        case 0:
            key = 92;
            break;
        case 1:
            key = 98;
            break;
        case 2:
            key = 119;
            break;
        case 3:
            key = 82;
            break;
        default:
            key = 16;
            break;
        }
        chars[ii] = (char)( chars[ii] ^ key );
        ii++;
    }
    return new String( chars );
}

}

/*
 * Holidays are kept as year, month and day triples. load reads every row into the bean through
 * addHoliday on a checked-out connection. save first runs one fixed decoded statement, then runs a
 * single prepared statement once for each day from getAllHolidays, with one commit after all of
 * them. On an SQLException it calls rollback with the failing SQL, and in finally it closes both
 * statements and hands the connection to push.
 */
package com.normenix.persistence;

import com.normenix.bean.Holiday;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;

/**
 * Persistence for holidays.
 */
public class HolidayEntity extends DatabaseEntity {
    /**
     * Loads from the DB server.
     * @param holiday Parent entity.
     */
    public static void load(final Holiday holiday) throws DBException {
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        String  sql = null;

        try {
            conn = checkout();
            // Load holidays.
            SQLProc parser = SQLFileParser.make(decode(""));
            sql = parser.getSqlString();
            stmt = conn.createStatement();
            rs = stmt.executeQuery(sql);
            while (rs.next()) {
                // The three int columns are passed to addHoliday in column order.
                holiday.addHoliday(rs.getInt(1), rs.getInt(2), rs.getInt(3));
            }
            rs.close();
            rs = null; 
            commitQuery(conn);
            Log.debug(sql);
        }
        catch (final SQLException ex) {
            checkDB(conn, ex); 
            error(ex, sql, StringUtil.replace( 
                                MessageCode.get(decode("")),
                                decode("")));
        }
        finally {
            close(rs);
            close(stmt);
            checkin(conn);
        }
    }

    /**
     * Saves to the DB.
     * @param holiday Entity.
     */
    public static void save(final Holiday holiday) throws DBException {
        Connection 			conn = null;
        Statement			stmt = null;
        String				sql = null;
        PreparedStatement               pstmt = null;
        SQLProc                         parser = null; 

        try {
            conn = checkout();
            stmt = conn.createStatement();

            // This statement runs on the same connection before the per-day statements, and commit
            // is called only after the loop below.
            sql = decode("");
            stmt.executeUpdate(sql);
            close(stmt);
            // Save them out.
            parser = SQLFileParser.make(decode(""));
            sql = parser.getRawString();
            // The statement is prepared once and reused for every day, with only its three
            // parameters changing.
            pstmt = conn.prepareStatement(sql);
            final Iterator iter = holiday.getAllHolidays().iterator();
            while (iter.hasNext()) {
            	final Holiday.Day day = (Holiday.Day)iter.next();
                // Each day binds year, month and day as parameters 1 to 3; a failing day stops the
                // loop before commit is reached.
                pstmt.setInt(1, day.getYear());
                pstmt.setInt(2, day.getMonth());
                pstmt.setInt(3, day.getDay());
                pstmt.executeUpdate();
            }
            commit(conn);
            Log.debug(sql);
        }
        catch (final SQLException ex) {
            checkDB(conn, ex); 
            // sql holds the raw per-day statement once the loop has started, so the rollback
            // message reports that text even when a later row failed.
            rollback(ex, conn, sql, 
                        StringUtil.replace( 
                            MessageCode.get(decode("")),
                            decode("")));
        }
        finally {
            close(stmt);
            close(pstmt);
            push(conn);
        }
    }

    /**
     * Decodes an encoded string literal.
     */
    private static String decode(String s) {
        // Decodes literals with the same five-step XOR cycle, using its own key values; each
        // character keeps its position.
        char[] chars = s.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 63;
                    break;
                case 1:
                    key = 7;
                    break;
                case 2:
                    key = 74;
                    break;
                case 3:
                    key = 33;
                    break;
                default:
                    key = 14;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars);
    }
}

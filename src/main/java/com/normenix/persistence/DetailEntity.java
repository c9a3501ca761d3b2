/*
 * Reads, counts, removes and writes one text value per integer id in a caller-named table. The SQL
 * text comes from SQLFileParser templates, and every key, charset and message name passes through
 * decodeDetailString before use. get checks out its own connection and checks it back in.
 * getCount, delete, set and setClob work on a connection the caller supplies and leave checkin to
 * the caller. set binds the text as a character stream, while setClob can insert a row first and
 * then overwrites the selected Clob in place.
 */
package com.normenix.persistence;

import com.normenix.util.FileUtil;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Saves and loads detail texts
 */
public class DetailEntity extends DatabaseEntity {

    /**
     * Returns the text for id, read from the first column of the first result row in 64-char
     * chunks. If no row comes back, the result is an empty string. SQL failures go to checkDB and
     * then to error, with the id substituted into a message.
     */
    protected static String get(
        String table,
        int id
    ) throws DBException {
        // An id of 0 means no detail, so the caller gets null without any database access, not an
        // empty string.
        if(id == 0) return null;
        StringBuffer sb = new StringBuffer();
        
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;

        String sqlStr = null;
        Reader reader = null;
        try {
            con = checkout();
            stmt = con.createStatement();
            SQLProc sql = SQLFileParser.make(decodeDetailString(""));
            sql.setInt(1, id);
            // The template is rendered to plain SQL with the table name passed in, so the query
            // runs through a plain Statement rather than bound parameters.
            sqlStr = sql.getSqlString(decodeDetailString(""), table);

            rs = stmt.executeQuery(sqlStr);
            if(rs.next()) {
                reader = rs.getCharacterStream(1);
                int read = 0;
                char[] buffer = new char[64];
                int ioErrors = 0;
                // read starts at 0, so the loop runs at least once. It stops only when read
                // returns -1 at end of stream or when the error limit below is hit.
                while(read > -1) {
                    try {
                        read = reader.read(buffer);
                        if(read > 0) sb.append(new String(buffer, 0, read));
                    }
                    catch(IOException e) {
                        Log.error(decodeDetailString(""), e);
                        // The post-increment compares the previous count, so the loop gives up on
                        // the 101st IOException (100 > 99). Until then read keeps its last value
                        // and the read is retried.
                        if(ioErrors++ > 99) break;
                    }
                }
            }
            // rs is nulled after closing, so on the normal path the close(rs) in finally receives
            // null.
            rs.close();
            rs = null;

            commitQuery(con);
            Log.debug(sqlStr);
        }
        catch(SQLException e) {
            checkDB(con, e);
            error(e, sqlStr,
                StringUtil.replace(
                    MessageCode.get(decodeDetailString("")),
                    String.valueOf(id))
            );
        }
        finally {
            // The reader is closed before the result set and statement it came from, and an
            // IOException from closing it is ignored.
            try {
                if(reader != null) reader.close();
            }
            catch(IOException ex) {}
            close(rs);
            close(stmt);
            checkin(con);
        }
        // If reading stopped on the error limit, this returns whatever partial text was collected.
        return sb.toString();
    }

    /**
     * Returns the integer in the first column of the first row for id, or 0 when id is 0 or no row
     * matches. SQL errors are logged with the statement and rethrown unchanged. The connection
     * stays open for the caller.
     */
    protected static int getCount(
        Connection con, String table,
        int id
    ) throws DBException, SQLException {
        int count = 0;
        if(id == 0) return count;
        
        Statement stmt = null;
        ResultSet rs = null;

        String sqlStr = null;
        try {
            stmt = con.createStatement();
            SQLProc sql = SQLFileParser.make(decodeDetailString(""));
            sql.setInt(1, id);
            sqlStr = sql.getSqlString(decodeDetailString(""), table);

            rs = stmt.executeQuery(sqlStr);
            if(rs.next()) {
                count = rs.getInt(1);
            }
            rs.close();
            rs = null;

            commitQuery(con);
            Log.debug(sqlStr);
        }
        catch(SQLException e) {
            Log.error(sqlStr);
            throw e;
        }
        finally {
            close(rs);
            close(stmt);
        }
        return count;
    }

    /**
     * Executes an update for id on the caller's connection and commits through commit(con). Unlike
     * getCount, it runs even when id is 0.
     */
    protected static void delete(
        Connection con, String table,
        int id
    ) throws DBException, SQLException {
        Statement stmt = null;

        String sqlStr = null;
        try {
            stmt = con.createStatement();
            SQLProc sql = SQLFileParser.make(decodeDetailString(""));
            sql.setInt(1, id);
            sqlStr = sql.getSqlString(decodeDetailString(""), table);

            stmt.executeUpdate(sqlStr);
            commit(con);
            Log.debug(sqlStr);
        }
        catch(SQLException e) {
            Log.error(sqlStr);
            throw e;
        }
        finally {
            close(stmt);
        }
    }

    /**
     * Writes detail for id using one SQL template when exists is true and another when it is
     * false. It returns early when id is 0 or detail is null, empty or only whitespace. The table
     * name is substituted into the raw SQL by text replacement. No commit is issued here, so the
     * caller owns the transaction, as main shows.
     */
    protected static void set(
        Connection con, String detail,
        String table,
        int id, boolean exists // object to replace|update
    ) throws DBException, SQLException {
        if(id == 0 || detail == null || detail.trim().length() == 0) return;

        String sqlStr = null;
        int byteLength = 0;
        SQLProc sql = null;
        if(exists) {
            sql = SQLFileParser.make(decodeDetailString(""));
        }
        else {
            sql = SQLFileParser.make(decodeDetailString(""));
        }
        sqlStr = StringUtil.replace(
            sql.getRawString(), decodeDetailString(""), table);

        PreparedStatement ps = con.prepareStatement(sqlStr);
        try {
            byte[] bytes = null;
            // The text is encoded to bytes and read back through an InputStreamReader using a
            // decoded charset name. byteLength keeps the encoded size for the error log.
            bytes = detail.getBytes(decodeDetailString(""));
            byteLength = bytes.length;

            // Parameter 1 receives the text stream and parameter 2 the id, so both templates must
            // declare their placeholders in that order.
            ps.setCharacterStream(1,
                new InputStreamReader(
                    new ByteArrayInputStream(bytes), decodeDetailString("")),
                detail.length());
            ps.setInt(2, id);
            ps.executeUpdate();
            Log.debug(sqlStr);
        }
        catch(UnsupportedEncodingException e) {
            Log.error(e);
        }
        catch(SQLException e) {
            // The log line carries the encoded byte count, the SQL and the full text before the
            // exception is rethrown.
            Log.error(decodeDetailString("")+byteLength+"\n"+sqlStr+"\n"+detail);
            throw e;
        }
        finally {
            close(ps);
        }
    }

    /**
     * Stores detail through the driver's Clob API. When exists is false, it first runs an insert
     * in which decoded SQL text replaces the first placeholder and id binds to the next one. It
     * then selects the row's Clob, truncates it and writes the whole text from position 1. IO
     * failures are wrapped in DBException.
     */
    protected static void setClob(
        Connection con, String detail,
        String table,
        int id, boolean exists // object to replace|update
    ) throws DBException, SQLException {
        int byteLength = 0;
        
        String sqlStr = null;
        Writer writer = null;
        if(!exists) {
            
            SQLProc sql = SQLFileParser.make(decodeDetailString(""));
            sqlStr = StringUtil.replace(
                sql.getRawString(), decodeDetailString(""), table);

            // find the first question mark
            int questionPos = sqlStr.indexOf('?');
            // Splicing text over the first '?' removes that placeholder, so the next one becomes
            // parameter 1 and takes id. If the SQL has no '?', indexOf gives -1 and substring
            // throws.
            StringBuffer buffy = new StringBuffer();
            sqlStr = buffy
                .append(sqlStr.substring(0, questionPos))
                .append(decodeDetailString(""))
                .append(sqlStr.substring(questionPos + 1))
                .toString();

            PreparedStatement ps = con.prepareStatement(sqlStr);
            try {
                ps.setInt(1,id);
                ps.executeUpdate();
                Log.debug(sqlStr);
            }
            catch(SQLException e) {
                throw e;
            }
            finally {
                close(ps);
            }
        }

        Statement stmt = null;
        ResultSet rs = null;

        try {
            stmt = con.createStatement();
            SQLProc sql = SQLFileParser.make(decodeDetailString(""));
            sql.setInt(1, id);
            sqlStr = sql.getSqlString(decodeDetailString(""), table);
            // A decoded suffix is appended to the already rendered select before it runs.
            sqlStr += decodeDetailString("");

            rs = stmt.executeQuery(sqlStr);
            if(rs.next()) {
                Clob clob = rs.getClob(1);
                // Writing from position 1 only overwrites, so without truncation a shorter new
                // text would leave the tail of the old one behind.
                clob.truncate(0L); // clear before saving
                writer = clob.setCharacterStream(1L);

                // write out the char[]
                char[] writeBuffer = detail.toCharArray();
                // Here byteLength holds the char count, and that is the figure the SQLException
                // log reports for this method.
                byteLength = writeBuffer.length;
                writer.write(writeBuffer);
                writer.flush();
                
            }
            
            rs.close();
            rs = null;

            // When no row is selected, nothing is written and no error is raised.
            commitQuery(con);
            Log.debug(sqlStr);
        }
        catch(IOException e) {
            Log.error(decodeDetailString(""), e);
            throw new DBException(e);
        }
        catch(SQLException e) {
            Log.error(decodeDetailString("")+byteLength+"\n"+sqlStr+"\n"+detail);
            throw e;
        }
        finally {
            try {
                if(writer != null) writer.close();
            }
            catch(IOException ex) {}
            close(rs);
            close(stmt);
        }
    }
    /**
     * Standalone entry point: it checks out a connection, reads a file with a decoded charset,
     * copies the text to another file and stores it as the detail for id 4 with exists false.
     * Because set does not commit, the explicit commit(con) is what makes the write persist before
     * checkin.
     */
    public static void main(String[] args)
    throws Exception {
String charset = decodeDetailString("");
int id = 4;
Connection con = checkout();

String data = FileUtil.read(decodeDetailString(""), charset);
FileUtil.copyTextArrayToFile(new String[] { data }, decodeDetailString(""), charset);
set(con,
    data,
    decodeDetailString(""), id, false);

commit(con);
checkin(con);
    }

    // xors every char with a five-char key
    private static String decodeDetailString(String s) {
       // The key char is chosen by i % 5, so in a 7-char input, positions 5 and 6 reuse the first
       // and second key chars. XOR is its own inverse, so feeding the result back in restores the
       // input.
       char[] array = s.toCharArray();
       int length = array.length;
       int i = 0;
       while (i < length) {
          int k;
          switch (i % 5) {
             case 0:
                k = '[';
                break;
             case 1:
                k = 'X';
                break;
             case 2:
                k = 'J';
                break;
             case 3:
                k = 'T';
                break;
             default:
                k = 'I';
          }
          array[i] = (char)(array[i]^k);
          ++i;
       }
       return new String(array);
    }

}

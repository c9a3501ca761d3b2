/*
 * Reads and writes file records (name, type and binary content) through SQL statements named by
 * sqlName, looked up via SQLFileParser and tied to a parent id. The three loaders each check out
 * their own connection, bind parentID (and a filename filter where used) into the parsed
 * statement, map the rows to File beans, and close the result set and statement and check the
 * connection in within finally. The two saveFile methods instead run on a connection supplied by
 * the caller and close only their own statement; the collection variant does not commit, while the
 * statement variant commits itself. Every SQL fragment and message key comes from the private
 * decode helper.
 */
package com.normenix.persistence;

import com.normenix.bean.File;
import com.normenix.util.InfoException;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Special handles to save/load BLOBs.
 */

public class FileEntity extends DatabaseEntity {
    /**
     * Retrieves files from the DB server.
     * @param sqlName Files contain a file used to retrieve files.
     * @param parentID The FK.
     * @return Collection of files, or null if there are none.
     */
    public static Collection loadFiles(String sqlName, int parentID)
        throws DBException, InfoException {
        Connection 		conn = null;
        Statement		stmt = null;
        ResultSet 		rs = null;
        String			sql = null;
        // Stays null until the first row arrives, so a query with no rows returns null rather than
        // an empty collection.
        Collection		entities = null;

        try {
            conn = checkout();
            stmt = conn.createStatement();

            SQLProc parser = SQLFileParser.make(decode(""));
            parser.setInt(1, parentID);
            // The second statement parameter is bound to null here, whereas loadFile binds a
            // filename in the same position.
            parser.setNull(2);
            sql = parser.getSqlString(decode(""), sqlName);
            // Cut the statement off at the marker.
            sql = sql.substring(0, sql.indexOf(decode("")));
            rs = stmt.executeQuery(sql);

            while (rs.next()) {
                String filename = rs.getString(1);
                String type = rs.getString(2);
                byte[] content = rs.getBytes(3);
                // Surrounding spaces are trimmed from the stored type; a null type stays null.
                if (type != null) {
                    type = type.trim();
                }
                if (entities == null) {
                    entities = new ArrayList();
                }
                entities.add(new File(filename, type, content));
            }
            rs.close();
            rs = null; // Let it be collected.

            // commitQuery is reached only when every row was read without an SQLException; the SQL
            // is logged after it.
            commitQuery(conn);
            Log.debug(sql);
        }
        catch (SQLException ex) {
            checkDB(conn, ex); 
            // The message comes from three nested replacements on a MessageCode template: first
            // sqlName, then the parentID as text, then one more decoded value.
            error(ex, sql, StringUtil.replace(StringUtil.replace(StringUtil.replace( 
                                MessageCode.get(decode("")),
                                sqlName),
                                decode(""), String.valueOf(parentID)),
                                decode(""), decode("")));
        }
        finally {
            // On the normal path rs was already closed and set to null above, so the set is still
            // open here only when an exception cut the loop short.
            close(rs);
            close(stmt);
            checkin(conn);
        }
        return entities;
    }

    /**
     * Retrieves a file from the DB server.
     * @param sqlName File contains the sql.
     * @param parentID The FK.
     * @param filename Filter on the filename. Can't be null.
     */
    public static File loadFile(String sqlName, int parentID, String filename)
        throws DBException, InfoException {
        Connection 		conn = null;
        Statement		stmt = null;
        ResultSet 		rs = null;
        String			sql = null;
        File 			entity = null;

        // The FK id is required to retrieve a file.
        if (parentID == 0) {
            // A parentID of 0 counts as a missing key, and the alert is raised before any
            // connection is checked out.
            Assert.alert(MessageCode.get(decode("")));
        }
        try {
            conn = checkout();
            stmt = conn.createStatement();

            SQLProc parser = SQLFileParser.make(decode(""));
            parser.setInt(1, parentID);
            parser.setString(2, filename);
            sql = parser.getSqlString(decode(""), sqlName);
            rs = stmt.executeQuery(sql);

            // Only the first matching row is used; any further rows are ignored.
            if (rs.next()) {
                // The filename argument is overwritten with the stored name, so the not-found
                // message below uses the name the caller passed in only when no row matched.
                filename = rs.getString(1);
                String type = rs.getString(2);
                byte[] content = rs.getBytes(3);
                if (type != null) {
                    type = type.trim();
                }
                entity = new File(filename, type, content);
            }
            rs.close();
            rs = null; // Let it be collected.

            commitQuery(conn);
            Log.debug(sql);
        }
        catch (SQLException ex) {
            checkDB(conn, ex); 
            error(ex, sql, StringUtil.replace(StringUtil.replace(StringUtil.replace( 
                                MessageCode.get(decode("")),
                                sqlName),
                                decode(""), String.valueOf(parentID)),
                                decode(""), filename));
        }
        finally {
            close(rs);
            close(stmt);
            checkin(conn);
        }
        // No matching row leaves entity null, which raises an alert naming sqlName, parentID and
        // the requested filename.
        if (entity == null) {
            Assert.alert(StringUtil.replace(StringUtil.replace(StringUtil.replace(
                            MessageCode.get(decode("")),
                            sqlName),
                            decode(""), String.valueOf(parentID)),
                            decode(""), filename));
        }
        return entity;
    }

    /**
     * Retrieves file names from the DB server.
     * @param sqlName Files contain a file used to retrieve filenames.
     * @param parentID The FK.
     * @return Map of file lists keyed by the id in the first column.
     */
    protected static Map loadFilenames(String sqlName, int parentID)
        throws DBException, InfoException {
        Connection 		conn = null;
        Statement		stmt = null;
        ResultSet 		rs = null;
        String			sql = null;
        // Maps the Integer from column 1 to a List of File beans; it stays null when there are no
        // rows.
        Map		        entities = null;

        try {
            conn = checkout();
            stmt = conn.createStatement();

            SQLProc parser = SQLFileParser.make(decode(""));
            parser.setInt(1, parentID);
            sql = parser.getSqlString(decode(""), sqlName);
            rs = stmt.executeQuery(sql);

            while (rs.next()) {
                Integer id = new Integer(rs.getInt(1));
                String filename = rs.getString(2);
                int size = rs.getInt(3);
                if (entities == null) {
                    entities = new HashMap();
                }
                // Rows are grouped by id: for example, (7, a.txt, 10), (7, b.txt, 20) and (9,
                // c.txt, 5) give {7: [a.txt, b.txt], 9: [c.txt]}, with the list created the first
                // time each id is seen.
                List filenames = (List)entities.get(id);
                if (filenames == null) {
                    filenames = new ArrayList();
                    entities.put(id, filenames);
                }
                // Only the name and size are loaded here, with no content.
                filenames.add(new File(filename, size));
            }
            rs.close();
            rs = null; // Let it be collected.

            commitQuery(conn);
            Log.debug(sql);
        }
        catch (SQLException ex) {
            checkDB(conn, ex); 
            error(ex, sql, StringUtil.replace(StringUtil.replace( 
                                MessageCode.get(decode("")),
                                sqlName),
                                decode(""), String.valueOf(parentID)));
        }
        finally {
            close(rs);
            close(stmt);
            checkin(conn);
        }
        return entities;
    }

    /**
     * Common method to save files to the DB.
     * @param conn Connection.
     * @param files Files to save.
     * @param sqlName Files contain a file used to save files.
     * @param parentID The FK.
     */
    protected static File[] saveFile(Connection conn, Collection files, 
                String sqlName, int parentID) 
        throws DBException, InfoException, SQLException {

        // Returns null for a null or empty collection before the connection is used or parentID is
        // checked.
        if ((files == null) || files.isEmpty()) {
            return null;
        }
        if (parentID == 0) {
            Assert.alert(MessageCode.get(decode("")));
        }
        List filenames = new ArrayList(files.size());
        
        PreparedStatement pstmt = null;
        SQLProc parser = null;
        String sql = null;

        // Save new files
        parser = SQLFileParser.make(decode(""));
        // The raw statement text has a placeholder replaced by sqlName, so sqlName becomes part of
        // the SQL text rather than a bound parameter.
        sql = StringUtil.replace(parser.getRawString(), decode(""), sqlName);
        File file = null;
        // The statement is prepared before the try, so a failure here propagates without the
        // file-specific logging below.
        pstmt = conn.prepareStatement(sql);
        try {
            Iterator  iter = files.iterator();
            while (iter.hasNext()) {
            	file = (File)iter.next();
                String filename = file.getName();
                byte[] content = file.getContent();

                // Entries lacking a name or content are skipped, and they do not appear in the
                // returned array.
                if ((filename == null) || (content == null)) {
                    continue;
                }
                int length = filename.length();
                // Names are cut to 200 characters.
                if (length > 200) {
                    // A 250-character name keeps its first 200 characters, and the shortened name
                    // is used both for storage and in the returned File.
                    filename = filename.substring(0, 200);
                }
                filenames.add(new File(filename, content.length));
                String type = file.getType();

                // Five parameters are bound for each file: parentID, name, type, a stream over the
                // content with its exact length, and that length again as an int.
                pstmt.setInt(1, parentID);
                pstmt.setString(2, filename);
                pstmt.setString(3, type);
                pstmt.setBinaryStream(4, new ByteArrayInputStream(content), content.length);
                pstmt.setInt(5, content.length);
                // Each file runs as its own update; an exception stops the loop, and updates
                // already run stay on the caller's connection, since nothing is committed here.
                pstmt.executeUpdate();
            }
            Log.debug(sql);
        }
        catch (SQLException ex) {
            // file still refers to the entry being processed when the exception was thrown, so its
            // name, type and content length are appended after a system property value.
            StringBuffer buffer = new StringBuffer(sql); 
            if (file != null) {
                buffer.append(System.getProperty(decode("")))
                    .append(decode("")).append(file.getName())
                    .append(decode("")).append(file.getType())
                    .append(decode("")).append(file.getContent().length);
            }
            Log.error(buffer.toString());
            // The exception is rethrown unchanged after logging, so the caller receives the
            // original SQLException.
            throw ex;
        }
        finally {
            close(pstmt);
        }
        // filenames is never null here; it is empty only when every entry was skipped, and in that
        // case null is returned.
        return ((filenames == null) || filenames.isEmpty()) ? null : (File[])filenames.toArray(new File[filenames.size()]);
    }

    /**
     * Common method to run a file statement against the DB.
     * @param conn Connection.
     * @param sqlName Name of the statement to run.
     * @param type First statement parameter.
     * @param filter Text substituted into the statement.
     * @param parentID File parent id.
     */
    protected static void saveFile(Connection conn, 
            String sqlName, int type, String filter, int parentID) 
        throws DBException, InfoException, SQLException {

        String sql = null;
        Statement stmt = null;
        try {
            SQLProc parser = SQLFileParser.make(decode(""));
            // type and parentID are bound as ints in positions 1 and 2 before the SQL text is
            // produced.
            parser.setInt(1, type);
            parser.setInt(2, parentID);
            sql = parser.getSqlString(decode(""), sqlName);
            // filter is substituted into the finished SQL text, after parameter binding, rather
            // than bound as a parameter.
            sql = StringUtil.replace(sql, decode(""), filter);
            stmt = conn.createStatement();
            stmt.executeUpdate(sql);
            // This variant commits on the caller's connection itself, then closes only its own
            // statement in finally.
            commit(conn);
            Log.debug(sql);
        }
        catch (SQLException ex) {
            Log.error(new StringBuffer(sql).append('\n').append(ex.getMessage()).toString());
            throw ex;
        }
        finally {
            close(stmt);
        }
    }

    /**
     * Decodes an encoded string literal.
     */
    private static String decode(String s) {
        // Each character is XORed with one of five key values chosen by its index modulo 5, so
        // index 0 and index 5 share a key. The length never changes, and applying the method twice
        // returns the input.
        char[] chars = s.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 67;
                    break;
                case 1:
                    key = 97;
                    break;
                case 2:
                    key = 62;
                    break;
                case 3:
                    key = 90;
                    break;
                default:
                    key = 93;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars);
    }
}

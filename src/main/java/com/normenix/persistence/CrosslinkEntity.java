/*
 * Reads and writes rows that link an owner, given as an id plus a table or type name, to linked
 * ids, using SQL loaded through SQLFileParser and helpers inherited from DatabaseEntity. Each
 * getLinks overload runs two queries on a connection supplied by the caller and merges both result
 * sets into one structure, then calls commitQuery and leaves the connection open for the caller.
 * The save and delete methods check out their own connection, commit or roll back, and return it
 * with push in their finally blocks. Every SQLException goes to checkDB and then to error or
 * rollback, together with the SQL text that was current when it was thrown.
 */
package com.normenix.persistence;

import com.normenix.bean.Crosslink;
import com.normenix.bean.Issue;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class CrosslinkEntity extends DatabaseEntity {
    private static final String EMPTY_TEXT = "";

    /**
     * Builds a map from child table name (column 1) to a map from Crosslink.createSortedMap that
     * is keyed by the Integer in column 2, with a new Issue for that table as each value. For
     * example, rows ("A",5), ("A",3) and ("B",7) give {A: {3, 5}, B: {7}}. Both queries bind the
     * id at position 1 and the table name at position 2.
     */
    public static Map getLinks(Connection conn, String tableName, int idValue) throws DBException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sql = null;
        Map result = new HashMap();
        try {
            SQLProc sqlproc = SQLFileParser.make(decryptString4(EMPTY_TEXT));            
            sql = sqlproc.getRawString();
            stmt = conn.prepareStatement(sql);
            stmt.setInt(1, idValue);
            stmt.setString(2, tableName);
            
            rs = stmt.executeQuery();
            while (rs.next()) {
                String childTableName = rs.getString(1);
                Map map = (Map)result.get(childTableName);
                if (map == null) {
                    map = Crosslink.createSortedMap();
                    result.put(childTableName, map);
                }
                // An id returned by both queries is put twice, and the second put replaces the
                // first Issue with an equal new one, so duplicates collapse to one key.
                map.put(new Integer(rs.getInt(2)), new Issue(childTableName));
            }
            
            // Logged before sql is reassigned, so this records the first statement.
            Log.debug(sql);
            
            sqlproc = SQLFileParser.make(decryptString4(EMPTY_TEXT));
            sql = sqlproc.getRawString();
            // The first result set and statement are closed before their variables are reused;
            // otherwise the first statement could no longer be reached or closed.
            rs.close();
            stmt.close();
            stmt = conn.prepareStatement(sql);
            stmt.setInt(1, idValue);
            stmt.setString(2, tableName);
            rs = stmt.executeQuery();
            while (rs.next()) {
                String childTableName = rs.getString(1);
                Map map = (Map)result.get(childTableName);
                if (map == null) {
                    map = Crosslink.createSortedMap();
                    result.put(childTableName, map);
                }
                map.put(new Integer(rs.getInt(2)), new Issue(childTableName));
            }
            
            rs.close();
            // Setting rs to null stops the finally block from closing it a second time, while stmt
            // is still closed there.
            rs = null;
            // Only commitQuery runs here; the connection stays open because the caller owns it.
            commitQuery(conn);
            Log.debug(sql);            
        } catch (SQLException ex) {
            // At this point sql holds the text of the statement being prepared or run, so the
            // message reported by error refers to the one that failed.
            checkDB(conn, ex);
            error(ex, sql, StringUtil.replace(MessageCode.get(decryptString4(EMPTY_TEXT)), decryptString4(EMPTY_TEXT)));
        } finally {
            close(rs);
            close(stmt);
        }
        return result;  
    }
    
    /**
     * Returns the Integer ids from column 1 for rows whose column 2 matches one of parentIDs,
     * merged from two queries into one set.
     */
    public static Set getLinks(
            Connection conn, String type, String childTableName, Set parentIDs) throws DBException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sql = null;
        Set result = new HashSet();
        try {
            SQLProc sqlproc = SQLFileParser.make(decryptString4(EMPTY_TEXT));            
            sql = sqlproc.getRawString();

            // Above 3000 ids the method tries to avoid putting every id into the SQL text.
            boolean isbig = (parentIDs != null && parentIDs.size() > 3000);  
            // When the set is not big, pos is forced to 0, so the branch below always takes the
            // SQLExpr path.
            int pos = isbig ? sql.indexOf(decryptString4(EMPTY_TEXT)) : 0;
            // A missing marker (-1) or a marker at the very start (0) falls back to expanding the
            // ids into the SQL, even for big sets.
            if (!isbig || pos <= 0) {
                SQLExpr in = new SQLExpr(decryptString4(EMPTY_TEXT));
                sql = in.make(sql, decryptString4(EMPTY_TEXT), parentIDs);
            }
            else {
                // The SQL is cut at the marker, which drops the id restriction; the rows are then
                // filtered in Java. For example, with 5000 ids and the marker at index 120, only
                // the first 120 characters run, and rows whose column 2 is not in parentIDs are
                // skipped.
                sql = sql.substring(0, pos); 
            }
            
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, type);
            stmt.setString(2, childTableName);
            rs = stmt.executeQuery();
            while (rs.next()) {
                // Rows are filtered only when the set is big and pos is not negative; in the other
                // cases the SQL already limits the rows.
                if (!isbig || pos < 0 || parentIDs.contains(new Integer(rs.getInt(2))))
                    result.add(new Integer(rs.getInt(1)));
            }
            
            Log.debug(sql);

            sqlproc = SQLFileParser.make(decryptString4(EMPTY_TEXT));
            sql = sqlproc.getRawString();

            // The marker position is found again because the second statement's text differs from
            // the first.
            pos = isbig ? sql.indexOf(decryptString4(EMPTY_TEXT)) : 0;
            if (!isbig || pos <= 0) {
                SQLExpr in = new SQLExpr(decryptString4(EMPTY_TEXT));
                sql = in.make(sql, decryptString4(EMPTY_TEXT), parentIDs);
            }
            else {
                sql = sql.substring(0, pos); 
            }

            rs.close();
            stmt.close();
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, type);
            stmt.setString(2, childTableName);
            rs = stmt.executeQuery();
            while (rs.next()) {
                if (!isbig || pos < 0 || parentIDs.contains(new Integer(rs.getInt(2))))
                    result.add(new Integer(rs.getInt(1)));
            }

            rs.close();
            rs = null;
            commitQuery(conn);
            Log.debug(sql);            
        } catch (SQLException ex) {
            checkDB(conn, ex);
            error(ex, sql, StringUtil.replace(MessageCode.get(decryptString4(EMPTY_TEXT)), decryptString4(EMPTY_TEXT)));
        } finally {
            close(rs);
            close(stmt);
        }
        return result;  
    }

    /**
     * The map key is table name. The map value is the map from parent 
     * owner table id to the linked child object's id set.
     */
    public static Map getLinks(
            Connection conn, String childTableName, Set childIDs, Collection parentTableNames) throws DBException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sql = null;
        Map result = new HashMap();
        try {
            // Unlike the other overload, the table-name list is expanded first, so the marker
            // search and the truncation work on the final SQL text.
            SQLProc sqlproc = SQLFileParser.make(decryptString4(EMPTY_TEXT));            
            sql = sqlproc.getRawString();
            SQLExpr in = new SQLExpr(decryptString4(EMPTY_TEXT));
            sql = in.makeString(sql, decryptString4(EMPTY_TEXT), parentTableNames);

            // The same 3000-id threshold as the previous overload, applied here to childIDs.
            boolean isbig = (childIDs != null && childIDs.size() > 3000);  
            int pos = isbig ? sql.indexOf(decryptString4(EMPTY_TEXT)) : 0;
            if (!isbig || pos <= 0) {
                in = new SQLExpr(decryptString4(EMPTY_TEXT));
                sql = in.make(sql, decryptString4(EMPTY_TEXT), childIDs);
            }
            else {
                sql = sql.substring(0, pos); 
            }
            
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, childTableName);
            rs = stmt.executeQuery();
            while (rs.next()) {
                Integer ownerID = new Integer(rs.getInt(1));
                Integer linkID = new Integer(rs.getInt(2));
                // Here the contains check runs only when pos is positive, meaning the SQL was
                // actually cut. It tests the owner id in column 1 against childIDs. For example,
                // rows (10,4,"T"), (10,2,"T") and (11,4,"U") give {T: {10: [2,4]}, U: {11: [4]}}.
                if (!isbig || pos <= 0 || childIDs.contains(ownerID)) {
                    String otablename = rs.getString(3);
                    Map childMap = (Map)result.get(otablename);
                    if (childMap == null) {
                        childMap = new HashMap();
                        result.put(otablename, childMap);
                    }
                    Set linkIDs = (Set)childMap.get(ownerID);
                    if (linkIDs == null) {
                        linkIDs = Crosslink.createSortedSet();
                        childMap.put(ownerID, linkIDs);
                    }
                    linkIDs.add(linkID);
                }
            }
            
            Log.debug(sql);

            sqlproc = SQLFileParser.make(decryptString4(EMPTY_TEXT));
            sql = sqlproc.getRawString();
            in = new SQLExpr(decryptString4(EMPTY_TEXT));
            // The second statement is built the same way and in the same order, with its own table
            // list and marker search.
            sql = in.makeString(sql, decryptString4(EMPTY_TEXT), parentTableNames);
            
            pos = isbig ? sql.indexOf(decryptString4(EMPTY_TEXT)) : 0;
            if (!isbig || pos <= 0) {
                in = new SQLExpr(decryptString4(EMPTY_TEXT));
                sql = in.make(sql, decryptString4(EMPTY_TEXT), childIDs);
            }
            else {
                sql = sql.substring(0, pos); 
            }

            rs.close();
            stmt.close();
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, childTableName);
            rs = stmt.executeQuery();
            while (rs.next()) {
                Integer ownerID = new Integer(rs.getInt(1));
                Integer linkID = new Integer(rs.getInt(2));
                if (!isbig || pos <= 0 || childIDs.contains(ownerID)) {
                    String otablename = rs.getString(3);
                    Map childMap = (Map)result.get(otablename);
                    if (childMap == null) {
                        childMap = new HashMap();
                        result.put(otablename, childMap);
                    }
                    Set linkIDs = (Set)childMap.get(ownerID);
                    if (linkIDs == null) {
                        linkIDs = Crosslink.createSortedSet();
                        childMap.put(ownerID, linkIDs);
                    }
                    linkIDs.add(linkID);
                }
            }

            rs.close();
            rs = null;
            commitQuery(conn);
            Log.debug(sql);            
        } catch (SQLException ex) {
            checkDB(conn, ex);
            error(ex, sql, StringUtil.replace(MessageCode.get(decryptString4(EMPTY_TEXT)), decryptString4(EMPTY_TEXT)));
        } finally {
            close(rs);
            close(stmt);
        }
        return result;  
    }

    /**
     * Runs one update for each Integer in the set. Positions 1, 2 and 4 are bound once, and
     * position 3 changes with each id. A non-Integer element throws ClassCastException. An empty
     * set runs no updates but still commits.
     */
    public static void save(int from_id, String from_type, Set set, String to_type) throws DBException {
        Connection conn = null;
        Statement stmt = null;
        PreparedStatement pstmt = null;
        String sql = null;
        try {
            conn = checkout();
            stmt = conn.createStatement();
            
            SQLProc sqlproc = SQLFileParser.make(decryptString4(EMPTY_TEXT));
            sql = sqlproc.getRawString();
            pstmt = conn.prepareStatement(sql);
            pstmt.setInt(1, from_id);
            pstmt.setString(2, from_type);
            pstmt.setString(4, to_type);
            for (Iterator iter = set.iterator(); iter.hasNext();) {
                int to_id = ((Integer)iter.next()).intValue();
                pstmt.setInt(3, to_id);
                pstmt.executeUpdate();
            }
            
  
            // The commit runs once after the loop, so every row is committed together.
            commit(conn);
            Log.debug(sql);            
        } catch (SQLException ex) {
            checkDB(conn, ex);
            rollback(ex, conn, sql, StringUtil.replace(MessageCode.get(decryptString4(EMPTY_TEXT)), decryptString4(EMPTY_TEXT)));
        } finally {
            // This closes the plain Statement created above, which is separate from the prepared
            // one.
            close(stmt);
            close(pstmt);
            push(conn);            
        }
    }
   
    /**
     * Binds the same id and type pair at positions 1–2 and again at 3–4, so the statement uses the
     * pair in two places.
     */
    public static void delete(int from_id, String from_type) throws DBException {
        Connection conn = null;
        Statement stmt = null;
        Statement pstmt = null;
        String sql = null;
        try {
            conn = checkout();
            SQLProc sqlproc = SQLFileParser.make(decryptString4(EMPTY_TEXT));
            sql = sqlproc.getRawString();
            PreparedStatement ps = conn.prepareStatement(sql);
            // Assigning ps to stmt lets the finally block close it.
            stmt = ps;
            ps.setInt(1, from_id);
            ps.setString(2, from_type);
            ps.setInt(3, from_id);
            ps.setString(4, from_type);
            
            ps.executeUpdate();
  
            commit(conn);
            Log.debug(sql);            
        } catch (SQLException ex) {
            checkDB(conn, ex);
            rollback(ex, conn, sql, StringUtil.replace(MessageCode.get(decryptString4(EMPTY_TEXT)), decryptString4(EMPTY_TEXT)));
        } finally {
            close(stmt);
            close(pstmt);
            push(conn);            
        }
    }

    public static void delete(int from_id, String from_type, Set set, String to_type) throws DBException {
        // A null or empty set returns before any connection is checked out.
        if (set == null || set.isEmpty()) return;
        Connection conn = null;
        Statement stmt = null;
        Statement pstmt = null;
        String sql = null;
        try {
            conn = checkout();
            SQLProc sqlproc = SQLFileParser.make(decryptString4(EMPTY_TEXT));
            sql = sqlproc.getRawString();
            
            // The ids are written into the SQL text as numbers instead of being bound as
            // parameters.
            String pattern = SQLExpr.numberIN(set);            
            sql = StringUtil.replace(sql, decryptString4(EMPTY_TEXT), pattern);
            PreparedStatement ps = conn.prepareStatement(sql);
            stmt = ps;
            // The same id, type and target-type triple is bound at positions 1–3 and again at 4–6.
            ps.setInt(1, from_id);
            ps.setString(2, from_type);
            ps.setString(3, to_type);
            ps.setInt(4, from_id);
            ps.setString(5, from_type);
            ps.setString(6, to_type);
            ps.executeUpdate();
            
            commit(conn);
            Log.debug(sql);            
        } catch (SQLException ex) {
            checkDB(conn, ex);
            rollback(ex, conn, sql, StringUtil.replace(MessageCode.get(decryptString4(EMPTY_TEXT)), decryptString4(EMPTY_TEXT)));
        } finally {
            close(stmt);
            close(pstmt);
            push(conn);            
        }
    }

    /**
     * Runs the first getLinks overload on a checked-out connection and prints each key, followed
     * by the elements of its value.
     */
    public static void main(String[] args) throws Exception {
        Connection conn = CrosslinkEntity.checkout();
        Map result = CrosslinkEntity.getLinks(conn, decryptString4(EMPTY_TEXT), 958);
        for (Iterator iter = result.keySet().iterator(); iter.hasNext();) {
            String type = (String)iter.next();
            Set set = (Set)result.get(type);
            if (set == null) continue;
            System.out.println(decryptString4(EMPTY_TEXT) + type);
            for (Iterator iterator = set.iterator(); iterator.hasNext();) {
                System.out.println(iterator.next());
            }
        }
    }

    // Decodes an obfuscated string by XOR with a repeating five-value key.
    private static String decryptString4(String myString) {
        char ch[]=myString.toCharArray();
        int l=ch.length;
        int i=0;
        while (i<l) {
            // Each character is XORed with the key value chosen by its index modulo 5, so index 7
            // uses the third value. Applying the method twice returns the input, and the output is
            // as long as the input.
            ch[i]^=(char)(i%5==0?0x4b:i%5==1?0x76:i%5==2?0x2f:i%5==3?0x4f:0x6e);
            i++;
        }
        return new String(ch);
    }
}

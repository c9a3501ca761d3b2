/*
 * Synchronises the user groups, a map from key to description, with the database. load replaces
 * the bean's groups with the map read by loadGroupMap. save reads that map first, then walks the
 * bean's groups: unchanged entries are skipped, keys matching a stored key exactly or by case
 * alone run a statement that also binds the stored key, and other keys run a second statement, all
 * under one commit. Stored keys no longer present are then passed to deleteGroups, which uses its
 * own connection, and to AccessEntity.deleteGroup.
 */
package com.normenix.persistence;

import com.normenix.bean.Group;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Saving logic for user groups.
 */
public class GroupEntity extends DatabaseEntity {
    /**
     * Loads groups.
     * @param group Entity.
     */
    public static void load(Group group) throws DBException {
        group.setGroups(loadGroupMap());
    }
    
    /**
     * Saves groups.
     * @param group Entity.
     */
    public static void save(Group group) throws DBException {
        // The stored map is read on its own connection before this one is checked out, and the
        // loop below removes entries from it.
        Map                         saved = loadGroupMap();
        Connection 			conn = null;
        Statement			stmt = null;
        String 				sql = null;

        try {
            conn = checkout();
            stmt = conn.createStatement();
            
            Map   current = group.getAllGroups();
            Iterator iter = current.keySet().iterator();
            while (iter.hasNext()) {
                String nbrKey = null;
                SQLProc parser = null;
            
                String key = (String)iter.next();
                String desc = (String)current.get(key);
                
                boolean found = saved.containsKey(key);
                if (found) {
                    // Unchanged groups are skipped.
                    if (StringUtil.equals(desc, (String)saved.get(key))) {
                        continue;
                    }
                    // An exact key match whose description changed binds the same key as the third
                    // parameter.
                    nbrKey = key;
                    parser = SQLFileParser.make(decode(""));
                }
                else { // then check if the case is new for an existing group.
                    // For example, stored "Admin" against bean key "ADMIN" matches ignoring case,
                    // so "Admin" becomes the third parameter. It is also removed from saved, which
                    // keeps the deletion step below from deleting it.
                    Iterator empty = saved.keySet().iterator();
                    while (empty.hasNext()) {
                        String s = (String)empty.next();
                        if (s.equalsIgnoreCase(key)) {
                            nbrKey = s;
                            empty.remove();
                            break;
                        }
                    }
                    // The statement is chosen by whether a case-insensitive match was found.
                    parser = SQLFileParser.make(nbrKey == null ? decode("") : decode(""));
                }
                parser.setString(1, key);
                parser.setString(2, desc);
                if (nbrKey != null) {
                	parser.setString(3, nbrKey);
                }
                sql = parser.getSqlString();
                stmt.executeUpdate(sql);
                Log.debug(sql);
            }
            // The commit comes before any deletion, and deleteGroups checks out and commits its
            // own connection.
            commit(conn);
            // Remove the groups that are no longer present.
            Set removed = saved.keySet();
            // removed is a view of saved's keys, so removeAll shrinks saved too, leaving only the
            // stored keys that are absent from the bean.
            removed.removeAll(current.keySet());
            if (!removed.isEmpty()) {
                deleteGroups(removed);
                // The same set of removed keys is passed on to AccessEntity.deleteGroup after the
                // group rows are handled.
                AccessEntity.deleteGroup(removed);
            }
        }
        catch (SQLException ex) {
            checkDB(conn, ex);
            rollback(ex, conn, sql, 
                        StringUtil.replace( 
                            MessageCode.get(decode("")),
                            decode("")));
        }
        finally {
            close(stmt);
            checkin(conn);
        }
    }

    /**
     * Retrieves groups from the DB server.
     */
    private static Map loadGroupMap()
        throws DBException {
        Connection 			conn = null;
        Statement			stmt = null;
        ResultSet 			rs = null;
        String				sql = null;
        // Created up front, so no rows yields an empty map rather than null.
        Map		                groups = new HashMap();

        try {
            conn = checkout();
            stmt = conn.createStatement();

            SQLProc parser = SQLFileParser.make(decode(""));
            sql = parser.getSqlString();
            rs = stmt.executeQuery(sql);

            while (rs.next()) {
                // If a key appears twice, the later row's description replaces the earlier one.
                groups.put(rs.getString(1), rs.getString(2));
            }
            rs.close();
            rs = null; // Let it be collected.

            commitQuery(conn);
            Log.debug(sql);
        }
        catch (SQLException ex) {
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
        return groups;
    }
    
    /**
     * Runs the group removal statement for the given groups.
     * @param set Set containing group keys.
     */
    private static void deleteGroups(Set set) throws DBException {
        Connection 		conn = null;
        Statement		stmt = null;
        SQLProc 		parser = null; 
        StringBuffer            buf = null;
        String			sql = null;

        try {
            conn = checkout();
            stmt = conn.createStatement();
            
            // One placeholder is built per key: for a set of 3, the loop appends "?," twice and
            // then "?)" closes the list as "?,?,?)". The caller passes only non-empty sets.
            buf = new StringBuffer(decode("")).append(decode(""));
            for (int i=0; i < (set.size()-1); i++) {
                buf.append('?').append(',');
            }
            buf.append('?').append(')');
            parser = SQLStringParser.make(buf.toString());
            // Bind the group keys.
            Iterator iter = set.iterator();
            int i = 0;
            while (iter.hasNext()) {
                // The pre-increment binds the keys to positions 1 through n in the set's iteration
                // order.
                parser.setString(++i, (String)iter.next());
            }
            sql = parser.getSqlString();
            stmt.executeUpdate(sql);
            commit(conn);
            Log.debug(sql);
        }
        catch (SQLException ex) {
            checkDB(conn, ex); 
            rollback(ex, conn, sql, 
                        StringUtil.replace( 
                            MessageCode.get(decode("")),
                            decode("")));
        }
        finally {
            close(stmt);
            checkin(conn);
        }
    }

    /**
     * Decodes an encoded string literal.
     */
    private static String decode(String s) {
        // Uses the same position-keyed XOR as the other entities, with a different cycle of five
        // key values; the length is unchanged.
        char[] chars = s.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 49;
                    break;
                case 1:
                    key = 38;
                    break;
                case 2:
                    key = 106;
                    break;
                case 3:
                    key = 61;
                    break;
                default:
                    key = 98;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars);
    }
}

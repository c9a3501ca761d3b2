/*
 * Loads, saves and deletes EmailTrigger rows matched by person id and name, lists first-column
 * values for a person, and collects addresses for a set of ids while excluding blacklisted
 * domains. Each public method checks out its own connection, renders a SQLFileParser template to
 * plain SQL and runs it through a Statement, closing resources in finally. Reads end with
 * commitQuery and checkin. Writes end with commit and push, and their SQL failures go to checkDB
 * and then rollback. Every SQL key and message name comes from decodeEmailTriggerString.
 */
package com.normenix.persistence;

import com.normenix.bean.EmailTrigger;
import com.normenix.bean.Person;
import com.normenix.util.InfoException;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EmailTriggerEntity extends DatabaseEntity {
    
    /**
     * Fills seven string fields of the trigger from the row matching its person id and name, with
     * the table taken from trigger.getProject(). When no row matches, the trigger is left
     * unchanged.
     */
    public static void load(
        EmailTrigger trigger
    ) throws DBException, InfoException {
        
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        
        String sqlStr = null;
        try {
            con = checkout();
            stmt = con.createStatement();
            SQLProc sql = SQLFileParser.make(decodeEmailTriggerString(""));
            sql.setInt(1, trigger.getPerson().getId());
            sql.setString(2, trigger.getName());
            sqlStr = sql.getSqlString(decodeEmailTriggerString(""), trigger.getProject());

            rs = stmt.executeQuery(sqlStr);
            if(rs.next()) {
                // index is pre-incremented, so columns 1 to 7 are read in setter order, and the
                // select must return them in that order.
                int index = 0;
                trigger.setAuthor(rs.getString(++index));
                trigger.setResponsible(rs.getString(++index));
                trigger.setAssignable(rs.getString(++index));
                trigger.setState(rs.getString(++index));
                trigger.setCategory(rs.getString(++index));
                trigger.setSeverity(rs.getString(++index));
                trigger.setPriority(rs.getString(++index));
            }
            rs.close();
            rs = null;

            commitQuery(con);
            Log.debug(sqlStr);
        }
        catch(SQLException e) {
            checkDB(con, e);
            error(e, sqlStr,
                StringUtil.replace(
                    MessageCode.get(decodeEmailTriggerString("")),
                    decodeEmailTriggerString(""))
            );
        }
        finally {
            close(rs);
            close(stmt);
            checkin(con);
        }
    }

    /**
     * Returns the first-column value of every row for the person's id in the given table, in
     * result order. The list is empty when nothing matches.
     */
    public static List load(
        Person person, String table
    ) throws DBException, InfoException {
        List v = new ArrayList();
        
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        
        String sqlStr = null;
        try {
            con = checkout();
            stmt = con.createStatement();

            SQLProc sql = SQLFileParser.make(decodeEmailTriggerString(""));
            sql.setInt(1, person.getId());
            sqlStr = sql.getSqlString(decodeEmailTriggerString(""), table);
            
            rs = stmt.executeQuery(sqlStr);

            while(rs.next()) {
               v.add(rs.getString(1));
            }
            rs.close();
            rs = null;

            commitQuery(con);
            Log.debug(sqlStr);
        }
        catch(SQLException e) {
            checkDB(con, e);
            error(e, sqlStr,
                StringUtil.replace(
                    MessageCode.get(decodeEmailTriggerString("")),
                    decodeEmailTriggerString(""))
            );
        }
        finally {
            close(rs);
            close(stmt);
            checkin(con);
        }
        return v;
    }

    /**
     * Picks one of two templates based on trigger.isPersisted(), but binds the same nine values in
     * the same order to both. Each template must therefore declare seven field strings, then the
     * name, then the person id.
     */
    public static void save(
        EmailTrigger trigger
    ) throws DBException, InfoException {
        
        Connection con = null;
        Statement stmt = null;
        
        String sqlStr = null;
        try {
            con = checkout();
            stmt = con.createStatement();

            SQLProc sql = null;
            if(trigger.isPersisted()) {
                sql = SQLFileParser.make(decodeEmailTriggerString(""));
            }
            else {
                sql = SQLFileParser.make(decodeEmailTriggerString(""));
            }
            int index = 0;
            sql.setString(++index, trigger.getAuthorAsString());
            sql.setString(++index, trigger.getResponsibleAsString());
            sql.setString(++index, trigger.getAssignableAsString());
            sql.setString(++index, trigger.getStateAsString());
            sql.setString(++index, trigger.getCategoryAsString());
            sql.setString(++index, trigger.getSeverityAsString());
            sql.setString(++index, trigger.getPriorityAsString());
            sql.setString(++index, trigger.getName());
            sql.setInt(++index, trigger.getPerson().getId());
            sqlStr = sql.getSqlString(decodeEmailTriggerString(""), trigger.getProject());

            stmt.executeUpdate(sqlStr);
            // On success the update is committed. On failure rollback gets the connection, and
            // finally hands the connection to push rather than checkin.
            commit(con);
            Log.debug(sqlStr);
        }
        catch(SQLException e) {
            checkDB(con, e);
            rollback(e, con, sqlStr,
                StringUtil.replace(
                    MessageCode.get(decodeEmailTriggerString("")),
                    decodeEmailTriggerString(""))
            );
        }
        finally {
            close(stmt);
            push(con);
        }
    }

    /**
     * Runs an update for the person's id and key in table and commits it. On failure the key is
     * substituted into the rollback message.
     */
    public static void delete(
        Person person, String table,
        String key
    ) throws DBException, InfoException {
        
        Connection con = null;
        Statement stmt = null;

        String sqlStr = null;
        try {
            con = checkout();
            stmt = con.createStatement();

            SQLProc sql = SQLFileParser.make(decodeEmailTriggerString(""));
            sql.setInt(1, person.getId());
            sql.setString(2, key);
            sqlStr = sql.getSqlString(decodeEmailTriggerString(""), table);

            stmt.executeUpdate(sqlStr);
            commit(con);
            Log.debug(sqlStr);
        }
        catch(SQLException e) {
            checkDB(con, e);
            rollback(e, con, sqlStr,
                StringUtil.replace(
                    MessageCode.get(decodeEmailTriggerString("")),
                    key)
            );
        }
        finally {
            close(stmt);
            push(con);
        }
    }

    /**
     * Returns first-column values as a Set, so duplicate addresses collapse to one. Each blacklist
     * domain binds to placeholders 1 to n in order, so the template must have one placeholder per
     * entry. The id set is rendered by SQLExpr.stringIN and substituted into the already rendered
     * SQL text.
     */
    public static Set getEmails(
        String table, Set ids,
        String[] blacklistDomains
    ) throws DBException, InfoException {
        Set emails = new HashSet();
        
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;

        String sqlStr = null;
        try {
            con = checkout();
            stmt = con.createStatement();

            SQLProc sql = SQLFileParser.make(decodeEmailTriggerString(""));

            int len = blacklistDomains.length;
            for(int i = 0; i < len; i++) {
                // Example: domains {"a.org", "b.net"} bind "%a.org|%" to parameter 1 and
                // "%b.net|%" to parameter 2.
                sql.setString(i + 1, toLikePattern(blacklistDomains[i]));
            }
            sqlStr = sql.getSqlString(decodeEmailTriggerString(""), table);
            String inStr = SQLExpr.stringIN(ids);
            sqlStr = StringUtil.replace(sqlStr, decodeEmailTriggerString(""), inStr);
            rs = stmt.executeQuery(sqlStr);
            while(rs.next()) {
                emails.add(rs.getString(1));
            }
            rs.close();
            rs = null;

            commitQuery(con);
            Log.debug(sqlStr);
        }
        catch(SQLException e) {
            checkDB(con, e);
            error(e, sqlStr,
                StringUtil.replace(
                    MessageCode.get(decodeEmailTriggerString("")),
                    decodeEmailTriggerString(""))
            );
        }
        finally {
            close(rs);
            close(stmt);
            checkin(con);
        }
        return emails;
    }

    private static String toLikePattern(String domain) {
        // A null domain is treated as empty, giving the pattern %|%.
        if(domain == null) domain = "";
        return new StringBuffer().append('%').append(domain).append('|').append('%').toString();
    }

    protected static void deletePerson(
        Connection con, String table,
        int id
    ) throws DBException, SQLException {
        // Runs on the caller's connection with a decoded name, the id and the table, and does no
        // commit or checkin of its own.
        CommonEntity.deletePerson(con,
            decodeEmailTriggerString(""),
            id,
            table
        );
    }

    // xors every char with a five-char key
    private static String decodeEmailTriggerString(String s) {
       // Same XOR scheme as the other decoders but with its own key, so a string encoded for one
       // class does not decode correctly through another.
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
                k = 'h';
                break;
             case 2:
                k = '\003';
                break;
             case 3:
                k = 'N';
                break;
             default:
                k = 'k';
          }
          array[i] = (char)(array[i]^k);
          ++i;
       }
       return new String(array);
    }

}

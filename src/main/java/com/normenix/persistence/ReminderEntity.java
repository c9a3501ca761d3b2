/*
 * Stores reminders keyed by project id and reminder name, along with a per-person timestamp for
 * each reminder. load and loadAll fill Reminder objects through loadFields, which reads columns in
 * a fixed order starting after a given index. save writes those fields in the same order and ends
 * with name and project. setTimestamp and getTimestamp work on a set of Integer person ids: the
 * first updates ids that already have a row and adds a statement for each of the rest, and the
 * second maps ids to stored timestamps. delete removes the reminder row and then its timestamp
 * rows in one transaction.
 */
package com.normenix.persistence;

import com.normenix.bean.Project;
import com.normenix.bean.Reminder;
import com.normenix.bean.ReminderEmailTemplate;
import com.normenix.mail.EmailTemplate;
import com.normenix.util.InfoException;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ReminderEntity extends DatabaseEntity
{
    /**
     * Fills an existing Reminder from the row that matches its project id and name. If there is no
     * row, the object is left unchanged and no error is raised.
     */
    public static void load(Reminder reminder)
    throws DBException, InfoException
    {
        String projectId = reminder.getProject();
        Connection     con  = null;
        Statement      stmt = null;   
        ResultSet      rs   = null;            
        String         sql  = null;
        try
        {
            con = checkout();
            stmt = con.createStatement();
            SQLProc sqlproc = SQLFileParser.make(decode(""));
            sqlproc.setString(1, projectId);
            sqlproc.setString(2, reminder.getName());
            sql = sqlproc.getSqlString();
            rs = stmt.executeQuery(sql);
            // Only the first row is used; any further rows are ignored.
            if (rs.next()) 
                loadFields(reminder, rs, 0);
            rs.close();
            rs = null;
            commitQuery(con);
            Log.debug(sql);
        }
        catch (SQLException e)
        {
            checkDB(con, e);
            // Unlike the other entities, the message token is replaced with a decoded string, not
            // with the project id.
            error(
                e,
                sql,
                StringUtil.replace(MessageCode.get(decode("")),
                decode("")));
        }
        finally
        {
            close(rs);
            close(stmt);
            checkin(con);
        }
    }
    /**
     * i is the index of the last column already consumed, and each read pre-increments it. With i
     * = 0, the repeat interval is column 1, priority is column 11, actions column 12, and subject
     * and body columns 13 and 14. With i = 2, as loadAll passes, each of these shifts up by two.
     */
    private static void loadFields(
        Reminder reminder, ResultSet rs, int i) throws SQLException
    {
        reminder.setRepeatInterval(rs.getInt(++i));
        reminder.setRepeatHolidayFlag(rs.getInt(++i));
        reminder.setSdt(rs.getString(++i));
        reminder.setCdt(rs.getString(++i));
        reminder.setCdm(rs.getString(++i));
        reminder.setAuthor(rs.getString(++i));
        reminder.setResponsible(rs.getString(++i));
        reminder.setState(rs.getString(++i));
        reminder.setCategory(rs.getString(++i));
        reminder.setSeverity(rs.getString(++i));
        reminder.setPriority(rs.getString(++i));
        String acts = rs.getString(++i);
        // A null or blank actions column leaves the reminder's actions as they were. Otherwise the
        // text is split on a decoded separator, while save joins with ';'.
        if (acts != null && acts.trim().length() != 0) 
            reminder.setActions(StringUtil.makeList(acts, decode("")));
        // Subject and body are read in their own try. If the result set lacks those columns,
        // getString throws SQLException, which is only logged at debug level, and the fields read
        // so far stay set.
        try
        {
            String subj = rs.getString(++i);
            String body = rs.getString(++i);
            // A template is created when either subject or body is non-empty. If both are null or
            // empty, no template is set, which matches save writing nulls for an absent or default
            // template.
            if ((subj != null && subj.length() != 0) || 
                (body != null && body.length() != 0))
            {
                // The project is looked up by the reminder's project id, and its e-mail address
                // becomes the first constructor argument.
                reminder.setEmailTemplate(new ReminderEmailTemplate(
                    Project.getInstance(reminder.getProject()).getEmailAddress(),
                    subj, body));
            }
        }
        catch (SQLException e)
        {
            if (Log.doDebug())
                Log.debug(e.toString() + decode(""));
        }
    }
    /**
     * Loads every reminder the query returns, in result order. Columns 1 and 2 go to the Reminder
     * constructor, and loadFields then continues from index 2.
     */
    public static Reminder[] loadAll()
    throws DBException, InfoException
    {
        ArrayList list = new ArrayList();
        Connection     con  = null;
        Statement      stmt = null;   
        ResultSet      rs   = null;            
        String         sql  = null;
        try
        {
            con = checkout();
            stmt = con.createStatement();
            SQLProc sqlproc = SQLFileParser.make(decode(""));
            sql = sqlproc.getSqlString();
            rs = stmt.executeQuery(sql);
            while (rs.next()) 
            {
                int i = 0;
                Reminder reminder = new Reminder(rs.getString(++i), rs.getString(++i));
                loadFields(reminder, rs, i);
                list.add(reminder);
            }
            rs.close();
            rs = null;
            commitQuery(con);
            Log.debug(sql);
        }
        catch (SQLException e)
        {
            checkDB(con, e);
            error(
                e,
                sql,
                StringUtil.replace(MessageCode.get(decode("")),
                decode("")));
        }
        finally
        {
            close(rs);
            close(stmt);
            checkin(con);
        }
        // Returns an empty array, not null, when there are no rows.
        return (Reminder[])list.toArray(new Reminder[0]);
    }
    /**
     * isPersisted picks one of two code strings. Parameters 1 to 14 follow loadFields' column
     * order: interval, holiday flag, sdt, cdt, cdm, author, responsible, state, category,
     * severity, priority, actions, subject, body. Name is parameter 15 and project id is 16.
     */
    public static void save(Reminder reminder)
    throws DBException, InfoException
    {
        Connection con  = null;   
        Statement  stmt = null;  
        String     sql  = null;
        try
        {
            con = checkout();
            stmt = con.createStatement();
            SQLProc sqlproc = null;
            if (reminder.isPersisted())
                sqlproc = SQLFileParser.make(decode(""));
            else
                sqlproc = SQLFileParser.make(decode(""));
            int i = 0;
            sqlproc.setInt(++i, reminder.getRepeatInterval());
            sqlproc.setInt(++i, reminder.getRepeatHolidayFlag());
            sqlproc.setString(++i, reminder.getSdt());
            sqlproc.setString(++i, reminder.getCdt());
            sqlproc.setString(++i, reminder.getCdm());
            sqlproc.setString(++i, reminder.getAuthorAsString());
            sqlproc.setString(++i, reminder.getResponsibleAsString());
            sqlproc.setString(++i, reminder.getStateAsString());
            sqlproc.setString(++i, reminder.getCategoryAsString());
            sqlproc.setString(++i, reminder.getSeverityAsString());
            sqlproc.setString(++i, reminder.getPriorityAsString());
            // Actions are joined with ';'. load splits them with its own decoded separator.
            sqlproc.setString(++i, StringUtil.makeString(reminder.getActions(), ';'));
            EmailTemplate template = reminder.getEmailTemplate();
            // An absent or default template is stored as null subject and body, so a later load
            // creates no template.
            if (template == null || template.isDefault())
            {
                sqlproc.setString(++i, null);
                sqlproc.setString(++i, null);
            }
            else
            {
                sqlproc.setString(++i, template.getSubject());
                sqlproc.setString(++i, template.getBody());
            }
            sqlproc.setString(++i, reminder.getName());
            sqlproc.setString(++i, reminder.getProject());
            sql = sqlproc.getSqlString();
            stmt.executeUpdate(sql);
            commit(con);
          Log.debug(sql);
        }
        catch (SQLException e)
        {
            checkDB(con, e);
            rollback(
                e,
                con,
                sql,
                  StringUtil.replace(MessageCode.get(decode("")),
                  decode("")));
        }
        finally
        {
            close(stmt);
            push(con);
        }
    }
    /**
     * Precondition: personSet holds Integer ids, because of the cast below. The set is changed in
     * place: ids that already have a timestamp row are removed from it, so the caller sees only
     * the ids that were new.
     */
    public static void setTimestamp(
        Reminder reminder, Set personSet)
    throws DBException, InfoException
    {
        if (personSet == null || personSet.isEmpty())
            return;
        String projectId = reminder.getProject();
        Connection con  = null;      
        Statement  stmt = null;  
        ResultSet  rs = null;
        String     sql  = null;
        Set             deletes = null;
        Integer         id      = null;
        long            tsl     = 0L;
        try 
        {
            con = checkout();
            SQLProc sqlproc = SQLFileParser.make(decode(""));
            sqlproc.setString(1, reminder.getName());
            // The two-argument getSqlString also receives the project id alongside a decoded
            // string. SQLExpr then expands personSet into the query.
            sql = sqlproc.getSqlString(decode(""), projectId);
            sql = new SQLExpr(decode("")).make(sql, decode(""), personSet);
            stmt = con.createStatement();
            rs = stmt.executeQuery(sql);
            Log.debug(sql);
            // Each returned id moves from personSet to deletes. For example, with personSet {1, 2,
            // 3} and rows for 2 only, deletes becomes {2} and personSet becomes {1, 3}.
            while (rs.next()) 
            {
                id = new Integer(rs.getInt(1));
                if (deletes == null)
                    deletes = new HashSet();
                deletes.add(id);
                personSet.remove(id);
            }
            rs.close();
            rs = null;
            // One clock reading is taken, so every row written by this call gets the same
            // timestamp.
            tsl = System.currentTimeMillis();
            if (deletes != null && deletes.isEmpty() == false)
            {            
                // Ids that already have rows get the new timestamp in a single statement, with the
                // set expanded by SQLExpr.
                sqlproc = SQLFileParser.make(decode(""));
                sqlproc.setTimestamp(1, new Timestamp(tsl));
                sqlproc.setString(2, reminder.getName());
                sql = sqlproc.getSqlString(decode(""), projectId);
                sql = new SQLExpr(decode("")).make(sql, decode(""), deletes);
                stmt.executeUpdate(sql);
                Log.debug(sql);
            }
            if (personSet.isEmpty() == false)
            {
                // Each remaining id gets its own statement carrying the timestamp, id and reminder
                // name.
                for (Iterator it = personSet.iterator(); it.hasNext();) 
                {
                    id = (Integer) it.next();
                    sqlproc = SQLFileParser.make(decode(""));
                    sqlproc.setTimestamp(1, new Timestamp(tsl));
                    sqlproc.setInt(2, id.intValue());
                    sqlproc.setString(3, reminder.getName());
                    sql = sqlproc.getSqlString(decode(""), projectId);
                    stmt.executeUpdate(sql);            
                    Log.debug(sql);
                }
            }
            // A single commit covers both write paths, so a failure rolls back all of them
            // together.
            commit(con);  
        }
        catch (SQLException e)
        {
            checkDB(con, e);
            rollback(
                e,
                con,
                sql,
                  StringUtil.replace(MessageCode.get(decode("")),
                  decode("")));
        }
        finally
        {
            close(rs);
            close(stmt);
            checkin(con);
        }
    }
    /**
     * Returns a map from person id to timestamp for the ids that have a row. It returns null, not
     * an empty map, when the set is null or empty or when no row matches. personSet is not
     * modified.
     */
    public static Map getTimestamp(
        Reminder reminder, Set personSet)
    throws DBException, InfoException
    {
        if (personSet == null || personSet.isEmpty())
            return null;
        String projectId = reminder.getProject();
        Connection con  = null;      
        Statement  stmt = null;  
        ResultSet  rs = null;
        String     sql  = null;
        Map        map  = null;
        Integer         id      = null;
        try 
        {
            con = checkout();
            SQLProc sqlproc = SQLFileParser.make(decode(""));
            sqlproc.setString(1, reminder.getName());
            sql = sqlproc.getSqlString(decode(""), projectId);
            sql = new SQLExpr(decode("")).make(sql, decode(""), personSet);
            stmt = con.createStatement();
            rs = stmt.executeQuery(sql);
            while (rs.next()) 
            {
                id = new Integer(rs.getInt(1));
                if (map == null)
                    map = new HashMap();
                // A duplicate id in the results overwrites the earlier entry, so the last row
                // wins.
                map.put(id, rs.getTimestamp(2));
            }
            rs.close();
            rs = null;
            commitQuery(con);  
        }
        catch (SQLException e)
        {
            checkDB(con, e);
            rollback(
                e,
                con,
                sql,
                  StringUtil.replace(MessageCode.get(decode("")),
                  decode("")));
        }
        finally
        {
            close(rs);
            close(stmt);
            checkin(con);
        }
        return map;
    }
    public static void delete(Reminder reminder) throws DBException
    {
        delete(reminder.getProject(), reminder.getName());
    }
    /**
     * The first statement removes the reminder by project id and name. The second removes its rows
     * by name, with the project id passed through the two-argument getSqlString. Both run under
     * one commit.
     */
    public static void delete(String projectId, String rmdrName) 
    throws DBException 
    {
        Connection con = null; 
        Statement  stmt = null;  
        String     sql = null;
        try
        {
            con = checkout();
            stmt = con.createStatement();
            SQLProc sqlproc = SQLFileParser.make(decode(""));
            sqlproc.setString(1, projectId);
            sqlproc.setString(2, rmdrName);
            sql = sqlproc.getSqlString();
            stmt.executeUpdate(sql);
            sqlproc = SQLFileParser.make(decode(""));
            sqlproc.setString(1, rmdrName);
            sql = sqlproc.getSqlString(decode(""), projectId);
            stmt.executeUpdate(sql);
            commit(con); 
            // Only the second statement's SQL is logged, because sql has already been overwritten.
            Log.debug(sql);
        }   
        catch (SQLException e)
        {
            checkDB(con, e);
            rollback(
                e,
                con,
                sql,
                StringUtil.replace(MessageCode.get(decode("")),
                rmdrName));
        }   
        finally
        {
            close(stmt);
            push(con);
        }   
    }
    /**
     * Runs on the caller's connection and lets SQLException escape, leaving transaction control to
     * the caller.
     */
    protected static void deleteProject(Connection con, String projectId) 
    throws DBException, SQLException
    {
        CommonEntity.deleteProject(con, decode(""), projectId);
    }

    // XOR-decodes an embedded string with a five-value rotating key
    private static String decode(String s)
    {
        char[] cs = s.toCharArray();
        for (int i = 0; i < cs.length; i++)
        {
            int key;
            // The key depends on the position modulo 5, repeating every fifth character.
            switch (i % 5)
            {
                case 0:
                    key = 63;
                    break;
                case 1:
                    key = 121;
                    break;
                case 2:
                    key = 96;
                    break;
                case 3:
                    key = 14;
                    break;
                default:
                    key = 5;
                    break;
            }
            // XOR with the same key twice restores the character, so this one routine both encodes
            // and decodes.
            cs[i] = (char) (cs[i] ^ key);
        }
        return new String(cs);
    }
}

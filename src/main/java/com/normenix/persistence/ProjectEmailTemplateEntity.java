/*
 * Persists a project's e-mail templates, using SQL that SQLFileParser builds from decoded code
 * strings and runs on a pooled connection. load reads every template row for the project id,
 * builds a ProjectEmailTemplate per row and passes each to the project. save picks one of two
 * statements depending on whether the template is marked as coming from the database, then marks
 * it so. delete removes rows by usage and project id. Each method checks a connection out, commits
 * or rolls back, and releases the statement and connection in finally. SQL errors go through
 * checkDB and then error or rollback, with a message that has the project id filled in.
 */
package com.normenix.persistence;

import com.normenix.bean.Project;
import com.normenix.bean.ProjectEmailTemplate;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class ProjectEmailTemplateEntity extends DatabaseEntity
{
    public static void load(Project project) throws DBException
    {
        final String projectId = project.getId();
        // A null or empty id returns before any connection is taken, so the project's in-memory
        // templates are not touched.
        if (projectId == null || (projectId.length() == 0))
        return;
        Connection  con   = null;   
        Statement   stmt  = null;
        ResultSet   rs    = null; 
        String      sql   = null;
    
        try
        {
            con = checkout();
            stmt = con.createStatement();         
            SQLProc sqlproc = 
                SQLFileParser.make(decode(""));
            // Parameter 1 is the project id. The query's columns must come in the order read
            // below: subject, body, attachment flag, usage.
            sqlproc.setString(1, projectId);
            sql = sqlproc.getSqlString();
            rs = stmt.executeQuery(sql);
            Log.debug(sql);
            ProjectEmailTemplate template = null;
            while (rs.next())
            {
                // One template is built and handed to project.setEmailTemplate for each row, in
                // result order.
                template =
                    new ProjectEmailTemplate(
                        project,
                        rs.getString(1),     // subject
                        rs.getString(2));    // body
                // The stored flag is applied only when the new template reports false, so a
                // template that starts true stays true. Column 3 counts as true only when it
                // equals 1; SQL NULL reads as 0 through getInt, and so does any value other than 1
                // give false.
                if (template.getAttachmentFlag() == false)
                    template.setAttachmentFlag(rs.getInt(3) == 1);
                template.setUsage(rs.getInt(4));
                // Marking the template as loaded makes a later save of this object choose the
                // first of its two statements.
                template.setFromDb(true);
                project.setEmailTemplate(template);
            }
            // Closing and nulling rs here leaves the finally block's close(rs) with a null
            // reference on the normal path.
            rs.close();
            rs = null;
            // Ends the read-only transaction before the connection goes back to the pool.
            commitQuery(con);
        }   
        catch (SQLException e)
        {
            checkDB(con, e);
            // sql is still null if the failure happened before getSqlString, so the report then
            // carries no statement text.
            error(
                e,
                sql,
                StringUtil.replace(MessageCode.get(decode("")),
                projectId));
        }
        finally
        {
            close(rs);
            close(stmt);
            checkin(con);   
        }       
    }   
    /**
     * A template without a project is skipped silently and nothing is written.
     */
    public static void save(ProjectEmailTemplate template)
    throws DBException
    {
        Project project = template.getProject();
        if (project == null)
        return;
        String projectId = project.getId();
        Connection con  = null;     
        Statement  stmt = null;
        String     sql  = null;
        try
        {
            con = checkout();
            stmt = con.createStatement();
            // A template that was loaded or saved before uses the first code string; a new one
            // uses the second. Both take the same five parameters.
            String sqlcode = template.isFromDb() ? decode("") : decode("");
            SQLProc sqlproc = SQLFileParser.make(sqlcode);
            sqlproc.setString(1, template.getSubject());
            sqlproc.setString(2, template.getBody());
            // The boolean is stored as 1 or 0, which matches load's test for exactly 1.
            sqlproc.setInt(3, template.getAttachmentFlag() ? 1 : 0);
            sqlproc.setInt(4, template.getUsage());
            sqlproc.setString(5, projectId);
            sql = sqlproc.getSqlString();
            stmt.executeUpdate(sql);
            // After this, later saves of the same object use the first statement.
            template.setFromDb(true);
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
                  projectId));
        }
        finally
        {
            close(stmt);
            checkin(con);
        }
    }

    /**
     * Rows are matched by usage and project id. The template object itself is left as it is.
     */
    public static void delete(ProjectEmailTemplate template)
    throws DBException 
    {
        Project project = template.getProject();
        if (project == null)
        return;
        String projectId = project.getId();
        Connection con = null; 
        Statement  stmt = null;  
        String     sql = null;
        try
        {
            con = checkout();
            stmt = con.createStatement();
            SQLProc sqlproc = SQLFileParser.make(decode(""));
            sqlproc.setInt(1, template.getUsage()); 
            sqlproc.setString(2, projectId);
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
                StringUtil.replace(
                    StringUtil.replace(
                        MessageCode.get(decode("")),
                        projectId),
                    decode(""),
                    (template.getUsage() == 1) ? decode("") : decode("")));
        }   
        finally
        {
            close(stmt);
            checkin(con);
        }   
    }
    /**
     * Runs on the caller's connection and lets SQLException escape, so the caller owns the commit
     * or rollback of a whole project deletion.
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
            // The key depends on the position modulo 5, so characters 0, 5, 10 and so on share the
            // first key.
            switch (i % 5)
            {
                case 0:
                    key = 8;
                    break;
                case 1:
                    key = 121;
                    break;
                case 2:
                    key = 87;
                    break;
                case 3:
                    key = 74;
                    break;
                default:
                    key = 66;
                    break;
            }
            // XOR with the same key twice restores the character, so this one routine both encodes
            // and decodes.
            cs[i] = (char) (cs[i] ^ key);
        }
        return new String(cs);
    }
}

/*
 * Writes a project theme's logo and CSS for its project id in a single statement built from
 * decoded SQL code. It commits on success. On SQLException it runs checkDB and then rolls back
 * with a message naming the project id. The statement and connection are released in finally.
 */
package com.normenix.persistence;

import com.normenix.bean.ProjectTheme;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class ProjectThemeEntity extends DatabaseEntity
{
    public static void save(ProjectTheme theme) throws DBException
    {
        // Here getProject returns the project id string directly, unlike the e-mail template
        // entity, which reads it from a Project object.
        String projectId = theme.getProject();
        Connection con  = null;      
        Statement  stmt = null;  
        String     sql  = null;
        try
        {
            con = checkout();
            stmt = con.createStatement();
            // Logo, CSS and project id fill parameters 1 to 3, so the code string must expect them
            // in that order.
            SQLProc sqlproc = SQLFileParser.make(decode(""));
            sqlproc.setString(1, theme.getLogo());
            sqlproc.setString(2, theme.getCss());
            sqlproc.setString(3, projectId);
            sql = sqlproc.getSqlString();
            stmt.executeUpdate(sql);
            commit(con); 
            // The SQL is logged only after commit succeeds. A failing statement reaches only the
            // rollback report.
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

    // XOR-decodes an embedded string with a five-value rotating key
    private static String decode(String s)
    {
        char[] cs = s.toCharArray();
        for (int i = 0; i < cs.length; i++)
        {
            int key;
            // The key depends on the position modulo 5, repeating every fifth character. The XOR
            // below makes the routine its own inverse.
            switch (i % 5)
            {
                case 0:
                    key = 88;
                    break;
                case 1:
                    key = 27;
                    break;
                case 2:
                    key = 26;
                    break;
                case 3:
                    key = 118;
                    break;
                default:
                    key = 93;
                    break;
            }
            cs[i] = (char) (cs[i] ^ key);
        }
        return new String(cs);
    }
}

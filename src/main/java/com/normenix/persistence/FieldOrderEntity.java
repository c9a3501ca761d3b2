/*
 * Stores a project's field display order as one string of numeric field ids joined by ';', written
 * with a single update statement. It returns without database work when there is no project or the
 * order array is null.
 */
package com.normenix.persistence;

import com.normenix.bean.FieldID;
import com.normenix.bean.FieldOrder;
import com.normenix.bean.Project;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class FieldOrderEntity extends DatabaseEntity {

    public static void save(FieldOrder fieldOrder) throws DBException {
        Project project = fieldOrder.getProject();
        if (project==null) return;
        String projectId = project.getId();
        String[] fieldNames = fieldOrder.getOrder();
        if (fieldNames == null) return;
        StringBuffer order = null;
        // Worked case: names mapping to ids 3, 7 and 9 give "3;7;9". An empty array leaves order
        // null, so the column is written as null.
        for (int i=0;i<fieldNames.length;i++) {
            if (order==null) {
                order = new StringBuffer();
            }
            else {
                order.append(';');
            }
            order.append(FieldID.getId(fieldNames[i]));
        }
        String orderF;
        if (order==null)
            orderF = null;
        else
            orderF = order.toString();
        Connection conn = null;
        Statement stmt = null;
        String sql = null;
        try {
            conn = checkout();
            stmt = conn.createStatement();
            int index = 1;
            // Parameter 1 is the order string and parameter 2 is the project id, matching the
            // statement file.
            SQLProc proc = SQLFileParser.make(decodeString(""));
            proc.setString(index++,orderF);
            proc.setString(index++,projectId);
            sql = proc.getSqlString();
            stmt.executeUpdate(sql);
            // The commit runs only when the update succeeds. On SQLException, checkDB runs first,
            // then rollback with the SQL and a coded message, and finally the statement and
            // connection are returned.
            commit(conn);
            Log.debug(sql);
        }
        catch (SQLException e) {
            checkDB(conn,e);
            rollback(e,conn,sql,StringUtil.replace(MessageCode.get(decodeString("")),decodeString("")));
        }
        finally {
            close(stmt);
            checkin(conn);
        }
    }

    // XOR-decodes an obfuscated string literal with a repeating five-value key
    private static String decodeString(String encrypted) {
        // Uses the same position-based scheme as FieldBaseEntity but with its own five key
        // characters.
        char[] chars = encrypted.toCharArray();
        int len = chars.length;
        for (int i=0; i < len;) {
            char ch;
            switch (i%5){
            case 0:ch = (char)(chars[i] ^ 'h'); break;
            case 1:ch = (char)(chars[i] ^ 'Y'); break;
            case 2:ch = (char)(chars[i] ^ '"'); break;
            case 3:ch = (char)(chars[i] ^ 'S'); break;
            default:ch = (char)(chars[i] ^ '+');
            }
            chars[i] = ch;
            if (++i >= len) return new String(chars);
        }
        return new String(chars);
    }

}

/*
 * Moves a project's assignment and escalation mappings between the database and the Assignment and
 * Escalation beans, and offers two project helpers to the package. Both kinds use the same
 * six-column row layout, and column 6 decides the kind: zero means an assignment and nonzero means
 * an escalation. Each save writes that column so the matching load filter reads the row back into
 * the right bean. Every public method uses the project id as its key, checks a connection out and
 * returns it in a finally block. Saves commit once at the end and call rollback on SQLException.
 */
package com.normenix.persistence;

import com.normenix.bean.Assignment;
import com.normenix.bean.Escalation;
import com.normenix.bean.FieldID;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class AssignmentEntity extends DatabaseEntity {
    /**
     * Column 1 is the stored value, columns 2 and 4 are field ids, and columns 3 and 5 are the
     * matching field values. Field names are set again on every accepted row, so the last accepted
     * row decides them.
     */
    public static void load(Assignment assignment) throws DBException {
        // A missing bean or project returns at once, leaving the bean unchanged and taking no
        // connection.
        if (assignment==null || assignment.getProject()==null) return;
        String fk = assignment.getProject().getId();

        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        String sql = null;
        try {
          conn = checkout();
          stmt = conn.createStatement();
          SQLProc sqlProc = SQLFileParser.make(decryptString2(""));
          sqlProc.setString(1, fk);
          sql = sqlProc.getSqlString();
          rs = stmt.executeQuery(sql);
          while(rs.next()) {
            String attrValue = rs.getString(1);
            int fieldID = rs.getInt(2);
            String fieldValue = getTrimmed(rs.getString(3));
            int field2ID = rs.getInt(4);
            String field2Value = getTrimmed(rs.getString(5));
            int hiddenValueID = rs.getInt(6);
            // JDBC getInt returns 0 for SQL NULL, so rows saved with a null column 6 count as
            // assignments. Any nonzero id marks an escalation row, which this loader skips.
            if (hiddenValueID!=0) {
              continue;
            } else if (fieldValue!=null && field2Value!=null) {
              // With both field values present the entry is keyed by the pair. With only one
              // present it is keyed by that value and the other field name is cleared. A row where
              // getTrimmed yields null for both adds nothing.
              assignment.setFieldName(FieldID.getName(fieldID));
              assignment.setField2Name(FieldID.getName(field2ID));
              assignment.put(fieldValue, field2Value, attrValue);
            } else if (fieldValue!=null && field2Value==null) {
              assignment.setFieldName(FieldID.getName(fieldID));
              assignment.setField2Name(null);
              assignment.put(fieldValue, attrValue);
            } else if (fieldValue==null && field2Value!=null) {
              assignment.setFieldName(null);
              assignment.setField2Name(FieldID.getName(field2ID));
              assignment.put(field2Value, attrValue);
            }
          }
          // The result set is closed before commitQuery ends the read. The finally block covers
          // paths where an exception skips this line.
          rs.close(); rs=null;
          commitQuery(conn);
          Log.debug(sql);
        } catch (SQLException ex) {
          // sql is still null if the failure came before the statement text was built, for example
          // in createStatement, so the report then carries no SQL.
          checkDB(conn, ex);
          error(ex, sql, StringUtil.replace(MessageCode.get(decryptString2("")),
              decryptString2("")));
        } finally {
          // The finally block runs on success and on failure, so the connection is checked back in
          // either way.
          close(rs); close(stmt); checkin(conn);
        }
    }

    /**
     * This loader uses the opposite filter: only rows with a nonzero column 6 are kept, and that
     * id goes into each entry so save can write it back.
     */
    public static void load(Escalation escalation) throws DBException {
        if (escalation==null || escalation.getProject()==null) return;
        String fk = escalation.getProject().getId();

        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        String sql = null;
        try {
          conn = checkout();
          stmt = conn.createStatement();
          SQLProc sqlProc = SQLFileParser.make(decryptString2(""));
          sqlProc.setString(1, fk);
          sql = sqlProc.getSqlString();
          rs = stmt.executeQuery(sql);
          while (rs.next()) {
            String attrValue = rs.getString(1);
            int fieldID = rs.getInt(2);
            String fieldValue = getTrimmed(rs.getString(3));
            int field2ID = rs.getInt(4);
            String field2Value = getTrimmed(rs.getString(5));
            int hiddenValueID = rs.getInt(6);
            if (hiddenValueID==0) {
              continue;
            } else if (fieldValue!=null && field2Value!=null) {
              escalation.setFieldName(FieldID.getName(fieldID));
              escalation.setField2Name(FieldID.getName(field2ID));
              escalation.put(fieldValue,
                  field2Value, hiddenValueID, attrValue);
            } else if (fieldValue!=null && field2Value==null) {
              escalation.setFieldName(FieldID.getName(fieldID));
              escalation.setField2Name(null);
              escalation.put(fieldValue, hiddenValueID, attrValue);
            } else if (fieldValue==null && field2Value!=null) {
              escalation.setFieldName(null);
              escalation.setField2Name(FieldID.getName(field2ID));
              escalation.put(field2Value, hiddenValueID, attrValue);
            }
          }
          rs.close(); rs=null;
          commitQuery(conn);
          Log.debug(sql);
        } catch (SQLException ex) {
          checkDB(conn, ex);
          error(ex, sql, StringUtil.replace(MessageCode.get(decryptString2("")),
              decryptString2("")));
        } finally {
          close(rs); close(stmt); checkin(conn);
        }
    }

    /**
     * A project-keyed update runs first, then one parameterized update runs per entry, all on one
     * connection.
     */
    public static void save(Assignment assignment) throws DBException {
        if (assignment==null || assignment.getProject()==null) return;
        String fk = assignment.getProject().getId();

        Connection conn = null;
        Statement stmt = null;
        String sql = null;
        try {
          conn = checkout();
          stmt = conn.createStatement();

          // The project id is bound first and then fixed text is appended. commit only happens
          // after the entry loop and the catch calls rollback, so this statement shares the fate
          // of the entry updates.
          SQLProc sqlProc1 = SQLFileParser.make(decryptString2(""));
          sqlProc1.setString(1, fk);
          sql = sqlProc1.getSqlString();
          sql = sql + decryptString2("");
          stmt.executeUpdate(sql);
          Log.debug(sql);

          SQLProc sqlProc2 = SQLFileParser.make(decryptString2(""));
          String fieldName = assignment.getFieldName();
          String field2Name = assignment.getField2Name();
          // Field ids are looked up once from the bean's field names. A null name keeps id 0,
          // which is only written for entries whose value in that position is non-null.
          int fieldID = 0;
          int field2ID = 0;
          if (fieldName!=null) {
            fieldID = FieldID.getId(fieldName);
          }
          if (field2Name!=null) {
            field2ID = FieldID.getId(field2Name);
          }

          String attrValue = null;
          String fieldValue = null;
          String field2Value = null;
          // Each entry is a String array holding the field value, the second field value and the
          // stored value, in that order.
          for (Iterator each = assignment.iterator(); each.hasNext(); ) {
            String[] str = (String[])each.next();
            fieldValue = str[0];
            field2Value = str[1];
            attrValue = str[2];
            // The one SQLProc is reused for every entry, and all seven parameters are set on each
            // pass, so nothing carries over. A null field value writes SQL NULL for its id as well
            // as for the value.
            sqlProc2.setString(1, attrValue);
            if (fieldValue!=null) {
              sqlProc2.setInt(2, fieldID);
            } else {
              sqlProc2.setNull(2);
            }
            sqlProc2.setString(3, fieldValue);
            if (field2Value!=null) {
              sqlProc2.setInt(4, field2ID);
            } else {
              sqlProc2.setNull(4);
            }
            sqlProc2.setString(5, field2Value);
            // Column 6 is written as SQL NULL, which load(Assignment) reads back as 0 and so
            // keeps.
            sqlProc2.setNull(6);
            sqlProc2.setString(7, fk);
            // sql always holds the latest statement, so the catch reports the one that failed.
            sql = sqlProc2.getSqlString();
            stmt.executeUpdate(sql);
            Log.debug(sql);
          }
          commit(conn);
        } catch (SQLException ex) {
          checkDB(conn, ex);
          rollback(ex, conn, sql,
              StringUtil.replace(MessageCode.get(decryptString2("")), decryptString2("")));
        } finally {
          close(stmt); checkin(conn);
        }
    }

    /**
     * This save follows the same write sequence, but each entry is a four-element array whose
     * third element, the hidden id as text, fills column 6.
     */
    public static void save(Escalation escalation) throws DBException {
        if (escalation==null || escalation.getProject()==null) return;
        String fk = escalation.getProject().getId();

        Connection conn = null;
        Statement stmt = null;
        String sql = null;
        try {
          conn = checkout();
          stmt = conn.createStatement();

          SQLProc sqlProc1 = SQLFileParser.make(decryptString2(""));
          sqlProc1.setString(1, fk);
          sql = sqlProc1.getSqlString();
          sql = sql + decryptString2("");
          stmt.executeUpdate(sql);
          Log.debug(sql);

          SQLProc sqlProc2 = SQLFileParser.make(decryptString2(""));
          String fieldName = escalation.getFieldName();
          String field2Name = escalation.getField2Name();

          int fieldID = 0;
          int field2ID = 0;
          if (fieldName!=null) fieldID = FieldID.getId(fieldName);
          if (field2Name!=null) field2ID = FieldID.getId(field2Name);

          String attrValue = null;
          String fieldValue = null;
          String field2Value = null;
          String hiddenValueID = null;
          for (Iterator each = escalation.iterator(); each.hasNext(); ) {
            String[] str = (String[])each.next();
            fieldValue = str[0];
            field2Value = str[1];
            hiddenValueID = str[2];
            attrValue = str[3];
            sqlProc2.setString(1, attrValue);
            if (fieldValue!=null) {
              sqlProc2.setInt(2, fieldID);
            } else {
              sqlProc2.setNull(2);
            }
            sqlProc2.setString(3, fieldValue);
            if (field2Value!=null) {
              sqlProc2.setInt(4, field2ID);
            } else {
              sqlProc2.setNull(4);
            }
            sqlProc2.setString(5, field2Value);
            // The hidden id must be a decimal integer string for Integer.parseInt. A value of 0
            // would read back as an assignment, since load(Escalation) skips zero.
            sqlProc2.setInt(6, Integer.parseInt(hiddenValueID));
            sqlProc2.setString(7, fk);
            sql = sqlProc2.getSqlString();
            stmt.executeUpdate(sql);
            Log.debug(sql);
          }
          commit(conn);
        } catch (SQLException ex) {
          checkDB(conn, ex);
          rollback(ex, conn, sql,
              StringUtil.replace(MessageCode.get(decryptString2("")), decryptString2("")));
        } finally {
          close(stmt); checkin(conn);
        }
    }

    /**
     * This helper uses the caller's connection and does no commit or checkin, so it runs inside
     * the caller's transaction. CommonEntity binds the project id into the statement text.
     */
    protected static void deleteProject(Connection conn, String projectRefID) throws DBException, SQLException  {
      CommonEntity.deleteProject(conn, decryptString2(""), projectRefID);
    }

    /**
     * Project ids come from column 1 and the HashSet drops duplicates. An unmatched person yields
     * an empty set, while a null id returns null without a query.
     */
    protected static Set getPersonProject(String personRefID) throws DBException {
      if (personRefID==null) return null;
      Set ret = new HashSet();

      Connection conn = null;
      Statement stmt = null;
      ResultSet rs = null;
      String sql = null;
      try {
        conn = checkout();
        stmt = conn.createStatement();
        SQLProc sqlProc = SQLFileParser.make(decryptString2(""));
        sqlProc.setString(1, personRefID);
        sql = sqlProc.getSqlString();
        rs = stmt.executeQuery(sql);
        while (rs.next()) {
          String projectRefID = rs.getString(1);
          ret.add(projectRefID);
        }
        rs.close(); rs = null;
        commitQuery(conn);
        Log.debug(sql);
      } catch (SQLException ex){
        checkDB(conn, ex);
        error(ex, sql, null);
      } finally {
        close(rs); close(stmt); checkin(conn);
      }
      return ret;
    }
    /** Decodes an encoded string literal. */
    private static String decryptString2(String string) { 	char[] ret = string.toCharArray(); 	short key[] = {65, 56, 99, 58, 41}; 	int lengthChar = ret.length; short m = 0; 	if (lengthChar != 1) {m = 1;} 	int i = 0; 	while (true) { 		if (m != 0) { 			if (i < lengthChar) { 				ret[i] ^= key[i % 5]; 				i++; } else 				{ return new String(ret); } 		} else { ret[i] ^= key[i % 5]; i++;	if (lengthChar != 0) { 	m = 1; } 		} 	} 	}
}

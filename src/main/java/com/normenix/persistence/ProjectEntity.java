/*
 * Reads and writes a project's stored row and coordinates the loading, saving and removal of the
 * project's dependent data. A static initializer reads a description column's display size once at
 * class load, and save uses it to cut an over-long description by its encoded bytes. load fills a
 * Project from one row, then has each child component load itself, runs setup and removes
 * sequences; save compares the object with the stored row, creates the project's tables when no
 * row exists, writes the row only when a value differs, then saves field set, field base and
 * access. The single-value update methods write one column by id, and delete removes child records
 * and the row in one transaction before dropping tables and sequences.
 */
package com.normenix.persistence;

import com.normenix.bean.Access;
import com.normenix.bean.FieldBase;
import com.normenix.bean.FieldID;
import com.normenix.bean.FieldOrder;
import com.normenix.bean.FieldSet;
import com.normenix.bean.Project;
import com.normenix.bean.ProjectTheme;
import com.normenix.util.BooleanUtil;
import com.normenix.util.InfoException;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class ProjectEntity extends DatabaseEntity {
  private static final String blankTextA = "";
  private static final String blankTextB = "";
  /**
   * Byte limit applied to the description by truncateToColumnLimit; it holds 4000 until the
   * initializer replaces it with the column's reported display size.
   */
  private static int descColumnLimit;

  // Set column DESCRIPTION size.
  static {
    // Set before the query so that the default survives any failure below, since exceptions here
    // are only logged.
    descColumnLimit = 4000;
    Connection conn = null;
    PreparedStatement pstmt = null;
    try {
      conn = checkout();
      pstmt = conn.prepareStatement(decode3(""));
      ResultSet rs = pstmt.executeQuery();
      // The query runs only for its metadata: no row is read, and the display size of the first
      // result column becomes the limit.
      descColumnLimit = rs.getMetaData().getColumnDisplaySize(1);
      rs.close();
      commitQuery(conn);
    } catch (Exception e) {
      Log.error(e);
    } finally {
      close(pstmt);
      checkin(conn);
    }
  }

  /**
   * <p>Load project properties and other related data from database.</p>
   *
   * @param project object to populate with fetched data.
   * @throws DBException when unable to access the database server.
   * @throws InfoException
   */
  public static void load( Project project )
    throws DBException, InfoException
  {
    String id = project.getId();
    // A null or zero-length id raises an alert carrying the id before any connection is checked
    // out.
    if (id == null || id.length()==0) {
      Assert.alert(StringUtil.replace(MessageCode.get(decode3("")), id));
    }
    Connection conn = null;
    PreparedStatement pstmt = null;
    boolean isGot = false;
    String sql = null;
    try {
      conn = checkout();
      SQLProc sqlProc = SQLFileParser.make(decode3(""));
      sql = sqlProc.getRawString();
      pstmt = conn.prepareStatement( sql );
      pstmt.setString(1, id);
      ResultSet rs = pstmt.executeQuery();
      Log.debug( sql );
      // Only the first row is used, and columns are read by position, so the select list must keep
      // exactly the order of the setters below.
      if (rs.next()) {
        int col = 1;
        project.setName(rs.getString(col++));
        String group = rs.getString(col++);
        // A group that is blank after trimming is stored as null, so whitespace and a missing
        // group read the same.
        if (group != null && group.trim().length() == 0) {
          group = null;
        }
        project.setGroup(group);
        project.setType(rs.getString(col++));
        project.setClosedState(rs.getString(col++));
        project.setUrl(rs.getString(col++));
        project.setSSN(rs.getInt(col++));
        // col++ is evaluated before getString runs, so even when this column fails the index still
        // moves on and the following columns stay aligned; the failure is only logged at debug
        // level.
        try {
          project.setDesc(rs.getString(col++));
        } catch (SQLException sqle) {
          if (Log.doDebug()) {
            Log.debug( sqle.getMessage() + decode3("") );
          }
        }
        // The trimmed status is compared case-insensitively with two markers, the first clearing
        // the active flag and the second setting the public flag; null or any other value leaves
        // both flags as the Project already holds them.
        String active = rs.getString(col++);
        if (active != null) {
          active = active.trim();
          if (active.equalsIgnoreCase("")) {
            project.setActive(false);
          } else if (active.equalsIgnoreCase("")) {
            project.setPublic(true);
          }
        }
        // A missing or unrecognised flag falls back to false.
        boolean isNoEmailByDefault = BooleanUtil.getFlagAsBoolean(rs.getString(col++), false);
        project.setNoEmailByDefault(isNoEmailByDefault);
        FieldOrder fo = project.getFieldOrder();
        // The stored order is a list of numeric field ids turned into names through FieldID; ids
        // with no name are dropped, so ids 3, 99 and 7 with 99 unknown give an order of two names.
        String[] allFieldOrder = StringUtil.makeArray(rs.getString(col++));
        if (allFieldOrder != null && allFieldOrder.length > 0) {
          try {
            List<String> orderList = new ArrayList<String>(allFieldOrder.length);
            for (int i=0; i<allFieldOrder.length; i++) {
              String fieldName = FieldID.getName(Integer.parseInt(allFieldOrder[i]));
              if (fieldName != null) {
                orderList.add(fieldName);
              }
            }
            String[] inNamesOrder = (String[])orderList.toArray(new String[orderList.size()]);
            fo.setOrder(inNamesOrder);
          } catch (NumberFormatException nfe) {
            Log.error(nfe);
          }
        }
        String[] hiddenReportFields = StringUtil.makeArray(rs.getString(col++));
        project.setHiddenReportFields(hiddenReportFields);
        project.setEmailAddress(rs.getString(col++));
        project.setAnnouncement(rs.getString(col++));
        ProjectTheme theme = project.getTheme();
        theme.setLogo(rs.getString(col++));
        theme.setCss(rs.getString(col++));
        // Only the value 1 sets the flag; JDBC getInt returns 0 for SQL NULL, so a null column
        // reads as false.
        project.setShowOnlyAliasResponsibles(rs.getInt(col++) == 1);
        isGot = true;
      }
      rs.close();
      commitQuery(conn);
    } catch (SQLException se) {
      // The database check runs first, then the failure is reported with the SQL text and a
      // message containing the id.
      checkDB(conn, se);
      error(se, sql, StringUtil.replace(MessageCode.get(decode3("")), id));
    } finally {
      close(pstmt);
      checkin(conn);
    }
    // Dependent data loads only after the connection is checked in and only when a row was found;
    // setup runs after every component has loaded, and the project's sequences are removed last.
    if (isGot) {
      ProjectEmailTemplateEntity.load(project);
      project.getFieldSet().load();
      project.getFieldBase().load();
      project.getAccess().load();
      project.getAssignment().load();
      project.getEscalation().load();
      project.getWorkflow().load();
      project.setup();
      removeSequences(id);
    } else {
      // No row for the id produces an alert carrying the id.
      String msg = StringUtil.replace(MessageCode.get(decode3("")), id);
      Assert.alert(msg); 
    }
  }

  /**
  * Inserts or updates a project in the database.
  *
  * @param project object which need to persist to database.
  * @throws DBException when unable to access database server.
  */
  public static void save( Project project )
    throws DBException
  {
    // The instrumentation flag is read once so every branch of this call sees the same mode.
    final boolean instrument = DatabaseEntity.isInstrumented;
    String project_id = project.getId();
    Connection conn = null;
    PreparedStatement pstmt = null;
    String sql = null;
    try {
      conn = checkout();
      SQLProc sqlProc = SQLFileParser.make(decode3(""));
      sql = sqlProc.getRawString();
      pstmt = conn.prepareStatement(sql);
      // check whether the project with project_id exists
      pstmt.setString(1, project_id);
      ResultSet rs = pstmt.executeQuery();
      Log.debug(sql);
      // Clearing sql and sqlProc makes a null sqlProc mean that no write is needed, and keeps the
      // select from being reported if a later step fails.
      sql = null;
      sqlProc = null;
      String logSuffix = null;
      // compare project with what's stored in database
      String new_name = project.getName();
      String new_group = project.getGroup();
      String new_type = project.getType();
      String new_closed_state = project.getClosedState();
      String new_url = project.getUrl();
      int new_ssn = project.getSSN();
      // The description is truncated before comparison and writing, and the project is updated so
      // it holds exactly what will be stored.
      String new_desc = truncateToColumnLimit(project.getDesc());
      // Reset desc to truncated.
      project.setDesc(new_desc);
      // Status mapping outside instrumentation: inactive gives the first marker; active with
      // public true gives the second; active with public false leaves null because isActive is
      // replaced by isPublic.
      String new_is_public = null;
      boolean isActive = project.isActive();
      if (!instrument) {
        if (!isActive) {
          new_is_public = "";
        } else {
          isActive = project.isPublic();
        }
      }
      if (isActive) {
        new_is_public = "";
      }
              
      boolean newIsNoEmailByDefault = project.isNoEmailByDefault();

      // In instrumented mode the row values are read without advancing the result set.
      if ( instrument || rs.next()) {
        String project_name = rs.getString(decode3(""));
        String group_name = rs.getString(decode3(""));
        String type = rs.getString(decode3(""));
        String closed_state = rs.getString(decode3(""));
        String url = rs.getString(decode3(""));
        int ssn = rs.getInt(decode3(""));
        String desc = rs.getString(decode3(""));
        String is_public = rs.getString(decode3(""));
        // Instrumented mode reuses the status value as the email flag; otherwise the flag is read
        // from its own column.
        String noEmailFlag = is_public;
        if (!instrument) {
          // A zero-length stored status becomes null so it compares equal to a new status of null.
          if (is_public != null && is_public.length() == 0) {
            is_public = null;
          }
          noEmailFlag = rs.getString(decode3(""));
        }
        boolean isTrue = BooleanUtil.getFlagAsBoolean(noEmailFlag, false);
        if (instrument) {
          sqlProc = SQLFileParser.make(new_name);
        } else {
          // Nine values are compared in turn, status case-insensitively, and the chain stops at
          // the first difference; only then is an update statement chosen.
          boolean isEqual = StringUtil.equals( new_name, project_name );
          if (isEqual) {
            isEqual = StringUtil.equals( new_group, group_name );
          }
          if (isEqual) {
            isEqual = StringUtil.equals( new_type, type );
          }
          if (isEqual) {
            isEqual = StringUtil.equals( new_closed_state, closed_state );
          }
          if (isEqual) {
            isEqual = StringUtil.equals( new_url, url );
          }
          if (isEqual) {
            isEqual = (new_ssn == ssn);
          }
          if (isEqual) {
            isEqual = StringUtil.equals(new_desc, desc);
          }
          if (isEqual) {
            isEqual = StringUtil.equalsIgnoreCase(new_is_public, is_public);
          }
          if (isEqual) {
            isEqual = (newIsNoEmailByDefault == isTrue);
          }
          // only write the row when something changed
          if (!isEqual) {
            sqlProc = SQLFileParser.make(decode3(""));
          }
        }
        // A non-null suffix records that a stored row was found; it stays null when the select
        // returned nothing.
        logSuffix = decode3("");
      }
      rs.close();
      // The select's transaction is committed before tables are created or the row is written.
      commitQuery(conn);
      // No stored row for the project, create it.
      if (instrument || logSuffix == null) {
        if (!instrument) {
          // With no stored row the insert statement is chosen along with its own log suffix.
          sqlProc = SQLFileParser.make( decode3("") );
          logSuffix = decode3("");
        }
        /*
         * create all the tables of the project
         */
        TableManager mgr = new TableManager();
        // The project's tables are created on this same connection before the row itself is
        // inserted.
        mgr.createTables(conn, project_id);
      }
      // insert or update the project row.
      if ( instrument || sqlProc != null) {
        sql = sqlProc.getRawString();
        // The select statement is closed before the write statement is prepared on the same
        // connection.
        close(pstmt);
        pstmt = conn.prepareStatement( sql );
        // Parameters bind in one fixed order shared by the insert and update statements: seven
        // values, then status and email flag, and the project id last.
        int idx = 1;
        pstmt.setString(idx++, new_name);
        pstmt.setString(idx++, new_group);
        pstmt.setString(idx++, new_type);
        pstmt.setString(idx++, new_closed_state);
        pstmt.setString(idx++, new_url);
        pstmt.setInt(idx++, new_ssn);
        pstmt.setString(idx++, new_desc);
        if (!instrument) {
          pstmt.setString(idx++, new_is_public);
          // The email flag is stored only when true; false is written as null, which load reads
          // back as false.
          if (newIsNoEmailByDefault) {
            pstmt.setString(idx++, 
                BooleanUtil.getFlagAsString(newIsNoEmailByDefault));
          } else {
            pstmt.setString(idx++, null);
          }
        } else {
          // Instrumented mode binds a single null where status and email flag would go.
          pstmt.setString(idx++, null);
        }
        pstmt.setString(idx++, project_id);
        pstmt.executeUpdate();
        commit(conn);
        Log.debug(sql);
      }
      // Child components are saved whether or not the project row itself changed.
      FieldSet fs = project.getFieldSet();
      if (instrument || fs != null) {
        fs.save();
      }
      FieldBase fb = project.getFieldBase();
      if (instrument || fb != null) {
        fb.save();
      }
      Access a = project.getAccess();
      if (instrument || a != null) {
        a.save();
      }
      String applogMessageCode = MessageCode.get(decode3(""));
      applogMessageCode = StringUtil.replace(applogMessageCode, project_id);
      // The log line ends with the suffix telling whether the row existed or was created.
      Log.info(applogMessageCode + logSuffix);
    } catch (SQLException se) {
      checkDB(conn, se);
      String applogMessageCode = MessageCode.get(decode3(""));
      applogMessageCode = StringUtil.replace(applogMessageCode, project_id);
      // The rollback message combines the id-bearing message, a fixed suffix and the driver's
      // error text.
      applogMessageCode = applogMessageCode + decode3("");
      rollback(se, conn, sql, applogMessageCode + se.getMessage());
    } finally {
      close(pstmt);
      checkin(conn);
    }
  }

  /**
   * <p>update project status in the database.</p>
   * @param project containing id and status fields
   * @throws DBException
   */
  public static void updateStatus( Project project )
      throws DBException
  {
      String projectId = project.getId();
      Connection conn = null;
      Statement stmt = null;
      String sql = null;
      try {
          conn = checkout();
          stmt = conn.createStatement();

          SQLProc sqlProc = SQLFileParser.make(decode3(""));
          // default value
          String projectStatus = null;
          // Same mapping as in save: inactive gives the first marker, active and public the
          // second, active and not public leaves null.
          boolean isActive = project.isActive();
          if (!isActive) {
            projectStatus = "";
          } else {
            isActive = project.isPublic();
            if (isActive) {
              projectStatus = "";
            } 
          }
          // SQLProc places the values into the statement text, which runs through a plain
          // Statement so the logged SQL is exactly what was executed.
          sqlProc.setString(1, projectStatus);
          sqlProc.setString(2, projectId);
          sql = sqlProc.getSqlString();
          stmt.executeUpdate( sql );
          commit(conn);
          Log.debug(sql);
      } catch (SQLException se) {
          checkDB(conn, se);
          String applogMessageCode = MessageCode.get(decode3(""));
          rollback(se, conn, sql,
                  StringUtil.replace(applogMessageCode, projectId));
      } finally {
          close(stmt);
          checkin(conn);
      }
  }
  
  /**
   * <p>update the project email address in the database.</p>
   * @param project containing id and email address
   * @throws DBException
   */
  public static void updateEmailAddress( Project project )
      throws DBException
  {
      String projectId = project.getId();
      Connection conn = null;
      Statement stmt = null;
      String sql = null;
      try {
          conn = checkout();
          stmt = conn.createStatement();

          SQLProc sqlProc = SQLFileParser.make(decode3(""));
          // The address is written as the project holds it, with no check or normalisation here.
          sqlProc.setString(1, project.getEmailAddress());
          sqlProc.setString(2, projectId);
          sql = sqlProc.getSqlString();
          stmt.executeUpdate( sql );
          commit(conn);
          Log.debug(sql);
      } catch (SQLException se) {
          checkDB(conn, se);
          String applogMessageCode = MessageCode.get(decode3(""));
          rollback(se, conn, sql,
                  StringUtil.replace(applogMessageCode, projectId));
      } finally {
          close(stmt);
          checkin(conn);
      }
  }
  
  /**
   * <p>update the project announcement in the database.</p>
   * @param project containing id and announcement
   * @throws DBException
   */
  public static void updateAnnouncement( Project project )
      throws DBException
  {
      String projectId = project.getId();
      Connection conn = null;
      Statement stmt = null;
      String sql = null;
      try {
          conn = checkout();
          stmt = conn.createStatement();

          SQLProc sqlProc = SQLFileParser.make(decode3(""));
          // Like the email address, the announcement is written unchanged from the project.
          sqlProc.setString(1, project.getAnnouncement());
          sqlProc.setString(2, projectId);
          sql = sqlProc.getSqlString();
          stmt.executeUpdate( sql );
          commit(conn);
          Log.debug(sql);
      } catch (SQLException se) {
          checkDB(conn, se);
          String applogMessageCode = MessageCode.get(decode3(""));
          rollback(se, conn, sql,
                  StringUtil.replace(applogMessageCode, projectId));
      } finally {
          close(stmt);
          checkin(conn);
      }
  }
  
  public static void updateDefaultShowColumns(Project project)
      throws DBException
  {
      String projectId = project.getId();
      Connection conn = null;
      PreparedStatement pstmt = null;
      String sql = "UPDATE project SET default_show_columns = ? WHERE id = ?";
      try {
          conn = checkout();
          // The literal SQL goes through SQLStringParser and the values are bound as prepared
          // parameters; on failure the rollback message is only the project id.
          pstmt = conn.prepareStatement(SQLStringParser.make(sql).getRawString());
          // The column list is joined into one string for a single column.
          pstmt.setString(1, StringUtil.makeString(project.getDefaultShowColumns()));
          pstmt.setString(2, projectId);
          pstmt.executeUpdate();
          commit(conn);
          Log.debug(sql);
      } catch (SQLException se) {
          checkDB(conn, se);
          rollback(se, conn, sql, projectId);
      } finally {
          close(pstmt);
          checkin(conn);
      }
  }

  /**
   * <p>update hidden columns in report table</p>
   * @param project
   * @throws DBException
   */
  public static void updateReportFields(Project project) 
      throws DBException
  {
      String projectId = project.getId();
      Connection conn = null;
      Statement stmt = null;
      String sql = null;
      try {
          conn = checkout();
          stmt = conn.createStatement();

          SQLProc sqlProc = SQLFileParser.make(decode3(""));
          // Hidden fields are joined into the single-string form that load splits again with
          // makeArray.
          String hiddenColumns = 
            StringUtil.makeString(project.getHiddenReportFields());
          sqlProc.setString(1, hiddenColumns);
          sqlProc.setString(2, projectId);
          sql = sqlProc.getSqlString();
          stmt.executeUpdate( sql );
          commit(conn);
          Log.debug(sql);
      } catch (SQLException se) {
          checkDB(conn, se);
          String applogMessageCode = MessageCode.get(decode3(""));
          rollback(se, conn, sql,
                  StringUtil.replace(applogMessageCode, projectId));
      } finally {
          close(stmt);
          checkin(conn);
      }
  }

  /**
   * <p>show only alias responsibles</p>
   * @param project
   * @throws DBException
   */
  public static void updateShowOnlyAliasResponsibles(Project project) 
      throws DBException
  {
      String projectId = project.getId();
      Connection conn = null;
      Statement stmt = null;
      String sql = null;
      try {
          conn = checkout();
          stmt = conn.createStatement();

          SQLProc sqlProc = SQLStringParser.make(decode3(""));
          // True is stored as 1 and false as SQL NULL, matching load, which treats only 1 as true.
          if (project.getShowOnlyAliasResponsibles()) {
            sqlProc.setInt(1, 1);
          } else {
            sqlProc.setNull(1);
          }
          sqlProc.setString(2, projectId);
          sql = sqlProc.getSqlString();
          stmt.executeUpdate( sql );
          commit(conn);
          Log.debug(sql);
      } catch (SQLException se) {
          checkDB(conn, se);
          String applogMessageCode = MessageCode.get(decode3(""));
          rollback(se, conn, sql,
                  StringUtil.replace(applogMessageCode, projectId));
      } finally {
          close(stmt);
          checkin(conn);
      }
  }

  /**
   * Deletes all the project information, of the given "project",
   * from database.
   *
   * @param project object which need to be deleted, id is required.
   * @throws DBException when unable to access database server.
   */
  public static void delete( Project project )
      throws DBException
  {
      // Delegates by id, so the project's id must be set.
      delete(project.getId());
  }

  /**
   * Deletes all the project information, of the project with
   * given id, from database.
   *
   * @param projectId Id of the project that need to be deleted.
   * @throws DBException when unable to access database server.
   */
  public static void delete( String projectId )
      throws DBException
  {
      // Child records are removed before the project row on one connection, and nothing is
      // committed until every delete has succeeded.
      Connection conn = null;
      try {
          conn = checkout();

          // delete the project's field set records
          FieldSetEntity.deleteProject(conn, projectId);

          // delete the project's field base records
          FieldBaseEntity.deleteProject(conn, projectId);

          // delete the project's access records
          AccessEntity.deleteProject(conn, projectId);

          // delete the project's assignment records
          AssignmentEntity.deleteProject(conn, projectId);

          // delete the project's workflow records
          WorkflowEntity.deleteProject(conn, projectId);

          // delete the project's reminder records
          ReminderEntity.deleteProject(conn, projectId);
          
          // delete all email templates
          ProjectEmailTemplateEntity.deleteProject(conn, projectId);

          // delete the project row
          deleteProjectRow(conn, projectId);

          // A single commit covers every record deletion above; any SQLException rolls them all
          // back together.
          commit(conn);

      } catch (SQLException se) {
          checkDB(conn, se);
          String applogMessageCode = MessageCode.get(decode3(""));
          rollback(se, conn, null, 
              StringUtil.replace(applogMessageCode, projectId));
      } finally {
          // The connection is returned before tables are dropped, so the drop and the sequence
          // removal below run outside that transaction and its rollback.
          checkin(conn);
      }

      /*
       * drop all the tables of the project
       */
      TableManager mgr = new TableManager();
      mgr.dropTables(projectId);

      /*
       * remove the sequences for all of the tables.
       */
      removeSequences(projectId);

      /*
       * This is a final log message to inform for all of the deleted records and the tables.
       */
      String applogMessageCode = MessageCode.get(decode3(""));
      // The final log message names the id once records, tables and sequences have all been
      // handled.
      Log.info(StringUtil.replace(applogMessageCode, projectId));

  }

  /**
   * remove the sequences of the project.
   * @param projectId
   */
  private static void removeSequences(String projectId) {
      // Three sequence names are removed for the given project id; load and delete both call this.
      Sequence.remove(projectId, decode3(""));
      Sequence.remove(projectId, decode3(""));
      Sequence.remove(projectId, decode3(""));
  }

  private static void deleteProjectRow(Connection conn, String projectId) 
      throws DBException, SQLException {
      // The caller's connection is used and nothing is committed here, so the row deletion joins
      // the caller's transaction; the statement is closed even when execution fails.
      SQLProc sqlProc = SQLFileParser.make(decode3(""));
      sqlProc.setString(1, projectId);
      String sql = sqlProc.getSqlString();
      Statement stmt = conn.createStatement();
      try {
          stmt.executeUpdate(sql);
          Log.debug(sql);
      } finally {
          close(stmt);
      }
  }

  /**
   * Truncates the encoded form of a string to fit within the
   * column size limit imposed on Desc.
   * @param orig Original value of string.
   * @return String truncated string if over limit, or original.
   */
  private static String truncateToColumnLimit(String orig) {
    // Null passes through unchanged, so save can write and compare a null description.
    if (orig == null) {
      return null;
    }
    try {
      /*
       *  Truncate the encoded representation of string; a character
       *  split by the cut is dropped.
       */
      byte[] encodedBytes = orig.getBytes(decode3(""));
      if (encodedBytes.length > descColumnLimit) {
        // The decoder ignores malformed input so that a multi-byte sequence cut at the boundary
        // cannot raise an error.
        orig = Charset.forName(decode3("")).newDecoder().onMalformedInput(CodingErrorAction.IGNORE)
            .decode(ByteBuffer.wrap(encodedBytes, 0, descColumnLimit)).toString();
      }
    } catch (UnsupportedEncodingException uee) {
    } catch (CharacterCodingException cce) {
    }
    return orig;
  }
  
   // XORs every character with a five-entry key.
   private static String decode3(String xstr) {
     // Each character is XORed with one of five values picked by its index modulo 5; applying the
     // same XOR twice restores the input, and the output always has the input's length.
     char[] xcharArray = xstr.toCharArray();
     final int len = xcharArray.length;
     int i = 0;
     while (i < len) {
       xcharArray[i] = (char)(xcharArray[i] ^ (i%5==0?40:(i%5==1?95:(i%5==2?21:(i%5==3?87:63)))));
       i++;
     }
     return new String(xcharArray);
  }

}

/*
 * Loads the counts of a report by building one SQL query for each project, running it and storing
 * every usable row in the report. The public load methods pick the projects, either from the
 * report's project list or its own project, and call loadCounts once for each. loadCounts builds
 * the select columns from the report's x and y names, adds optional date bounds, and fills the
 * project id into the templates. It lets the report's filter add its from, where, constraint and
 * group parts, then runs the query and passes each row to setCount. Each call checks out its own
 * connection, and the finally block checks it back in whatever the outcome.
 */
package com.normenix.persistence;

import com.normenix.bean.Filter;
import com.normenix.bean.Project;
import com.normenix.bean.Report;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;

/**
 * ReportEntity loads the counts for reports from the database.
 */
public class ReportEntity extends DatabaseEntity {

   /**
    * Static fields are set in textual order, so this must stay above the templates that use it;
    * otherwise they would get the text "null" instead of a separator.
    */
   private static final String lineSeparator = System.getProperty(decodeString(""));

   private static final String fromTemplate =
              decodeString("") + lineSeparator;

   private static final String queryTemplate =
            decodeString("") + lineSeparator +
            decodeString("") + lineSeparator +
            decodeString("") + lineSeparator +
            decodeString("") + lineSeparator;

   /**
    * Used instead of queryTemplate when the pool's database name matches at the later check; both
    * get the date conditions and the project id put in.
    */
   private static final String altQueryTemplate =
         decodeString("") + lineSeparator +
         decodeString("") + lineSeparator +
         decodeString("") + lineSeparator +
         decodeString("") + lineSeparator;

   private static final String defaultPrefix = "";

   private static final String defaultSuffix = "";

   private static final String defaultInfix = "";

   /**
    * Loads the report counts without a date range.
    *
    * @param report the report to fill
    */
   public static void load(final Report report) throws DBException {
      // Null dates leave the date conditions empty, so no date limit is added.
      load(report, null, null);
   }

   /**
    * Loads the report counts for each project in the report's project list, or for the report's own
    * project when the list is empty. The dates, when given, limit the counted issues.
    *
    * @param report the report to fill
    * @param pDateFrom start date, may be null
    * @param pDateTo end date, may be null
    */
   public static void load(final Report report, final Date pDateFrom, final Date pDateTo) throws DBException {
      // A null or empty project list falls through to the report's own project.
      if (report.getProjectList() != null && !report.getProjectList().isEmpty()) {
         final String[] projects = report.getProjectList().getValue();
         for (int i = 0; i < projects.length; i++) {
            loadCounts(report, projects[i], pDateFrom, pDateTo);
         }
      } else {
         loadCounts(report, null, pDateFrom, pDateTo);
      }
   }

   /**
    * Load counts from database.
    */
   private static void loadCounts(final Report report, String projectId, final Date pDateFrom, final Date pDateTo) throws DBException {

      String xName = report.getXName();
      String yName = report.getYName();
      Project project = report.getProject();

      // without a project id the report's own project is used
      if (projectId == null) {
         projectId = project.getId();
      } else if (!projectId.equals(project.getId())) {
         // Another project is looked up so that isIssueField below checks that project's fields
         // and not the report's.
         project = Project.getInstance(projectId);
      }
      final boolean b2 = DatabaseEntity.getPool().getDatabaseName().equals(decodeString(""));

      // on this database, fields that are not issue fields get a prefix
      if (b2) {
         if (!project.isIssueField(xName)) {
            xName = decodeString("") + xName;
         }
         // A null y name means the report has only one dimension, so only the x column is selected
         // and counted.
         if (yName != null && !project.isIssueField(yName)) {
            yName = decodeString("") + yName;
         }
      }

      Connection connection = null;
      Statement statement = null;
      ResultSet results = null;
      String sql = null;

      try {
         connection = checkout();

         final StringBuffer query = new StringBuffer();

         query.append(decodeString(""));
         query.append(xName);

         if (yName != null) {
            query.append(',').append(yName);
         }
         query.append(decodeString(""));
         query.append(lineSeparator);

         // Holds zero, one or two date conditions, each ending in a line separator; it stays empty
         // when both dates are null.
         final StringBuffer sqlDateSort = new StringBuffer();
         if (pDateFrom != null) {
               final SQLProc proc = SQLStringParser.make(decodeString(""));
               // The date's milliseconds become a Timestamp bound to parameter 1, and the
               // resulting SQL text is appended.
               proc.setTimestamp(1, new Timestamp(pDateFrom.getTime()));
               sqlDateSort.append(proc.getSqlString());
               sqlDateSort.append(lineSeparator);
         }
         if (pDateTo != null){
            final SQLProc proc = SQLStringParser.make(decodeString(""));
            proc.setTimestamp(1, new Timestamp(pDateTo.getTime()));
            sqlDateSort.append(proc.getSqlString());
            sqlDateSort.append(lineSeparator);
         }

         final String s = fromTemplate;
         String from = com.normenix.util.StringUtil.replace(s, decodeString(""), projectId);

         String query2 = null;

         String newlist = sqlDateSort.toString();

         if( DatabaseEntity.getPool().getDatabaseName().equals(decodeString("")) ){
            query2 = com.normenix.util.StringUtil.replace(altQueryTemplate, decodeString(""), newlist);
         }else{
            query2 = com.normenix.util.StringUtil.replace(queryTemplate, decodeString(""), newlist);
         }
         query2 = com.normenix.util.StringUtil.replace(query2, decodeString(""), projectId);

         final Filter filter = report.getFilter();
         // The filter writes its from part into the query before the template body is appended, so
         // this call must come first.
         filter.addFnameFrom(query, from);

         query.append(query2);

         filter.addFnameWhere(query);
         final String[] constraint = filter.getConstraint();
         // Assumes the filter returns at least two constraint parts; both are appended in order.
         query.append(constraint[0]);
         query.append(constraint[1]);
         // The date conditions are appended a second time, with one substitution made in them.
         query.append(com.normenix.util.StringUtil.replace(newlist, decodeString(""), decodeString("")));
         filter.addGroupWhere(query, report.getPerson()
               .getGroupedUsers());

         query.append(decodeString(""));

         query.append(xName);

         if (yName != null) {
            query.append(',').append(yName);
         }

         sql = query.toString();

         statement = connection.createStatement();

         try {
            results = statement.executeQuery(sql);
         }
         catch (final SQLException e) {
            final DeadLock deadlock = new DeadLock(decodeString(""), e, statement);
            results = deadlock.retryQuery(sql);
         }

         Log.debug(sql);

         // Columns are read by position: first the x value, then the y value when present, and the
         // count last. For example, with a y name the count is read from column 3.
         while (results.next()) {
            final String val1 = results.getString(1);
            // Rows with a null key are skipped, and keys are trimmed before use.
            if (val1 != null) {
               if (yName == null) {
                  report.setCount(val1.trim(), results.getInt(2));
               }
               else {
                  final String val2 = results.getString(2);
                  if (val2 != null) {
                     report.setCount(val1.trim(), val2.trim(), results.getInt(3));
                  }
               }
            }
         }
         results.close();
         // Set to null so the finally block does not close it a second time.
         results = null;
         commitQuery(connection);
      }
      catch (final SQLException e) {
         // The connection is checked before the error is reported with the SQL that failed.
         checkDB(connection, e);
         error(e, sql,
               com.normenix.util.StringUtil.replace(MessageCode.get(decodeString("")), decodeString("")));
      }
      finally {
         close(results);
         close(statement);
         checkin(connection);
      }
   }

   // XORs each character with a key that repeats every five characters.
   private static String decodeString(String inputString)
   {
      // Each character is XORed with the key chosen by its index modulo 5; for example, index 7
      // gives 7 % 5 = 2 and key 67, and applying the same key again gives back the original
      // character.
      char[] stringBuff = inputString.toCharArray();
      int stringLen = stringBuff.length;
      int stringNum = 0;
      while (stringNum < stringLen) {
         int key;
         switch (stringNum % 5) {
            case 0:
               key = 41;
               break;
            case 1:
               key = 37;
               break;
            case 2:
               key = 67;
               break;
            case 3:
               key = 22;
               break;
            default:
               key = 32;
         }
         stringBuff[stringNum] = (char) (stringBuff[stringNum] ^ key);
         stringNum++;
      }
      return new String(stringBuff);
   }
}

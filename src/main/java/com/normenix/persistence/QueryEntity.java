/*
 * Builds, runs and stores issue queries over JDBC, assembling SQL from static fragments, SQLProc
 * templates and Filter constraints. Each public entry point checks out a pooled connection, runs
 * its statements, copies result columns into Issue and Trail beans, and releases the connection in
 * a finally block. For the main issue search, doQuery(Query) calls queryIssues once per project.
 * queryIssues first narrows the filter with applyCrosslinkFilter, then runs one select, then adds
 * long text, linked-object values and state timestamps through loaders that share its connection.
 * Stored queries are written by saveStoredQuery in one transaction and read back by loadFilter.
 * Static flags, set once at class load, choose among alternate SQL shapes.
 */
package com.normenix.persistence;

import com.normenix.bean.Access;
import com.normenix.bean.Crosslink;
import com.normenix.bean.FieldID;
import com.normenix.bean.Filter;
import com.normenix.bean.Holiday;
import com.normenix.bean.Issue;
import com.normenix.bean.Person;
import com.normenix.bean.Project;
import com.normenix.bean.Query;
import com.normenix.bean.QueryUtil;
import com.normenix.bean.Reminder;
import com.normenix.bean.Schema;
import com.normenix.bean.Trail;
import com.normenix.util.BooleanUtil;
import com.normenix.util.DateParser;
import com.normenix.util.Field;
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
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * STATE, SEVERITY, PRIORITY and TRAIL_FIELDS are used without qualification, so they reach this
 * class through its supertypes.
 */
public class QueryEntity extends DatabaseEntity implements Schema {

    /**
     * Set once at class initialization from the pool's database name. When true, queryIssues adds
     * sqlSelectExtra and later closes one extra parenthesis.
     */
    private static final boolean isDefaultDatabase =
            getPool().getDatabaseName().equals(decode(""));
    /**
     * Also fixed at class load from the pool's database name. It selects the alternate select
     * head, the alternate FROM fragments and the two-step path in removeStoredQuery.
     */
    private static final boolean useAltSql =
            getPool().getDatabaseName().equals(decode(""));
    /**
     * Used only together with useAltSql: the subquery-free join handling applies only when
     * useAltSql is true and this is false.
     */
    private static final boolean subQueryEnabled =
            DatabaseMap.getMap().isSubQueryEnabled();
    /**
     * Zero leaves the driver's fetch size untouched; any other value is set on the statement
     * before the large selects.
     */
    private static final int fetchSize = DatabaseMap.getMap().fetchSize();
    private static final String blankText = "";
    /**
     * Limit applied by truncateText; longer texts are cut to this many characters and given a
     * suffix.
     */
    private static final int maxFieldTextLength = 1024;
    private static final int maxFilterLength = 4000;
    /**
     * Read from a system property once and appended after every SQL fragment below.
     */
    private static final String lineSeparator =
            System.getProperty(decode(""));
    /**
     * Placed right after the select head in queryIssues, before the per-project issue column list.
     */
    private static String sqlSelectCustom =
            decode("") + lineSeparator +
            decode("") + lineSeparator +
            decode("") + lineSeparator +
            decode("") + lineSeparator;
    /**
     * Placed between the issue column list and the custom column list in queryIssues.
     */
    private static String sqlSelectCustomTail =
            decode("") + lineSeparator +
            decode("") + lineSeparator +
            decode("") + lineSeparator +
            decode("") + lineSeparator +
            decode("") + lineSeparator +
            decode("") + lineSeparator +
            decode("") + lineSeparator;
    /**
     * Appended only when one of the shown columns sets isCategory in queryIssues.
     */
    private static final String sqlGroupByAppend =
            decode("") + decode("") + lineSeparator;
    /**
     * Default select head. The alternate head below replaces it in queryIssues,
     * getIssueFirstFiveFields and queryEntryIds whenever useAltSql is true.
     */
    private static final String sqlSelectHead =
            decode("") + lineSeparator;
    private static final String sqlSelectHeadAlt =
            decode("") + lineSeparator;
    /**
     * Carries a project placeholder that is replaced before use. It is added only on the
     * non-alternate path when isDefaultDatabase is set, and is matched by a closing parenthesis
     * after the group restriction.
     */
    private static final String sqlSelectExtra =
            decode("") + lineSeparator +
            decode("") + lineSeparator +
            decode("") + lineSeparator;
    /**
     * FROM clause template whose project placeholder is replaced with the project id before it is
     * added to a statement.
     */
    private static final String sqlFromWhere =
            decode("") + lineSeparator +
            decode("") + lineSeparator +
            decode("") + lineSeparator +
            decode("") + lineSeparator +
            decode("") + lineSeparator;
    private static final String emptyLiteral = "";
    /**
     * Shared tail of both sqlFromSimple and sqlFromWithWhere, so the two alternate heads differ
     * only in their first fragment.
     */
    private static final String sqlJoinBase =
            decode("") + lineSeparator +
            decode("") + lineSeparator +
            decode("") + lineSeparator;
    private static final String sqlFromSimple =
            decode("") + lineSeparator +
            sqlJoinBase;
    private static final String sqlFromWithWhere =
            decode("") + lineSeparator +
            sqlJoinBase;
    /**
     * Prefixed to the join constraint on the non-alternate path, after the project id has been put
     * into its placeholder.
     */
    private static final String sqlFromTemplate =
            decode("") + lineSeparator +
            decode("") + decode("") + lineSeparator +
            decode("");
    /**
     * Prefixed to the join constraint on the subquery-free alternate path; the parenthesis it
     * opens is closed by sqlClosingParen near the end of the statement.
     */
    private static final String sqlWhereCond =
            decode("") + lineSeparator +
            decode("");
    private static final String sqlClosingParen = decode("") + lineSeparator;
    /**
     * Loaded lazily by saveStoredQuery the first time a new filter id is needed, then reused.
     */
    static Class sequenceClass;

    /**
     * Sets filter name.
     */
    public static void loadFilter(Query query) throws DBException {
        Person person = query.getPerson();
        String projectToExpand = person.getProjectId();
        int filterId = query.getId();
        String filterName = null;
        String[] columns = null;
        int showInPage = 0;
        String sortColumnLeft = null;
        String sortColumnRight = null;
        String sortOrderLeft = null;
        String sortOrderRight = null;
        int isDefault = 0;
        String queryType = null;
        String includeFullTextSearch = null;
        String timeStateOne = null;
        String[] showProjects = null;
        String isPublic = null;
        Filter filter = query.getFilter();
        // Cleared before anything is read, so field values from an earlier load do not survive
        // when the stored filter has no rows.
        filter.clear();
        Connection connection = null;
        Statement statement = null;
        ResultSet rs = null;
        SQLProc sqlProc = null;
        String sql = null;
        try {
            connection = checkout();
            statement = connection.createStatement();
            if (filterId == 0) {
                sqlProc = SQLFileParser.make(decode(""));
                sqlProc.setInt(1, person.getId());
            } else {
                sqlProc = SQLFileParser.make(decode(""));
                sqlProc.setInt(1, filterId);
                sqlProc.setInt(2, person.getId());
            }
            sql = sqlProc.getSqlString(decode(""), projectToExpand);
            rs = statement.executeQuery(sql);
            Log.debug(sql);
            int dbFilterId = 0;
            // If several header rows come back, the last one wins; dbFilterId stays 0 when there
            // are none.
            while (rs.next()) {
                int i = 1;
                dbFilterId = rs.getInt(i++);
                filterName = rs.getString(i++);
                String text = rs.getString(i++).trim();
                // Columns are stored as field ids and turned back into names here; saveStoredQuery
                // writes them with FieldID.convertName2Id.
                columns = StringUtil.makeArray(text);
                columns = FieldID.convertId2Name(columns);
                showInPage = rs.getInt(i++);
                includeFullTextSearch = rs.getString(i++);
                sortColumnLeft = rs.getString(i++);
                sortColumnRight = rs.getString(i++);
                sortOrderLeft = rs.getString(i++);
                sortOrderRight = rs.getString(i++);
                if (sortOrderLeft != null) {
                    sortOrderLeft = sortOrderLeft.trim(); // database padding
                }
                if (sortOrderRight != null) {
                    sortOrderRight = sortOrderRight.trim(); // database padding
                }
                isDefault = rs.getInt(i++);
                queryType = rs.getString(i++);
                timeStateOne = rs.getString(i++);
                // The project list is split on a decoded separator; it is null when the column is
                // null only if makeArray returns null for it.
                showProjects = StringUtil.makeArray(rs.getString(i++), decode(""));
                isPublic = rs.getString(i++);
            }
            // A header row was found, so its id is kept and the per-field rows for that id are
            // read on the same statement.
            if (dbFilterId != 0) {
                query.setId(dbFilterId);
                query.setQueryName(filterName);
                sqlProc = SQLFileParser.make(decode(""));
                sqlProc.setInt(1, dbFilterId);
                sql = sqlProc.getSqlString(decode(""), projectToExpand);
                rs.close();
                rs = statement.executeQuery(sql);
                Log.debug(sql);
                while (rs.next()) {
                    String fieldName = rs.getString(1);
                    String select = rs.getString(2);
                    String[] values = null;
                    // A stored value of exactly two double-quote characters becomes a one-element
                    // array holding null, as opposed to an array parsed from the text.
                    if (select != null && select.length() == 2
                            && select.charAt(0) == '"' && select.charAt(1) == '"') {
                        values = new String[] {null};
                    } else {
                        values = StringUtil.makeArray(select);
                    }
                    // The third column is the raw text of the field, kept alongside the parsed
                    // values.
                    filter.put(fieldName, values, rs.getString(3));
                }
            } else {
                filter.put(decode(""), new String[] {person.getUsername()});
                filter.put(decode(""), new String[] {person.getUsername()});
                query.setIgnoreClosed();
                query.setId(0);
            }
            // The result set is closed before commitQuery, and nulled so the finally block does
            // not close it again.
            rs.close();
            rs = null;
            commitQuery(connection);
            query.setShowColumns(columns);
            query.setSortColumn(sortColumnLeft);
            query.setSortColumn2(sortColumnRight);
            query.setSortOrder(sortOrderLeft);
            query.setSortOrder2(sortOrderRight);
            query.setShowNumbers(showInPage);
            query.setDefault(isDefault > 0);
            query.setPublic(BooleanUtil.getFlagAsBoolean(isPublic, false));
            query.setQueryType(queryType);
            query.setShowFullText(includeFullTextSearch);
            query.setShowProjects(showProjects);
            // A stored value such as "3;7" yields state one "3" and state two "7". ";7" and "3;"
            // are ignored because the separator must be neither the first nor the last character.
            if (timeStateOne != null) {
                int pos = timeStateOne.indexOf(';');
                if (pos > 0 && pos < timeStateOne.length() - 1) {
                    query.setShowTimeStateOne(timeStateOne.substring(0, pos));
                    query.setShowTimeStateTwo(timeStateOne.substring(pos + 1));
                }
            }
        } catch (SQLException e) {
            checkDB(connection, e);
            error(e, sql, StringUtil.replace(MessageCode.get(
                    decode("")), filterName));
        } finally {
            close(rs);
            close(statement);
            checkin(connection);
        }
    }

    /**
     * Builds a map from SQL condition templates to bound values out of the reminder's settings.
     * Each template is expanded by SQLStringParser and appended line by line after a fixed head.
     * The statement returns the record id, four fixed columns and up to two escalation or
     * assignment fields; each id is kept once, and the result is an empty array when nothing
     * matches.
     */
    public static Issue[] doQuery(Reminder reminder) throws DBException {
        String project = reminder.getProject();
        Project projectLogic = Project.getInstance(project);
        ArrayList entrys = new ArrayList();
        Map filters = new HashMap();
        // Each doFilter call adds a condition template and its values to filters for one reminder
        // attribute.
        QueryUtil.doFilter(decode(""), decode(""), filters, reminder.getAuthor());
        QueryUtil.doFilter(decode(""), decode(""), filters, reminder.getResponsible());
        QueryUtil.doFilter(decode(""), STATE, filters, reminder.getState());
        QueryUtil.doFilter(decode(""), TRAIL_FIELDS[0], filters, reminder.getCategory());
        QueryUtil.doFilter(decode(""), SEVERITY, filters, reminder.getSeverity());
        QueryUtil.doFilter(decode(""), PRIORITY, filters, reminder.getPriority());
        String repeatCondition = null;
        long repeatMillis = reminder.getRepeatIntervalMillis();
        // A positive repeat interval adds a condition bound to a business date that many
        // milliseconds back and to the reminder name. It is appended after every other condition.
        if (repeatMillis > 0) {
            Date repeatDate = Holiday.getInstance().getBizDate(
                    -repeatMillis, reminder.getRepeatHolidayFlag());
            SQLProc proc = SQLStringParser.make(decode(""));
            proc.setTimestamp(1, new Timestamp(repeatDate.getTime()));
            proc.setString(2, reminder.getName());
            repeatCondition = proc.getSqlString(
                    decode(""), project);
        }
        // A failure while building the start-date condition is logged and the query runs without
        // that condition.
        try {
            Date bizDate = Holiday.getInstance().getBizDate(
                    -reminder.getSdtMillis(), reminder.getSdtHolidayFlag());
            String fieldName = reminder.getSdtName();
            // Chooses one of two condition templates, depending on whether the start-date field
            // name equals a decoded constant.
            if (decode("").equals(fieldName)) {
                filters.put(decode(""),
                        new String[] { DateParser.toSqlDate(bizDate) });
            } else {
                filters.put(decode(""),
                        new String[] { DateParser.toSqlDate(bizDate) });
            }
        } catch (Exception e) {
            Log.error(decode("") + reminder.getSdtName(), e);
        }
        // Runs only when a name and a nonzero value are set. The key ends with "<?", so the bound
        // business date becomes the upper bound for the named field. The prefix in the middle
        // depends on whether the field is an issue field.
        if (reminder.getCdtName() != null && reminder.getCdtValue() != 0) {
            try {
                Date bizDate = Holiday.getInstance().getBizDate(
                        reminder.getCdtMillis(), reminder.getCdtHolidayFlag());
                String fieldName = reminder.getCdtName();
                filters.put(decode("") + (projectLogic.isIssueField(fieldName)
                        ? decode("") : decode("")) + fieldName + '<' + '?',
                        new String[] { DateParser.toSqlDate(bizDate) });
            } catch (Exception e) {
                Log.error(decode("") + reminder.getCdtName(), e);
            }
        }
        // The value condition uses a prefix that depends on whether the field is an issue field.
        if (reminder.getCdmName() != null && reminder.getCdmValue() != null) {
            String fieldName = reminder.getCdmName();
            QueryUtil.doFilter((projectLogic.isIssueField(fieldName)
                    ? decode("") : decode("")), fieldName, filters, reminder.getCdmValue());
        }
        Connection connection = null;
        Statement statement = null;
        ResultSet rs = null;
        SQLProc sqlProc = null;
        String sql = null;
        try {
            connection = checkout();
            statement = connection.createStatement();
            StringBuffer sbSQL = new StringBuffer();
            Set keys = filters.keySet();
            for (Iterator iter = keys.iterator(); iter.hasNext();) {
                String name = (String) iter.next();
                // The map key is itself the template, and its values are bound to placeholders 1,
                // 2 and so on in array order.
                sqlProc = SQLStringParser.make(name);
                String[] values = (String[]) filters.get(name);
                for (int i = 0; i < values.length; i++) {
                    sqlProc.setString(i + 1, values[i]);
                }
                sbSQL.append(sqlProc.getSqlString());
                sbSQL.append(lineSeparator);
            }
            String filter = sbSQL.toString();
            // Field names come from the escalation first and fall back to the assignment. Example:
            // no escalation and assignment fields "x" and "x" gives fieldName "x" and field2Name
            // null after the duplicate check.
            String fieldName = projectLogic.getEscalation().getFieldName();
            String field2Name = projectLogic.getEscalation().getField2Name();
            if (fieldName == null && field2Name == null) {
                fieldName = projectLogic.getAssignment().getFieldName();
                field2Name = projectLogic.getAssignment().getField2Name();
            } else if (field2Name == null) {
                field2Name = projectLogic.getAssignment().getFieldName();
            }
            if (fieldName != null && field2Name != null && fieldName.equals(field2Name)) {
                field2Name = null;
            }
            if (fieldName != null && !projectLogic.isValidField(fieldName)) {
                fieldName = null;
            }
            if (field2Name != null && !projectLogic.isValidField(field2Name)) {
                field2Name = null;
            }
            // STATE is already read at the fourth fixed column below, so selecting it again as an
            // extra field is prevented.
            if (fieldName != null && fieldName.equals(STATE)) {
                fieldName = null;
            }
            if (field2Name != null && field2Name.equals(STATE)) {
                field2Name = null;
            }
            // Column order here must match the read order below: record id, three fixed strings
            // plus STATE, then fieldName, then field2Name, each only when non-null.
            StringBuffer sb = new StringBuffer();
            sb.append(sqlSelectHead);
            sb.append(decode(""));
            if (fieldName != null) {
                sb.append(',').append(
                        projectLogic.isIssueField(fieldName) ? decode("") : decode("")).append(fieldName);
            }
            if (field2Name != null) {
                sb.append(',').append(
                        projectLogic.isIssueField(field2Name) ? decode("") : decode("")).append(field2Name);
            }
            sb.append(lineSeparator);
            String head = null;
            // The alternate FROM head and the standard one both get the project id in place of
            // their placeholder.
            if (useAltSql) {
                head = StringUtil.replace(sqlFromSimple, decode(""), project);
            } else {
                head = StringUtil.replace(sqlFromWhere, decode(""), project);
            }
            sb.append(head);
            sb.append(filter);
            if (repeatCondition != null) {
                sb.append(repeatCondition);
            }
            sql = sb.toString();
            rs = statement.executeQuery(sql);
            Log.debug(sql);
            // A record id seen again is skipped, so the first row read for each issue is the one
            // kept.
            Set set = new HashSet();
            while (rs.next()) {
                int i = 1;
                int record = rs.getInt(i++);
                Integer key = new Integer(record);
                if (set.contains(key)) {
                    continue;
                }
                set.add(key);
                Issue entry = new Issue(project);
                entry.setId(record);
                entry.set(decode(""), rs.getString(i++));
                entry.set(decode(""), rs.getString(i++));
                entry.set(STATE, rs.getString(i++));
                entry.set(decode(""), rs.getString(i++));
                if (fieldName != null) {
                    entry.set(fieldName, rs.getString(i++));
                }
                if (field2Name != null) {
                    entry.set(field2Name, rs.getString(i++));
                }
                entrys.add(entry);
            }
            rs.close();
            rs = null;
            commitQuery(connection);
        } catch (SQLException e) {
            checkDB(connection, e);
            error(e, sql,
                    StringUtil.replace(MessageCode.get(decode("")),
                    decode("")));
        } finally {
            close(rs);
            close(statement);
            checkin(connection);
        }
        // Returns an empty array, not null, when no row matched.
        return (Issue[]) entrys.toArray(new Issue[0]);
    }

    /**
     * Returns one issue array per project. Without a project list there is a single array for the
     * person's project. With projects {"A","B"}, result[0] holds A's issues and result[1] B's, in
     * list order.
     */
    public static Issue[][] doQuery(Query query) throws DBException {
        Issue[][] result = null;
        if (query.getShowProjects() == null) {
            result = new Issue[1][];
            result[0] = queryIssues(query, null);
        } else {
            String[] projects = query.getShowProjects().getValue();
            result = new Issue[projects.length][];
            for (int i = 0; i < projects.length; i++) {
                result[i] = queryIssues(query, projects[i]);
            }
        }
        return result;
    }

    /**
     * Runs one file-based statement bound to the project id and the days text. Each row becomes an
     * issue with one trail. Returns null rather than an empty array when no row matched. An
     * SQLException is only logged, so a failing statement yields null or the issues read before
     * the failure.
     */
    public static Issue[] doQuery(Project project, String projectId, String days) throws DBException {
        ArrayList entries = null;
        String sql = null;
        SQLProc sqlProc = null;
        Connection connection = null;
        Statement statement = null;
        ResultSet rs = null;
        try {
            connection = checkout();
            statement = connection.createStatement();
            sqlProc = SQLFileParser.make(decode(""));
            sqlProc.setString(1, projectId);
            sqlProc.setString(2, days);
            sql = sqlProc.getSqlString(decode(""), project.getId());
            rs = statement.executeQuery(sql);
            while(rs.next()) {
                Issue e = new Issue(project);
                Trail history = new Trail(e);
                e.addTrail(history);
                // The list is created only on the first row, which is why no rows means a null
                // result.
                if (entries == null) {
                    entries = new ArrayList();
                }
                entries.add(e);
                int i = 1;
                e.setId(rs.getInt(i++));
                e.set(decode(""), rs.getString(i++));
                history.setId(rs.getInt(i++));
                history.set(decode(""), rs.getString(i++));
                history.set(STATE, rs.getString(i++));
                history.set(decode(""), rs.getString(i++));
                history.setDate(rs.getTimestamp(i++).getTime());
            }
            rs.close();
            rs = null;
            commitQuery(connection);
            Log.debug(sql);
        } catch (SQLException e) {
            Log.error(sql, e);
        } finally {
            close(rs);
            close(statement);
            checkin(connection);
        }
        return entries == null ? null : (Issue[]) entries.toArray(new Issue[0]);
    }

    private static Issue[] queryIssues(Query query, String projectId) throws DBException {
        Person person = query.getPerson();
        Project project = person.getProject();
        // A null project id means the person's own project. A different id loads that project's
        // instance; an equal id keeps the person's project object.
        if (projectId == null) {
            projectId = project.getId();
        } else if (!projectId.equals(project.getId())) {
            project = Project.getInstance(projectId);
        }
        Issue[] entries = null;
        Connection connection = null;
        Statement statement = null;
        ResultSet rs = null;
        String sql = null;
        try {
            connection = checkout();
            // applyCrosslinkFilter may put entry ids on the filter or prove that nothing can
            // match. The early return still passes through finally, so the connection is checked
            // in.
            boolean hasMatch = applyCrosslinkFilter(connection, query, project);
            if (!hasMatch) {
                return new Issue[0]; // empty entries
            }
            boolean isClosedState = false;
            boolean isCategory = false;
            boolean isText = false;
            Set wikiSet = null;
            Map objectMap = null;
            String[] columns = query.getShowColumns();
            // Scans the shown columns once. Two decoded names set flags for later loaders,
            // text-area fields collect in wikiSet because only those get text values, and object
            // fields map to their object project for loadCrosslinkFields. The branches are tried
            // in order, so a column matches at most one of them.
            for (int i = 0; i < columns.length; i++) {
                String column = columns[i];
                Field field = project.getField(column);
                if (!isClosedState && decode("").equalsIgnoreCase(column)) {
                    isClosedState = true;
                } else if (!isCategory && decode("").equalsIgnoreCase(column)) {
                    isCategory = true;
                } else if (field.isTextAreaField()) {
                    if (wikiSet == null) {
                        wikiSet = new HashSet(3);
                    }
                    wikiSet.add(column);
                } else if (!isText && decode("").equalsIgnoreCase(column)) {
                    isText = true;
                } else if (field.isObjectField()) {
                    if (objectMap == null) {
                        objectMap = new HashMap();
                    }
                    objectMap.put(column, field.getObjectId());
                }
            }
            // The generic ignore-closed setting is turned into the project-specific one before the
            // filter builds its constraint.
            if (query.ignoreClosed()) {
                query.setIgnoreClosed(project);
            }
            statement = connection.createStatement();
            Filter filter = query.getFilter();
            Set entryIds = filter.getEntryIds();
            // With more than 3000 ids, the set is taken off the filter before getConstraint and
            // tested against each row in Java instead; 3000 or fewer stay on the filter.
            boolean useEntryIds = ((entryIds == null) ? false : (entryIds.size() > 3000));
            if (useEntryIds) {
                filter.setEntryIds(null);
            }
            // The constraint array holds the where text at index 0, the group text at 1 and the
            // join text at 2, which may be null.
            String[] constraint = filter.getConstraint();
            String where = constraint[0]; // constraint
            String group = constraint[1]; // constraint
            StringBuffer join = constraint[2] == null ? null : new StringBuffer(constraint[2]); // join columns
            StringBuffer sb = new StringBuffer();
            if (useAltSql) {
                sb.append(sqlSelectHeadAlt);
            } else {
                sb.append(sqlSelectHead);
            }
            // The column lists are built with the same isFieldEnabled checks as the read loops
            // below, so every field that is read has a selected column.
            sb.append(sqlSelectCustom);
            sb.append(buildIssueFieldList(project));
            sb.append(sqlSelectCustomTail);
            sb.append(buildCustomFieldList(project));
            sb.append(decode("")).append(lineSeparator);
            if (isCategory) {
                sb.append(sqlGroupByAppend);
            }
            boolean isGroupBy = false;
            boolean hasParen = false;
            // With a subquery prefix, the first three characters of the where text are replaced by
            // a decoded fragment, and the statement gains a parenthesis that is closed after the
            // join text.
            boolean hasText = hasSubqueryPrefix(where);
            String head = null;
            // On the subquery-free alternate path, the join is wrapped in sqlWhereCond only when
            // there is no subquery prefix, and hasParen records the parenthesis that needs
            // closing. With a prefix on this path, the join text is left out of the statement.
            if (useAltSql && !subQueryEnabled) {
                if (join != null && !hasText) {
                    hasParen = true;
                    join.insert(0, sqlWhereCond).append(' ').append(' ').append(' ').append(' ').append(')').append(lineSeparator);
                    head = StringUtil.replace(sqlFromWithWhere, decode(""), projectId);
                } else {
                    head = StringUtil.replace(sqlFromSimple, decode(""), projectId);
                }
            } else {
                // On every other path the join text is prefixed with sqlFromTemplate, padded with
                // four spaces and closed with a parenthesis.
                if (join != null) {
                    join.insert(0, StringUtil.replace(sqlFromTemplate, decode(""), projectId)).append(' ').append(' ').append(' ').append(' ').append(')').append(lineSeparator);
                }
                if (isDefaultDatabase) {
                    sb.append(StringUtil.replace(sqlSelectExtra, decode(""), projectId));
                    isGroupBy = true;
                }
                head = StringUtil.replace(sqlFromWhere, decode(""), projectId);
            }
            // The filter adds its own FROM head and WHERE text before the where and group
            // constraints are appended.
            filter.addFnameFrom(sb, head);
            filter.addFnameWhere(sb);
            if (hasText) {
                // The group text goes before or after the rewritten where text, depending on which
                // of two decoded prefixes it starts with.
                if (group.startsWith(decode(""))) {
                    sb.append(group);
                }
                sb.append(decode("")).append(where.substring(3));
                if (group.startsWith(decode(""))) {
                    sb.append(group);
                }
            } else {
                sb.append(where);
                sb.append(group);
            }
            if (join != null) {
                if (hasText) {
                    if (!useAltSql || subQueryEnabled) {
                        // The first four characters of the prepared join are removed before it is
                        // wrapped in a decoded fragment and a closing parenthesis.
                        sb.append(decode("")).append(join.delete(0, 4)).append(')');
                    }
                } else {
                    sb.append(join);
                }
            }
            if (hasText) {
                sb.append(')').append(lineSeparator);
            }
            // The grouped-user restriction comes after the main conditions, and only the
            // parentheses opened earlier follow it.
            filter.addGroupWhere(sb, person.getGroupedUsers());
            if (hasParen) {
                sb.append(sqlClosingParen);
            }
            if (isGroupBy) {
                sb.append(')').append(lineSeparator);
            }
            sb.append(decode(""));
            sql = sb.toString();
            // A placeholder in the finished statement is replaced by the person's username.
            sql = StringUtil.replace(sql, decode(""), person.getUsername());
            if (fetchSize != 0) {
                statement.setFetchSize(fetchSize);
            }
            // If the first execution fails, DeadLock retries the same SQL on the same statement.
            try {
                rs = statement.executeQuery(sql);
            } catch (SQLException e) {
                rs = new DeadLock(decode(""), e, statement).retryQuery(sql);
            }
            Log.debug(sql);
            Access access = project.getAccess();
            ArrayList entries2 = new ArrayList();
            Set idSet = new HashSet();
            while (rs.next()) {
                Integer key = null;
                int record = rs.getInt(decode(""));
                key = new Integer(record);
                // Parsed as (useEntryIds && id not in entryIds) || id already seen. Example: with
                // a large id set {5} and rows 5, 7, 5, only the first row 5 is kept.
                if (useEntryIds && !entryIds.contains(key) || idSet.contains(key)) {
                    continue; // already in
                }
                idSet.add(key);

                Issue issue = new Issue(projectId);
                issue.setId(record);

                String user = rs.getString(decode(""));
                // The isText flag is passed as checkAccessRole's projectClosed argument, and the
                // filter's values for a decoded field name are passed as the roles.
                if (!checkAccessRole(issue, user, isText, access, filter.getField(decode("")))) {
                    continue;
                }
                issue.set(decode(""), user);
                issue.set(decode(""), access.getFullname(user));
                Timestamp createDate = rs.getTimestamp(decode(""));
                if (createDate != null) {
                    issue.setArrivedDate(createDate.getTime());
                } else {
                    // The project id is inserted at character offset 28 of the decoded message,
                    // and the issue id is appended at the end.
                    Log.warn(new StringBuffer(decode("")).insert(28, projectId).append(issue.getId()).toString());
                }
                issue.set(decode(""), rs.getString(decode("")));

                // Covers field ids 0 to 60 through FieldID.getName and reads only enabled fields.
                // A failed getString is logged at debug level and leaves the value null. Text-area
                // custom fields are stored only when shown, and then truncated.
                for (int f = 0; f < 61; f++) {
                    String name = FieldID.getName(f);
                    if (project.isFieldEnabled(name)) {
                        String value = null;
                        try {
                            value = rs.getString(name);
                        } catch (SQLException e) {
                            if (Log.doDebug()) {
                                Log.debug(e.toString() + decode("") + name + decode(""));
                            }
                        }
                        if (FieldID.isTextAreaCustomField(f)) {
                            if (wikiSet != null && wikiSet.contains(name)) {
                                issue.set(name, truncateText(value));
                            }
                        } else {
                            issue.set(name, value);
                        }
                    }
                }
                // Each issue gets one Trail, filled from the same row as the issue.
                Trail trail = new Trail(issue);
                trail.setId(rs.getInt(decode("")));
                for (int j = 0; j < TRAIL_FIELDS.length; j++) {
                    trail.set(TRAIL_FIELDS[j], rs.getString(TRAIL_FIELDS[j]));
                }
                // Replace user names by full names
                trail.set(decode(""), access.getFullname(rs.getString(decode(""))));
                trail.set(decode(""), access.getFullname(rs.getString(decode(""))));

                // Custom trail names run from 1 to 60 with a decoded prefix, the same names
                // buildCustomFieldList selects.
                for (int f = 1; f <= 60; f++) {
                    String name = new StringBuffer().append(decode("")).append(f).toString();
                    if (project.isFieldEnabled(name)) {
                        String value = null;
                        try {
                            value = rs.getString(name);
                        } catch (SQLException e) {
                            if (Log.doDebug()) {
                                Log.debug(e.toString() + decode("") + name + decode(""));
                            }
                        }
                        trail.set(name, value);
                    }
                }
                Timestamp modifiedTime = rs.getTimestamp(decode(""));
                // When the trail's state equals the project's closed state, ignoring case, the
                // modification time is also recorded as the closed date.
                if (modifiedTime != null) {
                    issue.setLastModified(modifiedTime.getTime());
                    if (trail.get(STATE).equalsIgnoreCase(project.getClosedState())) {
                        issue.setClosedDate(modifiedTime.getTime());
                    }
                } else {
                    Log.warn(new StringBuffer(decode("")).insert(28, projectId).append(trail.getId()).toString());
                }
                if (isCategory) {
                    String text = rs.getString(decode(""));
                    trail.set(decode(""), truncateText(text));
                }
                issue.addTrail(trail);
                entries2.add(issue);
            }
            rs.close();
            rs = null;
            commitQuery(connection);
            entries = (Issue[]) entries2.toArray(new Issue[0]);
            // Returning here skips the loaders below, which would otherwise build an IN list from
            // no ids.
            if (entries.length == 0) {
                return entries; // empty entries
            }
            // sql is cleared before each loader so the error report in the catch block does not
            // show the main select; the loaders log their own SQL.
            if (isClosedState) {
                sql = null;
                loadLongTextFields(connection, projectId, entries);
            }
            if (objectMap != null && !objectMap.isEmpty()) {
                sql = null;
                loadCrosslinkFields(connection, query.getPerson().getRoles(), projectId, objectMap, entries);
            }
            if (query.isShowTimesRequested()) {
                sql = null;
                loadTimestampFields(connection, query.getShowTimeStateOne(), query.getShowTimeStateTwo(), projectId, entries);
            }
        } catch (SQLException e) {
            checkDB(connection, e);
            error(e, sql, StringUtil.replace(MessageCode.get(decode("")), decode("")));
        } finally {
            close(rs);
            close(statement);
            checkin(connection);
        }
        return entries;
    }

    /**
     * Returns false only when roles is non-empty and none of its entries is among the user's base
     * roles. With roles null and projectClosed false, it returns true without looking up roles. An
     * empty roles array accepts any user. Example: roles {"a","b"} and base roles {"b"} gives
     * true.
     */
    private static boolean checkAccessRole(Issue issue, String user, boolean projectClosed, Access access, String[] roles) {
        if (roles != null || projectClosed) {
            Set set = access.getBaseRole(user);
            boolean ok = false;
            if (roles != null && roles.length > 0) {
                for (int j = 0; j < roles.length; j++) {
                    if (set.contains(roles[j])) {
                        ok = true; // role is in scope
                        break;
                    }
                }
            } else {
                ok = true; // allow any roles in scope
            }
            // When the user passes, the base roles are written into the issue as a comma-joined
            // string.
            if (ok && projectClosed) {
                issue.set(decode(""), StringUtil.makeString(set, ','));
            }
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    /**
     * For each filter entry on an object field, finds the matching issues in the object project
     * and maps them to linked ids in this project. The sets from all such fields are intersected.
     * Example: links {1,2,3} and {2,5} leave {2}. Returns false as soon as any stage is empty. If
     * an object filter's constraint has no subquery prefix, it returns true without setting any
     * entry ids, including those from earlier fields.
     */
    private static boolean applyCrosslinkFilter(Connection connection,
            Query query, Project project) throws DBException {
        Filter filter = query.getFilter();
        Set documetIds = null;
        Set fieldNames = filter.keySet();
        for (Iterator iter = fieldNames.iterator(); iter.hasNext();) {
            String filterField = (String) iter.next();
            String fieldName = filter.getFieldName(filterField);
            Field field = project.getField(fieldName);
            if (field.isObjectField()) {
                String searchText = filter.getFieldRaw(fieldName);
                String projectId = field.getObjectId();
                Project objProject = Project.getInstance(projectId);
                Query q = new Query(query.getPerson());
                Filter filter2 = q.getFilter();
                filter2.setProject(objProject);
                // A search text made of numbers is used directly as object ids; any other text
                // goes through the quick filter and queryEntryIds.
                Set set = QueryUtil.parseNumbers(searchText);
                if (set == null || set.isEmpty()) {
                    QueryUtil.doQuickFilter(objProject, query.getPerson().getRoles(), filter2, searchText);
                    String[] subquery = filter2.getConstraint();
                    String join = subquery[0];
                    boolean select = hasSubqueryPrefix(join);
                    if (!select) {
                        return true; // filter by link cannot be applied
                    }
                    set = queryEntryIds(connection, q, projectId);
                }
                if (set == null || set.isEmpty()) {
                    return false; // No entry
                }
                Set idSet = CrosslinkEntity.getLinks(connection,
                        project.getId(), projectId, set);
                if (idSet == null || idSet.isEmpty()) {
                    return false; // No entry
                }
                // The first set from CrosslinkEntity is kept as is, and retainAll then narrows
                // that same set in place.
                if (documetIds == null) {
                    documetIds = idSet;
                } else {
                    documetIds.retainAll(idSet);
                }
                if (documetIds == null || documetIds.isEmpty()) {
                    return false; // No entry
                }
            }
        }
        if (documetIds != null) {
            filter.setEntryIds(documetIds);
        }
        return true;
    }

    /**
     * Fetches one text column for all entries with a single statement built through SQLExpr over
     * their ids. The text is truncated and stored on each entry, or null when the entry had no
     * row. An SQLException is logged with its SQL and rethrown to queryIssues.
     */
    private static void loadLongTextFields(Connection connection,
            String projectId, Issue[] entries) throws SQLException, DBException {
        if (entries.length == 0) {
            return;
        }
        String sql = null;
        Statement statement = null;
        ResultSet rs = null;
        try {
            statement = connection.createStatement();
            SQLProc proc = SQLFileParser.make(decode(""));
            sql = proc.getSqlString(decode(""), projectId);
            int[] ids = new int[entries.length];
            for (int i = 0; i < ids.length; i++) {
                Issue e = entries[i];
                ids[i] = e.getId();
            }
            sql = new SQLExpr(decode("")).make(sql, decode(""), ids);
            rs = statement.executeQuery(sql);

            Map map = new HashMap(entries.length);
            while (rs.next()) {
                int i = 1;
                int record = rs.getInt(i++);
                String text = rs.getString(i++);
                map.put(new Integer(record), truncateText(text));
            }
            for (int i = 0; i < entries.length; i++) {
                Issue e = entries[i];
                String text = (String) map.get(new Integer(e.getId()));
                e.set(decode(""), text);
            }
            rs.close();
            rs = null;
            commitQuery(connection);
            Log.debug(sql);
        } catch (SQLException e) {
            Log.error(sql);
            throw e;
        } finally {
            close(rs);
            close(statement);
        }
    }

    /**
     * Binds the two state ids, runs one statement over all entry ids, and stores each row's
     * timestamp in milliseconds under a name made from a decoded prefix and the row's state id.
     * Rows for unknown ids or with a null timestamp are skipped. Only the first row per issue and
     * state is kept, so the statement's row order decides which timestamp wins.
     */
    private static void loadTimestampFields(Connection connection,
            String start, String end, String projectId,
            Issue[] entries) throws SQLException, DBException {
        if (entries.length == 0) {
            return;
        }
        String sql = null;
        Statement statement = null;
        ResultSet rs = null;
        try {
            statement = connection.createStatement();
            SQLProc proc = SQLFileParser.make(decode(""));
            proc.setString(1, start);
            proc.setString(2, end);
            sql = proc.getSqlString(decode(""), projectId);

            Map map = new HashMap(entries.length);
            for (int j = 0; j < entries.length; j++) {
                Issue e = entries[j];
                map.put(new Integer(e.getId()), e);
            }
            sql = new SQLExpr(decode("")).make(sql, decode(""), map.keySet());
            rs = statement.executeQuery(sql);
            while (rs.next()) {
                int i = 1;
                Integer key = new Integer(rs.getInt(i++)); // used as key in the map
                String stateId = rs.getString(i++);
                Timestamp timestamp = rs.getTimestamp(i++);

                Issue e = (Issue) map.get(key);
                if (e == null || timestamp == null) {
                    continue;
                }

                String name = decode("") + stateId;
                if (e.getBase(name) == null) {
                    e.set(name, Long.toString(timestamp.getTime())); // only first occurrence is counted
                }
            }
            rs.close();
            rs = null;
            commitQuery(connection);
            Log.debug(sql);
        } catch (SQLException e) {
            Log.error(sql);
            throw e;
        } finally {
            close(rs);
            close(statement);
        }
    }

    /**
     * linkMap goes from object project id to a map of record id to linked ids. Issues with exactly
     * one link get the display text of the linked issue, fetched in one batch per object project.
     * Issues with several links get a comma-separated link list. A single link whose linked issue
     * was not found leaves the field unchanged.
     */
    private static void loadCrosslinkFields(Connection connection,
            Set accessRoles, String projectId, Map objectMap,
            Issue[] entries) throws SQLException, DBException {
        Set recordIds = new HashSet(entries.length);
        for (int j = 0; j < entries.length; j++) {
            Issue e = entries[j];
            recordIds.add(new Integer(e.getId()));
        }
        Map linkMap = CrosslinkEntity.getLinks(connection,
                projectId, recordIds, objectMap.values());
        if (linkMap == null || linkMap.isEmpty()) {
            return;
        }
        Map objectIdMap = new HashMap();
        for (Iterator iter = linkMap.keySet().iterator(); iter.hasNext();) {
            String objectId = (String) iter.next();
            Map idMap = (Map) linkMap.get(objectId);
            for (Iterator iter2 = idMap.keySet().iterator(); iter2.hasNext();) {
                Integer key = (Integer) iter2.next();
                Set set = (Set) idMap.get(key);
                // Only single links are collected for fetching, since multiple links are shown as
                // plain link lists without loading the linked issues.
                if (set != null && set.size() == 1) {
                    Set set2 = (Set) objectIdMap.get(objectId);
                    if (set2 == null) {
                        set2 = new HashSet();
                        objectIdMap.put(objectId, set2);
                    }
                    set2.add(set.iterator().next());
                }
            }
        }
        Map objectTypeMap = null;
        for (Iterator iter = objectIdMap.keySet().iterator(); iter.hasNext();) {
            String objectId = (String) iter.next();
            Map issueMap = getIssueFirstFiveFields(connection,
                    objectId, (Set) objectIdMap.get(objectId));
            if (issueMap != null && !issueMap.isEmpty()) {
                if (objectTypeMap == null) {
                    objectTypeMap = new HashMap();
                }
                objectTypeMap.put(objectId, issueMap);
            }
        }
        for (int j = 0; j < entries.length; j++) {
            Issue e = entries[j];
            for (Iterator iter = objectMap.keySet().iterator(); iter.hasNext();) {
                String fieldName = (String) iter.next();
                String objectId = (String) objectMap.get(fieldName);
                Map idMap = (Map) linkMap.get(objectId);
                if (idMap == null || idMap.isEmpty()) {
                    continue;
                }
                Set set = (Set) idMap.get(new Integer(e.getId()));
                if (set == null || set.isEmpty()) {
                    continue;
                }
                if (set.size() == 1 && objectTypeMap != null) {
                    Map typeMap = (Map) objectTypeMap.get(objectId);
                    if (typeMap != null) {
                        Integer key = (Integer) set.iterator().next();
                        Issue object = (Issue) typeMap.get(key);
                        if (object != null) {
                            e.set(fieldName, object.getDisplay(
                                    accessRoles, Crosslink.COLS));
                        }
                    }
                } else {
                    e.set(fieldName, Issue.getCommaSeparatedLinks(set));
                }
            }
        }
    }

    /**
     * Returns null when the project is not persisted or no row matched; otherwise maps record id
     * to an Issue. It selects up to Crosslink.COLS fields in project order, skipping one decoded
     * name. Example: with COLS 5 and fields a to f after the skipped name, a to e are selected and
     * i ends at 5. Object fields among them are then replaced by comma-separated link lists.
     */
    protected static Map getIssueFirstFiveFields(Connection connection,
            String projectId, Set recordIds) throws SQLException, DBException {
        Project project = Project.getInstance(projectId);
        if (!project.isPersisted()) {
            return null;
        }
        String sql = null;
        Statement statement = null;
        ResultSet rs = null;
        Map issueMap = null;
        try {
            statement = connection.createStatement();
            StringBuffer sb = new StringBuffer();
            if (useAltSql) {
                sb.append(sqlSelectHeadAlt);
            } else {
                sb.append(sqlSelectHead);
            }
            sb.append(decode(""));
            // append the first fields of the project:
            String[] fields = project.getFields();
            String[] fieldNames = new String[Crosslink.COLS];
            int i = 0;
            boolean requireTrails = false;
            for (int j = 0; j < fields.length; j++) {
                String name = fields[j];
                if (name.equals(decode(""))) {
                    continue;
                }
                if (project.isIssueField(name)) {
                    sb.append(decode(""));
                } else {
                    // Any trail field makes the statement join the project's trail tables; the
                    // layout of that join differs with useAltSql.
                    requireTrails = true; // some of the fields are trail fields
                    sb.append(decode(""));
                }
                sb.append(name);
                fieldNames[i++] = name;
                if (i == fieldNames.length) {
                    break;
                }
            }
            if (requireTrails) {
                if (useAltSql) {
                    sb.append(lineSeparator).append(decode("")).append(projectId)
                            .append(decode("")).append(projectId)
                            .append(decode("")).append(lineSeparator)
                            .append(decode("")).append(projectId)
                            .append(decode(""))
                            .append(lineSeparator)
                            .append(decode(""));
                } else {
                    sb.append(lineSeparator).append(decode("")).append(projectId).append(decode(""))
                            .append(projectId).append(decode("")).append(lineSeparator)
                            .append(decode(""))
                            .append(decode(""))
                            .append(projectId)
                            .append(decode(""));
                }
            } else {
                sb.append(lineSeparator).append(decode("")).append(projectId).append(decode(""));
                sb.append(lineSeparator).append(decode(""));
            }
            sb.append(new SQLExpr(decode("")).IN(recordIds));
            sql = sb.toString();
            rs = statement.executeQuery(sql);
            while (rs.next()) {
                if (issueMap == null) {
                    issueMap = new HashMap(recordIds.size());
                }
                int record = rs.getInt(1);
                Issue entry = new Issue(projectId);
                entry.setId(record);
                // Column 1 is the record id, so selected field j is read from column j + 2.
                for (int j = 0; j < i; j++) {
                    entry.set(fieldNames[j], rs.getString(2 + j));
                }
                issueMap.put(new Integer(record), entry);
            }
            rs.close();
            rs = null;
            commitQuery(connection);
            Log.debug(sql);
            if (issueMap == null || issueMap.isEmpty()) {
                return issueMap;
            }
            Map fieldMap = null;
            for (int j = 0; j < fieldNames.length; j++) {
                String fieldName = fieldNames[j];
                Field field = project.getField(fieldName);
                if (field.isObjectField()) {
                    if (fieldMap == null) {
                        fieldMap = new HashMap(2);
                    }
                    fieldMap.put(fieldName, field.getObjectId());
                }
            }
            if (fieldMap != null) {
                Map linkMap = CrosslinkEntity.getLinks(connection,
                        projectId, issueMap.keySet(), fieldMap.values());
                if (linkMap == null || linkMap.isEmpty()) {
                    return issueMap;
                }
                for (Iterator iter = issueMap.keySet().iterator(); iter.hasNext();) {
                    Integer key = (Integer) iter.next();
                    for (Iterator iter2 = fieldMap.keySet().iterator(); iter2.hasNext();) {
                        String fieldName = (String) iter2.next();
                        Map idMap = (Map) linkMap.get((String) fieldMap.get(fieldName));
                        if (idMap == null) {
                            continue;
                        }
                        Set set = (Set) idMap.get(key);
                        if (set != null && !set.isEmpty()) {
                            Issue entry = (Issue) issueMap.get(key);
                            entry.set(fieldName, Issue.getCommaSeparatedLinks(set));
                        }
                    }
                }
            }
        } catch (SQLException e) {
            Log.error(sql);
            throw e;
        } finally {
            close(rs);
            close(statement);
        }
        return issueMap;
    }

    /**
     * Saves a stored query.
     */
    public static void saveStoredQuery(Query query) throws InfoException, DBException {
        Connection connection = null;
        Statement statement = null;
        Person person = query.getPerson();
        String projectId = person.getProjectId();
        int userId = person.getId();
        int isDefaultIntFlag = 0;
        String isPublicStrFlag = null;
        if (query.isDefault()) {
            isDefaultIntFlag = 1;
        }
        if (query.isPublic()) {
            isPublicStrFlag = BooleanUtil.getFlagAsString(true);
        }
        String queryType = query.getQueryType();
        String filterName = query.getQueryName();
        String columns = StringUtil.makeString(FieldID.convertName2Id(query.getShowColumns()));
        int showInPage = query.getShowNumbers();
        String sortColumnLeft = query.getSortColumn();
        String sortColumnRight = query.getSortColumn2();
        String sortOrderLeft = query.getSortOrder();
        String sortOrderRight = query.getSortOrder2();
        String includeFullTextSearch = query.showFullText() ? BooleanUtil.getFlagAsString(true) : null;
        String showProjects = null;
        if (query.getShowProjects() != null) {
            showProjects = StringUtil.makeString(query.getShowProjects().getValue());
        }
        String timeStateOne = null;
        if (query.isShowTimesRequested()) {
            // Written as "one;two", for example "3;7", which loadFilter splits back into the two
            // states.
            timeStateOne = new StringBuffer().append(query.getShowTimeStateOne())
                    .append(';').append(query.getShowTimeStateTwo()).toString();
        }
        Filter filter = query.getFilter();
        SQLProc sqlProc = null;
        String sql = null;
        try {
            connection = checkout();
            statement = connection.createStatement();
            if (isDefaultIntFlag == 1) {
                sqlProc = SQLFileParser.make(decode(""));
                sqlProc.setInt(1, userId);
                sql = sqlProc.getSqlString(decode(""), projectId);
                statement.executeUpdate(sql);
                Log.debug(sql);
            }
            int filterId = query.getId();
            if (filterId != 0) {
                // deleteQueryRecord throws InfoException when no record exists for this user and
                // id, which aborts the save before anything is written.
                deleteQueryRecord(projectId, userId, filterId, filterName, connection, true);
                sqlProc = SQLFileParser.make(decode(""));
            } else {
                // The sequence key is the project id followed by '_', and the sequence class is
                // loaded only on first use.
                filterId = Sequence.getLast(projectId + '_',
                        sequenceClass == null ? (sequenceClass =
                                loadClass(decode(""))) : sequenceClass);
                query.setId(filterId);
                sqlProc = SQLFileParser.make(decode(""));
            }
            // Binding order must match the template placeholders; the filter id and user id come
            // last.
            int i2 = 1;
            sqlProc.setString(i2++, filterName);
            sqlProc.setString(i2++, columns);
            sqlProc.setInt(i2++, showInPage);
            sqlProc.setString(i2++, includeFullTextSearch);
            sqlProc.setString(i2++, sortColumnLeft);
            sqlProc.setString(i2++, sortColumnRight);
            sqlProc.setString(i2++, sortOrderLeft);
            sqlProc.setString(i2++, sortOrderRight);
            sqlProc.setInt(i2++, isDefaultIntFlag);
            sqlProc.setString(i2++, queryType);
            sqlProc.setString(i2++, timeStateOne);
            sqlProc.setString(i2++, showProjects);
            sqlProc.setString(i2++, isPublicStrFlag);
            sqlProc.setInt(i2++, filterId);
            sqlProc.setInt(i2++, userId);
            sql = sqlProc.getSqlString(decode(""), projectId);
            statement.executeUpdate(sql);
            Log.debug(sql);
            if (filterId != 0) {
                sqlProc = SQLFileParser.make(decode(""));
                Set names = filter.keySet();
                for (Iterator iter = names.iterator(); iter.hasNext();) {
                    String fieldName = (String) iter.next();
                    // Field names or joined values longer than 4000 characters are logged and
                    // skipped; the other fields are still saved.
                    if (fieldName != null && fieldName.length() > 4000) {
                        Log.error(decode(""));
                        continue;
                    }
                    String value = StringUtil.makeString(filter.get(fieldName));
                    if (value != null && value.length() > 4000) {
                        Log.error(decode(""));
                        continue;
                    }
                    String text = filter.getRaw(fieldName);
                    // Null-looking values and raw texts are replaced by a decoded constant before
                    // binding.
                    if (SQLProcImpl.isNull(value)) {
                        value = decode("");
                    }
                    if (SQLProcImpl.isNull(text)) {
                        text = decode("");
                    }
                    sqlProc.setInt(1, filterId);
                    sqlProc.setString(2, fieldName);
                    sqlProc.setString(3, value);
                    sqlProc.setString(4, text);
                    sql = sqlProc.getSqlString(decode(""), projectId);
                    statement.executeUpdate(sql);
                    Log.debug(sql);
                }
            }
            commit(connection);
        } catch (SQLException e) {
            checkDB(connection, e);
            rollback(e, connection, sql, StringUtil.replace(MessageCode.get(decode("")), filterName));
        } finally {
            close(statement);
            // The connection is returned through push here, unlike the read paths, which use
            // checkin.
            push(connection);
        }
    }

    /**
     * Removes the record through deleteQueryRecord, which throws InfoException when the filter
     * does not belong to the user, then runs one more delete by filter id and commits both
     * together.
     */
    public static void removeStoredQuery(String projectId, int userId,
            int filterId, String filterName) throws InfoException, DBException {
        Connection connection = null;
        Statement statement = null;
        SQLProc sqlProc = null;
        String sql = null;
        try {
            connection = checkout();
            deleteQueryRecord(projectId, userId, filterId, filterName, connection, false);

            sqlProc = SQLFileParser.make(decode(""));
            sqlProc.setInt(1, filterId);
            sql = sqlProc.getSqlString(decode(""), projectId);
            statement = connection.createStatement();
            statement.executeUpdate(sql);
            commit(connection);
            Log.debug(sql);
        } catch (SQLException e) {
            checkDB(connection, e);
            rollback(e, connection, sql, StringUtil.replace(MessageCode.get(decode("")), filterName));
        } finally {
            close(statement);
            push(connection);
        }
    }

    /**
     * Returns record ID.
     */
    private static int deleteQueryRecord(String projectId, int userId,
            int filterId, String filterName, Connection connection,
            boolean isDefaultFilter) throws InfoException, DBException, SQLException {
        SQLProc sqlProc = SQLFileParser.make(decode(""));
        sqlProc.setInt(1, userId);
        sqlProc.setInt(2, filterId);
        String sql = sqlProc.getSqlString(decode(""), projectId);
        Statement statement = connection.createStatement();
        ResultSet rs = null;
        int filterSourceId = 0;
        try {
            rs = statement.executeQuery(sql);
            Log.debug(sql);
            if (rs.next()) {
                filterSourceId = rs.getInt(1);
            }
            rs.close();
            rs = null;
            if (filterSourceId == 0) {
                String text = null;
                if (isDefaultFilter) {
                    text = MessageCode.get(decode(""));
                } else {
                    text = MessageCode.get(decode(""));
                }
                text = StringUtil.replace(text, filterName);
                text = new StringBuffer(text).append(' ').append(MessageCode.get(decode(""))).toString();
                throw new InfoException(text);
            }
            sqlProc = SQLFileParser.make(decode(""));
            sqlProc.setInt(1, filterSourceId);
            sql = sqlProc.getSqlString(decode(""), projectId);
            statement.executeUpdate(sql);
            Log.debug(sql);
        } finally {
            close(rs);
            close(statement);
        }
        return filterSourceId;
    }

    /**
     * Deletes all of a user's stored filters in two statements, leaving the commit to the caller.
     * On the alternate path, the ids are read first and their comma list, for example "4,9", is
     * substituted into the delete. If there are no ids it returns early, and the second statement
     * is skipped too.
     */
    protected static void removeStoredQuery(Connection connection,
            String projectId, int userId) throws DBException, SQLException {
        Statement statement = connection.createStatement();
        ResultSet rs = null;
        try {
            SQLProc sqlProc = null;
            String sql = null;
            if (!useAltSql) {
                sqlProc = SQLFileParser.make(decode(""));
                sqlProc.setInt(1, userId);
                sql = sqlProc.getSqlString(decode(""), projectId);
            } else {
                sqlProc = SQLFileParser.make(decode(""));
                sqlProc.setInt(1, userId);
                String subquery = sqlProc.getSqlString(decode(""), projectId);
                rs = statement.executeQuery(subquery);
                Log.debug(subquery);
                StringBuffer ids = null;
                while (rs.next()) {
                    if (ids == null) {
                        ids = new StringBuffer();
                    } else {
                        ids.append(',');
                    }
                    ids.append(rs.getInt(1));
                }
                rs.close();
                rs = null;
                if (ids == null) {
                    return; // no stored filters
                }
                String subqueryIds = ids.toString();
                sql = SQLFileParser.make(decode("")).getSqlString(decode(""), projectId);
                sql = StringUtil.replace(sql, decode(""), subqueryIds);
            }
            statement.executeUpdate(sql);
            Log.debug(sql);
            sqlProc = SQLFileParser.make(decode(""));
            sqlProc.setInt(1, userId);
            sql = sqlProc.getSqlString(decode(""), projectId);
            statement.executeUpdate(sql);
            Log.debug(sql);
        } finally {
            close(rs);
            close(statement);
        }
    }

    /**
     * Null and texts up to 1024 characters are returned unchanged; a 1500-character text becomes
     * its first 1024 characters followed by a decoded suffix.
     */
    private static String truncateText(String text) {
        if (text != null && text.length() > maxFieldTextLength) {
            text = new StringBuffer(text.substring(0, maxFieldTextLength)).append(decode("")).toString();
        }
        return text;
    }

    /**
     * Covers field ids 0 to 60; each enabled name is written with a decoded prefix, a comma and a
     * line separator, in the same order that queryIssues reads them.
     */
    private static String buildIssueFieldList(Project project) {
        StringBuffer sb = new StringBuffer();
        for (int j = 0; j < 61; j++) {
            String name = FieldID.getName(j);
            if (project.isFieldEnabled(name)) {
                sb.append(decode("")).append(name).append(',').append(lineSeparator);
            }
        }
        return sb.toString();
    }

    /**
     * Custom names run from 1 to 60 with a decoded prefix, matching the trail read loop in
     * queryIssues.
     */
    private static String buildCustomFieldList(Project project) {
        StringBuffer sb = new StringBuffer();
        for (int j = 1; j <= 60; j++) {
            String name = new StringBuffer().append(decode("")).append(j).toString();
            if (project.isFieldEnabled(name)) {
                sb.append(decode("")).append(name).append(',').append(lineSeparator);
            }
        }
        return sb.toString();
    }

    /**
     * Runs the filter's constraint as an id-only select and returns the ids, or null when no row
     * matched. Its only caller, applyCrosslinkFilter, has already checked that the where text has
     * the subquery prefix. hasText is therefore fixed to true, so the where text is always
     * rewritten and wrapped. An SQLException is passed to error with the statement.
     */
    private static Set queryEntryIds(Connection connection, Query query,
            String projectId) throws DBException {
        Project project = Project.getInstance(projectId);

        Set documetIds = null;
        Filter filter = query.getFilter();
        Statement statement = null;
        ResultSet rs = null;
        String sql = null;
        try {
            statement = connection.createStatement();
            String[] constraint = filter.getConstraint();
            String where = constraint[0]; // constraint
            String group = constraint[1]; // constraint
            StringBuffer join = constraint[2] == null ? null : new StringBuffer(constraint[2]); // join columns
            StringBuffer sb = new StringBuffer();
            if (useAltSql) {
                sb.append(sqlSelectHeadAlt);
            } else {
                sb.append(sqlSelectHead);
            }
            sb.append(decode(""));
            boolean hasText = true;
            boolean hasParen = false;
            String head = null;
            if (useAltSql && !subQueryEnabled) {
                if (join != null && !hasText) {
                    hasParen = true;
                    join.insert(0, sqlWhereCond).append(' ').append(' ').append(' ').append(' ').append(')').append(lineSeparator);
                    head = StringUtil.replace(sqlFromWithWhere, decode(""), projectId);
                } else {
                    head = StringUtil.replace(sqlFromSimple, decode(""), projectId);
                }
            } else {
                if (join != null) {
                    join.insert(0, StringUtil.replace(sqlFromTemplate, decode(""), projectId)).append(' ').append(' ').append(' ').append(' ').append(')').append(lineSeparator);
                }
                head = StringUtil.replace(sqlFromWhere, decode(""), projectId);
            }
            filter.addFnameFrom(sb, head);
            filter.addFnameWhere(sb);
            if (hasText) {
                if (group.startsWith(decode(""))) {
                    sb.append(group);
                }
                sb.append(decode("")).append(where.substring(3));
                if (group.startsWith(decode(""))) {
                    sb.append(group);
                }
            } else {
                sb.append(where);
                sb.append(group);
            }
            if (join != null) {
                if (hasText) {
                    if (!useAltSql || subQueryEnabled) {
                        sb.append(decode("")).append(join.delete(0, 4)).append(')');
                    }
                } else {
                    sb.append(join);
                }
            }
            if (hasText) {
                sb.append(')').append(lineSeparator);
            }
            filter.addGroupWhere(sb, query.getPerson().getGroupedUsers());
            if (hasParen) {
                sb.append(sqlClosingParen);
            }
            sql = sb.toString();
            sql = StringUtil.replace(sql, decode(""), query.getPerson().getUsername());
            if (fetchSize != 0) {
                statement.setFetchSize(fetchSize);
            }
            try {
                rs = statement.executeQuery(sql);
            } catch (SQLException e) {
                rs = new DeadLock(decode(""), e, statement).retryQuery(sql);
            }
            Log.debug(sql);
            while (rs.next()) {
                if (documetIds == null) {
                    documetIds = new HashSet();
                }
                documetIds.add(new Integer(rs.getInt(1)));
            }
            commitQuery(connection);
        } catch (SQLException e) {
            checkDB(connection, e);
            error(e, sql, StringUtil.replace(MessageCode.get(
                    decode("")), decode("")));
        } finally {
            close(rs);
            close(statement);
        }
        return documetIds;
    }

    /**
     * Null and empty texts return false before the prefix check.
     */
    private static boolean hasSubqueryPrefix(String sql) {
        return (sql != null && sql.length() != 0 && sql.startsWith(decode("")));
    }

    /**
     * A missing class is rethrown as NoClassDefFoundError, keeping the original exception as its
     * cause.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch ( ClassNotFoundException e ) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

    // Restores an encoded string constant by XOR with a repeating five-char key.
    private static String decode(String s) {
        char[] cs = s.toCharArray();
        int length = cs.length;
        int i = 0;
        while (i < length) {
            int key;
            // The key position cycles every five characters; for example, index 7 uses the case 2
            // key. Applying the same XOR again restores the input.
            switch (i % 5) {
                case 0:
                    key = 78;
                    break;
                case 1:
                    key = 60;
                    break;
                case 2:
                    key = 92;
                    break;
                case 3:
                    key = 88;
                    break;
                default:
                    key = 115;
                    break;
            }
            cs[i] = (char) (cs[i] ^ key);
            i++;
        }
        return new String(cs);
    }
}

package com.normenix.bean;

import com.normenix.persistence.DBException;
import com.normenix.persistence.QueryEntity;
import com.normenix.util.ArrayUtil;
import com.normenix.util.BooleanUtil;
import com.normenix.util.Field;
import com.normenix.util.InfoException;
import com.normenix.util.log.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * <p>
 * This class encapsulates a complete query in this application,
 * including the selection criteria (filter), important display columns
 * (showColumns), and sorting information.  The ID is set for a stored
 * query read from the database (zero for a temporary query).  Each
 * query is associated with a person for accessing data.</p>
 *
 */
public class Query implements Serializable {

  // constants

  public static final String QUICK_QUERY = "";

  protected static final String EMPTY_TEXT = "";

  // encapsulated state

  private Person person;
  private int queryId;
  private String queryName;
  private Filter filter;
  private String[] showColumns;
  private HashSet showColumnSet = null;
  private int showNumbers;
  private String sortColumn;
  private String sortColumn2;
  private String sortOrder;
  private String sortOrder2;
  private boolean fullText;
  private Field showProjects;
  private String showTimeStateOne;
  private String showTimeStateTwo;
  private String queryType;

  // internally maintained state

  private boolean defaultFlag = false;
  private boolean publicFlag = false;
  private boolean loaded = false;
  private boolean quickQuery = false;

  /**
   * constructor initializes a new, temporary query for the
   * specified person
   */
  public Query(Person person) {
    this.person = person;
  }

  /**
   * constructor initializes the query for the specified person
   * and with the specified ID
   */
  public Query(Person person, int queryId) {
    this.person = person;
    this.queryId = queryId;
  }

  /**
   * constructor initializes the query for the specified person
   * and with the specified ID -- if the ID parses to a numeric
   * value it is assigned, otherwise a zero value is assigned
   */
  public Query(Person person, String queryId) {
    this.person = person;
    if (queryId != null) {
      try {
        this.queryId = Integer.parseInt(queryId);
      } catch (Exception e) {}
    }
  }

  /**
   * returns the person associated with this query
   */
  public Person getPerson() {
    return person;
  }

  /**
   * returns the unique id for this stored query.  If the query
   * is a temporary query, the unique id is set to zero.
   */
  public int getId() {
    return queryId;
  }

  /**
   * returns the name of this stored query
   */
  public String getQueryName() {
    return queryName;
  }

  /**
   * returns the query type for a report or null if it is not a report
   */
  public String getQueryType() {
    return queryType;
  }

  /**
   * sets the query type for a report or null if it is not a report
   */
  public void setQueryType(String type) {
    if (type != null && type.length() > 1) type = type.trim();
    if (type != null && type.length() == 0) type = null;
    queryType = type;
  }

  /**
   * returns true of this query is a report, false otherwise
   */
  public boolean isReport() {
    return queryType != null && queryType.length() > 0;
  }

  /**
   * returns true if this query is a summary report, false otherwise
   */
  public boolean isSummaryReport() {
    return isReport() && queryType.charAt(0) == '1';
  }

  /**
   * returns true if this query is a distribution report, false otherwise
   */
  public boolean isDistributionReport() {
    return isReport() && queryType.charAt(0) == '2';
  }

  /**
   * returns true if this query is a trend report, false otherwise
   */
  public boolean isTrendReport() {
    return isReport() && queryType.charAt(0) == '3';
  }

  /**
   * returns the field name to be summarized in the X-axis of a
   * report or null if not a report
   */
  public String getReportXName() {
    return isReport() && showColumns != null && showColumns.length > 0 ? showColumns[0] : null;
  }

  /**
   * returns the field name to be summarized in the Y-axis of a
   * summary report or null if not a summary report
   */
  public String getReportYName() {
    return isSummaryReport() && showColumns != null && showColumns.length == 2 ? showColumns[1] : null;
  }

  /**
   * returns the time period used in a trend report or null if not a trend report
   */
  public String getReportTimePeriod() {
    if (isTrendReport() && showColumns != null && showColumns.length == 2 && showColumns[1] != null) {
      int space = showColumns[1].indexOf(' ');
      if (space > 0) return showColumns[1].substring(0,space);
    }
    return null;
  }

  /**
   * returns the time unit used in a trend report or null if not a
   * trend report
   */
  public String getReportTimeUnit() {
    if (isTrendReport() && showColumns != null && showColumns.length == 2 && showColumns[1] != null) {
      int space = showColumns[1].indexOf(' ');
      if (space > 0) return showColumns[1].substring(space + 1);
    }
    return null;
  }

  /**
   * returns true if the specified column string is contained in
   * the query
   */
  public boolean containsColumn(String column) {
    if (showColumnSet == null) {
      String[] columns = getShowColumns();
      showColumnSet = new HashSet(columns.length);
      for (int i = 0; i < columns.length; i++) showColumnSet.add(columns[i]);
    }
    return showColumnSet.contains(column);
  }

  /**
   * returns the column names to display in the issue list
   */
  public String[] getShowColumns() {
    return showColumns != null && showColumns.length != 0 ? showColumns : getDefaultShowColumns();
  }

  /**
   * returns field containing set of showable projects for this query,
   * or null if projects should not be displayed
   */
  public Field getShowProjects() {
    return showProjects;
  }

  /**
   * returns the "earliestTimeState" string for showing time intervals
   */
  public String getShowTimeStateOne() {
    return showTimeStateOne;
  }

  /**
   * returns the "latestTimeState" string for showing time intervals
   */
  public String getShowTimeStateTwo() {
    return showTimeStateTwo;
  }

  /**
   * set the "earliestTimeState" string for showing time intervals
   */
  public void setShowTimeStateOne(String timeStateOne) {
    showTimeStateOne = timeStateOne;
  }

  /**
   * set the "latestTimeState" string for showing time intervals
   */
  public void setShowTimeStateTwo(String timeStateTwo) {
    showTimeStateTwo = timeStateTwo;
  }

  /**
   * Returns true if showing time intervals is requested
   */
  public boolean isShowTimesRequested() {
    return (showTimeStateOne != null && showTimeStateTwo != null);
  }

  /**
   * returns the name of the column containing time of early state
   */
  public String getTimeColumnOne() {
    return decryptString("") + showTimeStateOne;
  }

  /**
   * returns the name of the column containing time of late state
   */
  public String getTimeColumnTwo() {
    return decryptString("") + showTimeStateTwo;
  }

  /**
   * returns the number of issues to show in an issue list
   */
  public int getShowNumbers() {
    return showNumbers;
  }

  /**
   * returns the name of the column used for sorting the query or null
   * for default sorting
   */
  public String getSortColumn() {
    return sortColumn;
  }

  /**
   * returns the name of the secondary sort column or null
   */
  public String getSortColumn2() {
    return sortColumn2;
  }

  /**
   * returns the sort order for the primary sort column or null for default
   */
  public String getSortOrder() {
    return sortOrder;
  }

  /**
   * returns the sort order for the secondary sort column or null for default
   */
  public String getSortOrder2() {
    return sortOrder2;
  }

  /**
   * returns true if this is the default query or false otherwise
   */
  public boolean isDefault() {
    return defaultFlag;
  }

  /**
   * returns true if this is a public query or false otherwise
   */
  public boolean isPublic() {
    return publicFlag;
  }

  /**
   * returns true if this query is a quick query, false otherwise
   */
  public boolean isQuickQuery() {
    return quickQuery;
  }

  /**
   * specifies whether this query is a quick query
   */
  public void setQuickQuery(boolean quickQuery) {
    this.quickQuery = quickQuery;
  }

  /**
   * returns true if filter indicates to ignore all issues in a
   * project with a closed state, or false if issues in a project
   * with a closed state should be considered
   */
  public boolean ignoreClosed() {
    return getFilter().containsKey(decryptString(""));
  }

  /**
   * instructs query to ignore all issues in current project with a closed state
   */
  public void setIgnoreClosed() {
    getFilter().put(decryptString(""), new String[] { person.getProject().getClosedState() });
  }

  /**
   * instructs query to ignore all issues in the specified project with a closed state
   */
  public void setIgnoreClosed(Project project) {
    getFilter().put(decryptString(""), new String[] { project.getClosedState() });
  }

  /**
   * instructs query to ignore all issues in a project with a closed
   * state if argument is true or false otherwise
   */
  public void setIgnoreClosed(boolean closed) {
    if (closed) {
      setIgnoreClosed();
    }
    else {
      getFilter().remove(decryptString(""));
    }
  }

  /**
   * returns the filter associated with this query
   */
  public Filter getFilter() {
    if (filter == null) {
      filter = new Filter(person.getProject());
    }
    loaded = true;
    return filter;
  }

  /**
   * returns true if the filter for this query has been loaded or
   * accessed, false otherwise
   */
  public boolean isLoaded() {
    return loaded;
  }

  /**
   * sets the query id for this query
   */
  public void setId(int queryId) {
    this.queryId = queryId;
  }

  /**
   * sets the query name for this query
   */
  public void setQueryName(String queryName) {
    this.queryName = queryName;
  }

  /**
   * sets the column names to display in the issue list based on
   * fields and roles denied
   */
  public void setShowColumns(String[] showColumns) {
    Project project = person.getProject();
    this.showColumns = ArrayUtil.remove(showColumns, isReport() ? null : project.deniedFields(person.getRoles()));
  }

  /**
   * sets the set of showable projects for this query
   */
  public void setShowProjects(String[] projectValues) {
    Field fullProjectListField = person.getProjectList();
    String[] fullList = (fullProjectListField == null || projectValues == null || projectValues.length == 0)
      ? null
      : ArrayUtil.common(projectValues, fullProjectListField.getValue());
    if (fullList != null && fullList.length == 0) fullList = null;
    if (fullList != null) {
      String person_project_id = person.getProjectId();
      if (person_project_id != null) {
        boolean found = false;
        for (int i = 0; i < fullList.length; i++) {
          if (fullList[i].equals(person_project_id)) {
            found = true;
            break;
          }
        }
        if (!found) {
          String[] temp = new String[fullList.length + 1];
          temp[0] = person_project_id;
          System.arraycopy(fullList, 0, temp, 1, fullList.length);
          fullList = temp;
        }
      }
      String[] fullText = new String[fullList.length];
      for (int i = 0; i < fullList.length; i++) {
        fullText[i] = fullProjectListField.getText(fullList[i]);
      }
      showProjects = new Field(decryptString(""), fullList, fullText);
    }
    else {
      showProjects = null;
    }
  }

  /**
   * returns the default column names to display for the person's
   * project and roles
   */
  public String[] getDefaultShowColumns() {
    Project project = person.getProject();
    Set roles = person.getRoles();

    ArrayList showColumnList = new ArrayList();
    String[] showColumns = project.getDefaultShowColumns();
    if (showColumns != null && showColumns.length != 0) {
      for (int i = 0; i < showColumns.length; i++) {
        String column = showColumns[i];
        if (project.isFieldEnabled(column, roles) ||
          column.equals(decryptString("")) ||
          column.equals(decryptString("")) ||
          column.equals(decryptString("")) ||
          column.equals(decryptString(""))) {
          showColumnList.add(column);
        }
      }
      return (String[]) showColumnList.toArray(new String[0]);
    }

    // no configured default columns: take the leading enabled project fields
    showColumns = project.getFields();
    int defaultCount = project.isReferenceType() ? 5 : 3;

    int count = 0;
    for (int i = 0; i < showColumns.length; i++) {
      String column = showColumns[i];
      if (project.isFieldEnabled(column, roles) &&
        (project.isReferenceType() || column.equals(decryptString("")) || project.isIssueField(column))) {
        showColumnList.add(column);
        count++;
        if (count > defaultCount) {
          break;
        }
      }
    }

    if (project.isReferenceType()) {
      return (String[]) showColumnList.toArray(new String[0]);
    }

    showColumns = Schema.TRAIL_FIELDS;
    for (int i = 0; i < showColumns.length; i++) {
      boolean show = project.isFieldEnabled(showColumns[i], roles);
      if (show) {
        showColumnList.add(showColumns[i]);
      }
    }

    if (project.isFieldEnabled(decryptString(""), roles)) {
      showColumnList.add(decryptString(""));
    }
    if (project.isFieldEnabled(decryptString(""), roles)) {
      showColumnList.add(decryptString(""));
    }
    showColumnList.add(decryptString(""));
    showColumnList.add(decryptString(""));

    return (String[]) showColumnList.toArray(new String[0]);
  }

  /**
   * sets the number of issues to show in an issue list
   */
  public void setShowNumbers(int showNumbers) {
    this.showNumbers = showNumbers;
  }

  /**
   * sets the name of the column used for sorting the query
   * or null for default sorting
   */
  public void setSortColumn(String sortColumn) {
    this.sortColumn = sortColumn;
  }

  /**
   * sets the name of the secondary sort column or null
   */
  public void setSortColumn2(String sortColumn2) {
    this.sortColumn2 = sortColumn2;
  }

  /**
   * sets the sort order for the primary sort column or null for default
   */
  public void setSortOrder(String sortOrder) {
    this.sortOrder = sortOrder;
  }

  /**
   * sets the sort order for the secondary sort column or null for default
   */
  public void setSortOrder2(String sortOrder2) {
    this.sortOrder2 = sortOrder2;
  }

  /**
   * sets the sort order for the primary sort column
   */
  public void setSortOrder(boolean sortOrder) {
    this.sortOrder = Sorter.getDescAsString(sortOrder);
  }

  /**
   * sets the sort order for the secondary sort column
   */
  public void setSortOrder2(boolean sortOrder2) {
    this.sortOrder2 = Sorter.getDescAsString(sortOrder2);
  }

  /**
   * sets whether this is the default query
   */
  public void setDefault(boolean defaultFlag) {
    this.defaultFlag = defaultFlag;
  }

  /**
   * sets whether this query is public
   */
  public void setPublic(String publicFlag) {
    this.publicFlag = BooleanUtil.getFlagAsBoolean(publicFlag, false);
  }

  /**
   * sets whether this query is public
   */
  public void setPublic(boolean publicFlag) {
    this.publicFlag = publicFlag;
  }

  /**
   * returns true if full text should be displayed
   */
  public boolean showFullText() {
    return fullText;
  }

  /**
   * sets whether this query shows full text
   */
  public void setShowFullText(String fullText) {
    this.fullText = BooleanUtil.getFlagAsBoolean(fullText, false);
  }

  /**
   * returns true if the query indicates to show issue from other projects
   */
  public boolean showOtherProjects() {
    return showProjects != null && showProjects.getValue().length > 1;
  }

  /**
   * loads the filter associated with this query, logging any database error
   */
  public void loadFilter() {
    try {
      loaded = true;
      QueryEntity.loadFilter(this);
    }
    catch (DBException e) { Log.error(e); }
  }

  /**
   * executes the query and returns the sorted issues
   */
  public IssueList list() throws DBException {
    if (!loaded) {
      QueryEntity.loadFilter(this);
    }
    Issue[][] issues = QueryEntity.doQuery(this);

    // sort secondary column if it is not null and not default
    boolean sorted = false;
    boolean sortName2 = isDescending(sortColumn2, sortOrder2);
    if (sortColumn2 != null && !sortColumn2.equals(decryptString(""))) {
      for (int i = 0; i < issues.length; i++) {
        Sorter.sort(issues[i], sortColumn2, sortName2);
      }
      sorted = true;
    }

    // sort primary column with default flag
    if (sortColumn == null) {
      sortColumn = decryptString("");
    }
    boolean sortOrder = isDescending(sortColumn, this.sortOrder);
    if (sorted && !sortColumn.equals(sortColumn2) || !sortOrder || !sortColumn.equals(decryptString(""))) {
      for (int i = 0; i < issues.length; i++) {
        Sorter.sort(issues[i], sortColumn, sortOrder);
      }
    }

    return new IssueList(issues, sortColumn, sortColumn2, sortOrder, sortName2);
  }

  /**
   * saves this query into the database as a stored query
   */
  public void save() throws InfoException, DBException {
    QueryEntity.saveStoredQuery(this);
  }

  /**
   * removes this query from the database as a stored query if its
   * ID is positive
   */
  public void remove() throws InfoException, DBException {
    if (queryId > 0) {
      QueryEntity.removeStoredQuery(person.getProjectId(), person.getId(), queryId, queryName);
    }
  }

  // HELPERS

  /**
   * returns true if there is a descending association with either the
   * specified sort order or the specified column
   */
  private boolean isDescending(String sortColumn, String sortOrder) {
    boolean desc = false;
    if (sortOrder == null) {
      if (sortColumn == null ||
        decryptString("").equalsIgnoreCase(sortColumn) ||
        decryptString("").equalsIgnoreCase(sortColumn) ||
        decryptString("").equalsIgnoreCase(sortColumn))
      {
        desc = true;
      }
    }
    else {
      desc = Sorter.getDescAsBoolean(sortOrder);
    }

    return desc;
  }

  // reverses the XOR encoding of the string constants
  private static String decryptString(String str) {
    char[] chars = str.toCharArray();
    int len = chars.length;
    int i = 0;
    while (i < len) {
      chars[i] = (char) (chars[i] ^ "AuQd ".charAt(i % 5));
      i++;
    }
    return new String(chars);
  }
}

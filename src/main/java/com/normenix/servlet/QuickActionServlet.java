/*
 * Applies quick actions from an issue list to issues, either to one issue or to every checked
 * issue, and then redirects back. doGet delegates to doPost. doPost resolves the person and
 * project, handles a return-to-requestor case, and checks the action with isActionDenied. It then
 * takes the bulk path through groupIssueParameters and applyBulkAction when no single issue id is
 * given, or the single-issue path through updateIssueAndRedirect. Both paths store the resulting
 * issue array in the session through SessionUtil.setIssueArray, so the list page shows the change.
 * Checked issues arrive as parameter names that start with a digit, optionally followed by
 * ":projectId".
 */
package com.normenix.servlet;

import com.normenix.bean.Issue;
import com.normenix.bean.IssueList;
import com.normenix.bean.Person;
import com.normenix.bean.Persons;
import com.normenix.bean.Project;
import com.normenix.bean.Query;
import com.normenix.bean.QuickAction;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class QuickActionServlet extends BaseServlet {
    
  public void doGet(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException
  {
    doPost(request, response);
  }
  
  public void doPost(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException
  {
      HttpSession session = request.getSession(false);
      Person person = getPerson(session, request, response);
      // Returns without a redirect of its own when no person is found or the request is invalid.
      if (person == null || !isValidRequest(request, session)) {
          return;
      }
      
      try {
          // If the project cannot be set, appendMessage with a null URL sends the user to the
          // default page with the error.
          setProject(session, person, request);
      }
      catch (Exception ex) {
        response.sendRedirect(appendMessage(request, null, getMessageError(session, ex)).toString());
        return;
      }
      
      String contextPath = getContextPath(request);
      
      // check to see if we're returning issue(s) to the requestor
      String returnToRequestor = request.getParameter(decodeXor(""));
      String action = request.getParameter(decodeXor(""));
      // This branch needs both the parameter and a matching action; parseIssueIds gives null when
      // nothing is selected or a selection names another project, and either case takes the error
      // redirect.
      if (returnToRequestor != null && decodeXor("").equalsIgnoreCase(action)) {
          Set issueIds = parseIssueIds(request, person.getProjectId());
          if (issueIds == null) {
            response.sendRedirect(appendMessage(request, null, decodeXor("")).toString());
          }
          else {
            returnToRequestor(session, contextPath, response, returnToRequestor, issueIds);
          }
          return;
      }
      
      String issueId = request.getParameter(decodeXor(""));
      String referUrl = SessionUtil.getReferUrl(session, person.getProjectId(), returnToRequestor);
      // With neither a referring URL nor a single issue id, there is nowhere to redirect, so
      // nothing is sent.
      if (referUrl == null && issueId == null) {
          return;
      }

      // A missing or denied action just goes back to the referring URL, with no message.
      if (action == null || isActionDenied(person, action)) {
          if (referUrl != null) {
              response.sendRedirect(referUrl);
          }
          return;
      }

      String param1 = request.getParameter(decodeXor(""));
      // For this one action, a missing target user defaults to the current user.
      if (action.equalsIgnoreCase(decodeXor("")) && param1 == null) {
          param1 = person.getUsername();
      }
      
      // The bulk path redirects only to the referring URL, so without one it stops here.
      if (issueId == null) {
          if (referUrl == null) {
              return;
          }
          
          Map issueIds = groupIssueParameters(request);
          applyBulkAction(issueIds, param1, action, new StringBuffer(referUrl), person, session, request,response);
      }
      else {
          String userId = param1;
          
          // The buffer ends in "=", so an issue id appended later forms a link to that issue.
          StringBuffer actionUrl = new StringBuffer(contextPath).append(decodeXor(""))
            .append(person.getProjectId()).append('&');
          actionUrl.append(decodeXor("")).append('=');
          
          if (referUrl == null) {
            referUrl = new StringBuffer(contextPath).append(decodeXor("")).append('?').append(decodeXor("")).append('=')
              .append(person.getProjectId()).append(decodeXor("")).toString();
          }

          updateIssueAndRedirect(issueId, userId, actionUrl, action, new StringBuffer(referUrl), person, session,
                  request, response);
      }
  }

  /**
   * Builds a map from project id to a set of issue-id strings, keyed by the text after ':' or by
   * null when there is none; "42:P1" adds "42" under "P1" and "7" adds "7" under null. Names whose
   * part before ':' does not parse as an int, such as "4x", are dropped by the empty catch.
   * Returns null only when the request gives no name enumeration.
   */
  private Map groupIssueParameters(HttpServletRequest request)
  {
      Enumeration enm = request.getParameterNames();
      if (enm == null) {
          return null;
      }

      Map issueIds = new HashMap();
      while (enm.hasMoreElements()) {
          String paramName = (String) enm.nextElement();
          if (paramName.length() == 0 || !Character.isDigit(paramName.charAt(0))) {
              continue;
          }
          
          try {
              String projectId = null;
              int pos = paramName.indexOf(':');
              if (pos != -1) {
                  projectId = paramName.substring(pos + 1);
                  paramName = paramName.substring(0, pos);
              }
              
              // just a sanity check... make sure value is a valid Integer
              Integer.parseInt(paramName);
              
              Set ids = (Set)issueIds.get(projectId);
              if (ids == null) {
                ids = new HashSet();
                issueIds.put(projectId, ids);
              }
              ids.add(paramName);
          }
          catch (NumberFormatException ex) {}
      }
      
      return issueIds;
  }

  /**
   * Returns issue ids as Integers for the given project, or null when no digit-led name parses or
   * when any suffix differs from projectId. With projectId "P1", names "5:P1" and "9" give {5, 9},
   * but a single "5:P2" rejects the whole selection.
   */
  private Set parseIssueIds(HttpServletRequest request, String projectId)
  {
      Enumeration enm = request.getParameterNames();
      if (enm == null) {
          return null;
      }
      
      Set issueIds = null;
      while (enm.hasMoreElements()) {
          String paramName = (String) enm.nextElement();
          if (paramName.length() == 0 || !Character.isDigit(paramName.charAt(0))) {
              continue;
          }
          
          try {
              int pos = paramName.indexOf(':');
              if (pos != -1) {
                  String projId = paramName.substring(pos + 1);
                  if (projId == null || projId.equals(projectId)) {
                      paramName = paramName.substring(0, pos);
                  }
                  else {
                      return null;
                  }
              }
              
              Integer issueId = new Integer(paramName);
              if (issueIds == null) {
                  issueIds = new HashSet();
              }
              issueIds.add(issueId);
          }
          catch (NumberFormatException ex) {}
      }
      
      return issueIds;
  }

  /**
   * Only issues present in the session's issue list are acted on. They are grouped as projectId to
   * (id string to Issue), the shape that QuickAction takes. Ids are compared as
   * String.valueOf(issue.getId()), so a parameter "042" does not match issue 42. The array
   * returned by the action replaces the session array, and any error is encoded onto the redirect
   * URL.
   */
  private void applyBulkAction(Map issueIds, String userId, String action, StringBuffer referUrl, Person person,
      HttpSession session, HttpServletRequest request, HttpServletResponse response)
          throws ServletException, IOException
  {
      String tooltip = null;
      if (issueIds != null && !issueIds.isEmpty()) {
          Issue[] issues = SessionUtil.getIssueList(session, person.getProjectId()).getIssues();
          Map projectIssueIds = new HashMap(issueIds.size());
          
          int size = issues.length;
          for (int idx = 0; idx < size; idx++) {
              Issue issue = issues[idx];
              String _id = String.valueOf(issue.getId());
              String projectId = issue.getProjectId();
              Set ids = (Set)issueIds.get(projectId);
              if (ids != null && ids.contains(_id)) {
                  Map issueMap = (Map)projectIssueIds.get(projectId);
                  if (issueMap == null) {
                    issueMap = new HashMap();
                    projectIssueIds.put(projectId, issueMap);
                  }
                  issueMap.put(_id, issue);
              }
          }
          
          if (!projectIssueIds.isEmpty()) {
              QuickAction quickAction = new QuickAction();
              if (action.equalsIgnoreCase(decodeXor(""))) {
                  issues = quickAction.assign(issues, projectIssueIds, userId, person.getUsername());
              }
              else if (action.equalsIgnoreCase(decodeXor(""))) {
                  Query query = SessionUtil.getQuery(session, person.getProjectId());
                  // Defaults to true when the session holds no query for the project.
                  boolean ignoreClosed = true;
                  if (query != null) {
                    ignoreClosed = query.ignoreClosed();
                  }
                  issues = quickAction.close(issues, projectIssueIds, person.getUsername(), person.getRoles(), ignoreClosed);
              }
              else if (action.equalsIgnoreCase(decodeXor(""))) {
                  issues = quickAction.delete(issues, projectIssueIds, person.getDisplay());
              }

              // Read after the action runs; a non-null error is appended to the redirect below.
              tooltip = quickAction.getError();
              SessionUtil.setIssueArray(session, person.getProjectId(), issues);
          }
      }

      if (tooltip != null) {
          if (referUrl.indexOf("") == -1) {
              referUrl.append(decodeXor(""));
          }
          else {
              referUrl.append(decodeXor(""));
          }
          referUrl.append(encode(request, tooltip));
      }
      
      response.sendRedirect(referUrl.toString());
  }

  // applies the action to a single issue and redirects
  private void updateIssueAndRedirect(String _id, String userId, StringBuffer actionUrl, String action,
      StringBuffer referUrl, Person person, HttpSession session, HttpServletRequest request,
      HttpServletResponse response) throws ServletException, IOException
  {
      // The session's current issue is reused when its id matches; otherwise the issue is loaded
      // from the project. A parse or load failure becomes the tooltip, leaves updateIssue null and
      // skips the whole update block.
      int _m = mode;
      
      Issue updateIssue = null;
      StringBuffer tooltip = null;
      
      Project project = person.getProject();
      String projectId = project.getId();
      try {
          int issueId = Integer.parseInt(_id);
          updateIssue = SessionUtil.getIssue(session, projectId);
          if (_m == 0 && (updateIssue == null || (issueId != updateIssue.getId()))) {
              updateIssue = Issue.load(project, issueId);
          }
      }
      catch (Exception ex) {
          tooltip = new StringBuffer(ex.getMessage());
      }
      
      Query query = SessionUtil.getQuery(session, projectId);
      // With no query in the session, the person's query is loaded and its list stored in the
      // session; a listing failure is ignored and leaves the session list as it was.
      if (_m == 0 && query == null) {
          query = person.getQuery();
          if (!query.isLoaded()) {
              query.loadFilter();
          }
          // load this query's issue list
          try {
              SessionUtil.setIssueList(session, projectId, query.list());
          }
          catch (Exception ex) {}
      }

      if (updateIssue != null && query != null) {
          IssueList issueList = SessionUtil.getIssueList(session, projectId);
          Issue[] existingIssues = null;
          if (_m == 0 && issueList != null) {
              existingIssues = issueList.getIssues();
          }
          
          boolean exists = false;
          
          // With no list to update, the issue becomes a one-entry array, and exists is set so that
          // it is not added twice.
          if (_m == 0 && existingIssues == null) {
              existingIssues = new Issue[]{IssueServlet.setIssue(person, project, null, updateIssue,
                      query.getShowColumns())};
              exists = true;
          }
          else {
              int issueId = updateIssue.getId();
              for (int ctr = 0, len = existingIssues.length; ctr < len; ctr++) {
                  Issue issue = existingIssues[ctr];
                  if (issueId == issue.getId()) {
                      exists = true;
                      existingIssues[ctr] = IssueServlet.setIssue(person, project, issue, updateIssue,
                              query.getShowColumns());
                      break;
                  }
              }
          }
          // An issue not found in the list is placed at index 0 and the others shift by one, so
          // that slot [i] moves to [i + 1].
          if (!exists) {
              Issue[] arr = existingIssues;
              existingIssues = new Issue[arr.length + 1];
              existingIssues[0] = IssueServlet.setIssue(person, project, null, updateIssue, query
                      .getShowColumns());
              for (int i = 0; i < arr.length; i++) {
                  existingIssues[i + 1] = arr[i];
              }
          }

          // Gives QuickAction the same projectId to (id to Issue) shape as the bulk path, holding
          // only this issue.
          Map projectMap = new HashMap(1);
          Map issueMap = new HashMap(1);
          // Before the action runs, one field of the issue is set to the full name that Persons
          // returns for another of its field values.
          updateIssue.set(decodeXor(""),
              Persons.getInstance().getFullname(updateIssue.get(decodeXor(""))));
          issueMap.put(_id, updateIssue);
          projectMap.put(projectId, issueMap);
          // Holds the length before the action, so that a length change made by the action can be
          // measured when the next index is computed.
          int newLength = existingIssues.length;
          
          // set when the issue was assigned to the current user
          boolean showIssue = false;
          
          QuickAction quick = new QuickAction();
          
          if (action.equalsIgnoreCase(decodeXor(""))) {
              existingIssues = quick.assign(existingIssues, projectMap, userId, person.getUsername());
              // Assigning the issue to oneself redirects to that issue's own link instead of the
              // referring URL.
              if (userId.equals(person.getUsername())) {
                  referUrl = actionUrl.append(_id);
                  showIssue = true;
              }
          }
          else if (action.equalsIgnoreCase(decodeXor(""))) {
              boolean ignoreClosed = true;
              if (query != null) {
                ignoreClosed = query.ignoreClosed();
              }
              existingIssues = quick.close(existingIssues, projectMap, person.getUsername(), person.getRoles(), ignoreClosed);
          }
          else if (action.equalsIgnoreCase(decodeXor(""))) {
              existingIssues = quick.delete(existingIssues, projectMap, person.getDisplay());
          }
          String toolTip = quick.getError();
  
          // The tooltip joins the load error and the action error with "/ " when both exist.
          if (_m == 0 && toolTip != null) {
              if (tooltip == null) {
                  tooltip = new StringBuffer();
                  if (_m != 0) {
                      tooltip.append('/').append(' ');
                  }
              }
              else {
                  tooltip.append('/').append(' ');
              }
              tooltip.append(quick.getError());
          }
          
          SessionUtil.setIssueArray(session, projectId, existingIssues);

          String browseMode = person.getBrowseMode();
          String viewedIssueIndex = request.getParameter(decodeXor(""));
          // Moves to the next issue only when no error occurred, the issue is not being shown, and
          // browseMode contains '1'. The viewed index is raised by one and then shifted by the
          // length change. With index 3 and an unchanged length of 10, the next entry is [4];
          // after a change from 10 to 9, it is [3]. An index equal to the length wraps to 0, and
          // an unparsable value stays -1000, so the range check fails.
          if (_m == 0 && !showIssue && (browseMode != null && (browseMode.indexOf('1') != -1)) && tooltip == null) {
              if (viewedIssueIndex != null) {
                  int index = -1000;
                  try {
                      index = Integer.parseInt(viewedIssueIndex);
                  }
                  catch (Exception ex) {}
                  index++;
                  index = index + (existingIssues.length - newLength);
                  if (index > -1 && newLength > 1 && index <= existingIssues.length) {
                      index = index == existingIssues.length ? 0 : index;
                      // get issue number of next issue
                      int nextId = existingIssues[index].getId();
                      referUrl = actionUrl.append(nextId).append(decodeXor("")).append(index);
                  }
              }
          }
      }
  
      // Any error text goes onto whichever redirect URL was chosen above.
      if (_m == 0 && tooltip != null) {
          referUrl = appendMessage(request, referUrl, tooltip.toString());
      }

      response.sendRedirect(referUrl.toString());
  }
  
  /**
   * A null URL falls back to the default page under the context path. A separator is appended only
   * when neither of two substrings occurs in the URL, and then the encoded message is added. The
   * same buffer is changed in place and returned.
   */
  private StringBuffer appendMessage(HttpServletRequest request, StringBuffer actionUrl, String message)
      throws ServletException, IOException
  {
      if (actionUrl == null) {
          actionUrl = new StringBuffer(getContextPath(request)).append(decodeXor(""));
      }
      if (actionUrl.indexOf(decodeXor("")) == -1 && actionUrl.indexOf(decodeXor("")) == -1) {
          if (actionUrl.indexOf("") == -1) {
              actionUrl.append(decodeXor(""));
          }
          else {
              actionUrl.append(decodeXor(""));
          }
      }
      actionUrl.append(encode(request, message));
      return actionUrl;
  }
  
  /**
   * Permits only the three recognized action names, and only when the person can edit and the
   * project enables a field named by the action for the person's roles. The action checked against
   * getNoDeleteButton is denied outright when that flag is set. Any other action name is denied.
   */
  private boolean isActionDenied(Person person, String action)
  {
      boolean hasPermission = action.equalsIgnoreCase(decodeXor(""))
          || action.equalsIgnoreCase(decodeXor("")) || action.equalsIgnoreCase(decodeXor(""));
      if (hasPermission) {
          hasPermission = person.canEdit();
      }
      if (hasPermission) {
          Project project = person.getProject();
          if (action.equalsIgnoreCase(decodeXor("")) && project.getNoDeleteButton()) {
              hasPermission = false;
          }
          else {
              hasPermission = project.isFieldEnabled(action, person.getRoles());
          }
      }
      
      return !hasPermission;
  }
  /**
   * XORs the character at index j with key[j % 5]; applying the same key twice gives back the
   * input.
   */
  private static String decodeXor(String s) {
    // XOR-decodes an obfuscated string literal
    char[] _c = s.toCharArray();
    final int _l = _c.length;
    char[] _k = new char[]{116, 126, 60, 22, 44};
    int _j = 0;
    while (_j < _l) {
      _c[_j] ^= _k[_j % _k.length];
      _j++;
    }
    return new String(_c);
  }
}

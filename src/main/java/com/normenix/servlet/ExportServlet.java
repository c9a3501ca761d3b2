/*
 * Streams CSV downloads built from a user's session data: either a saved report, or an issue list
 * paired with the user's own query or a per-project session query. init reads an optional
 * configured server URL once, and each request works out which URL, if any, is passed to the issue
 * export. doGet first requires a logged-in person and a successfully set project, then picks the
 * export by the request's type parameter. Whenever the needed data is absent, it redirects back
 * with a localized message. doPost simply delegates to doGet.
 */
package com.normenix.servlet;

import com.normenix.bean.CsvExport;
import com.normenix.bean.IssueList;
import com.normenix.bean.Person;
import com.normenix.bean.Project;
import com.normenix.bean.Query;
import com.normenix.bean.Report;
import com.normenix.util.DateTime;
import com.normenix.util.MessageCode;
import com.normenix.util.SystemProperties;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class ExportServlet extends BaseServlet {
  /**
   * Configured base URL handed to the issue export; init drops any value shorter than 8
   * characters, so a 7-character setting behaves as if unset.
   */
  private String serverUrl = null;
  /**
   * Read only when serverUrl ends up null; when true the URL is derived from each request instead.
   */
  private boolean useRequestUrl;

  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    serverUrl = SystemProperties.getProperty(decodeString(""));
    if (serverUrl != null && serverUrl.length() < 8) {
      serverUrl = null;
    }
    if (serverUrl == null) {
      useRequestUrl = SystemProperties.getPropertyAsBoolean(decodeString(""), false);
    }
  }

  public void doGet(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException {
    HttpSession session = req.getSession(false);
    Person user = getPerson(session, req, resp);
    if (user == null) {
      return;
    }
    try {
      // If setting the project fails, the export stops with a redirect carrying the exception's
      // message, so user.getProject() below is reached only after a successful call.
      setProject(session, user, req);
    } catch (Exception e) {
      String url = getPageUri(req, decodeString("")).append(encode(req, getMessageError(session, e))).toString();
      resp.sendRedirect(url);
      return;
    }
    String type = req.getParameter(decodeString(""));
    String charset = req.getCharacterEncoding();
    String language = SessionUtil.getLanguage(session);
    final Project project = user.getProject();
    String projectId = project.getId();
    // A missing type is rejected before any output stream is opened.
    if (type == null) {
      String message = MessageCode.get(decodeString(""), SessionUtil.getLanguage(session));
      String url = getPageUri(req, decodeString("")).append(encode(req, message)).toString();
      resp.sendRedirect(url);
      return;
    }
    // Matches only the exact one-character value '3'; a value such as '30' or ' 3' falls through
    // to the query branches and ends in the redirect there.
    if (type.length() == 1 && type.charAt(0) == '3') {
      Report report = SessionUtil.getReport(session, projectId);
      if (report == null) {
        String message = MessageCode.get(decodeString(""), SessionUtil.getLanguage(session));
        String url = getPageUri(req, decodeString("")).append(encode(req, message)).toString();
        resp.sendRedirect(url);
        return;
      }
      // A missing report and an empty report both end in a redirect, so CsvExport is only given a
      // non-empty report.
      if (report.isEmpty()) {
        String message = MessageCode.get(decodeString(""), SessionUtil.getLanguage(session));
        String url = getPageUri(req, decodeString("")).append(encode(req, message)).toString();
        resp.sendRedirect(url);
        return;
      }
      // Content type and header are set before the export writes any bytes.
      ServletOutputStream os = resp.getOutputStream();
      prepareDownload(resp);
      CsvExport.export(report, os, charset, language);
      return;
    }
    // Type '1' uses the query held on the user and '2' the one stored in the session for this
    // project; any other value leaves query null and leads to the redirect below.
    Query query = null;
    if (type.length() == 1 && type.charAt(0) == '1') {
      query = user.getQuery();
    } else if (type.length() == 1 && type.charAt(0) == '2') {
      query = SessionUtil.getQuery(session, projectId);
    }
    // The issue list is read from the session for the project whichever query was chosen, so a
    // query with no stored list still fails.
    IssueList issueList = SessionUtil.getIssueList(session, projectId);
    if (query == null || issueList == null) {
      String message = MessageCode.get(decodeString(""), SessionUtil.getLanguage(session));
      String url = getPageUri(req, decodeString("")).append(encode(req, message)).toString();
      resp.sendRedirect(url);
      return;
    }
    ServletOutputStream os = resp.getOutputStream();
    prepareDownload(resp);
    DateTime dateTime = SessionUtil.getDateTime(session);
    // The server URL passed here may be null when neither a configured value nor the request flag
    // applies.
    CsvExport.export(query, issueList.getIssues(), resolveServerUrl(req),
      project, dateTime, os, charset, language);
  }

  public void doPost(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException {
    doGet(req, resp);
  }

  private void prepareDownload(HttpServletResponse resp) {
    resp.setContentType(decodeString(""));
    resp.setHeader(decodeString(""), decodeString(""));
  }

  /**
   * A configured serverUrl takes precedence, then the request-derived URL if useRequestUrl is set;
   * otherwise null is returned.
   */
  private String resolveServerUrl(HttpServletRequest req) {
    if (serverUrl != null) {
      return serverUrl;
    }
    if (!useRequestUrl) {
      return null;
    }
    return getServerUrl(req);
  }

  private static final String EMPTY = "";





























  // Decodes an XOR-encoded string constant.
  private static String decodeString(String str) {
    // Each character is XORed with one of five keys picked by its index modulo 5, so indexes 0 and
    // 5 share a key; the result has the same length as the input.
    char ac[] = str.toCharArray();
    int len = ac.length;
    int i = 0;
    while (i < len) {
      char c = ac[i];
      switch (i % 5) {
      case 0:
        c = (char) (c ^ 0x33);
        break;
      case 1:
        c = (char) (c ^ 0x78);
        break;
      case 2:
        c = (char) (c ^ 0xA);
        break;
      case 3:
        c = (char) (c ^ 0x5);
        break;
      default:
        c = (char) (c ^ 0x3C);
      }
      ac[i] = c;
      i++;
    }

    return new String(ac);
  }

}

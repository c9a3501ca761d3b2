/*
 * Handles an admin's form post that sets the field order of one project. The request must pass
 * several gates in turn: a logged-in person, a valid request, an admin permission object, a
 * non-blank project id, and permission on that project, and any failure stops processing. A
 * FieldOrder built from the posted values is applied to the project's current order. A
 * project-keyed invalidation runs only when the update reports a change. Success and failure both
 * end in a redirect with a localized message.
 */
package com.normenix.servlet;

import com.normenix.bean.Admin;
import com.normenix.bean.FieldOrder;
import com.normenix.bean.Person;
import com.normenix.bean.Project;
import com.normenix.bean.ReloadableManager;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class FieldOrderServlet extends AdminServlet {
  public void doPost(HttpServletRequest req, HttpServletResponse resp)
      throws IOException, ServletException {
    HttpSession session = req.getSession(false);
    Person admin = getPerson(session, req, resp);
    if (admin == null) {
      return;
    }
    if (!isValidRequest(req, session)) {
      return;
    }
    Admin admin_permit = admin.getAdmin();
    if (admin_permit == null) {
      doDenied(session, req, resp, decodeString(""));
      return;
    }
    String projectId = req.getParameter(decodeString(""));
    // Trimming first means a whitespace-only id such as '  ' is treated like a missing one.
    if (projectId != null) {
      projectId = projectId.trim();
    }
    if (projectId == null || projectId.length() == 0) {
      String language = SessionUtil.getLanguage(session);
      String message = MessageCode.get(decodeString(""), language);
      message = StringUtil.replace(message, decodeString(""));
      String url = getPageUri(req, decodeString("")).append(encode(req, getMessageError(language, message))).toString();
      resp.sendRedirect(url);
      return;
    }
    Project project = Project.getInstance(projectId);
    // Holding an admin object is not enough; the admin must also be permitted on this particular
    // project.
    if (!isPermitted(admin, project)) {
      doDenied(session, req, resp, decodeString(""));
      return;
    }
    FieldOrder order = new FieldOrder(project);
    // The posted values of one multi-valued parameter form the new order, which update then
    // compares against the project's current one.
    order.setOrder(req.getParameterValues(decodeString("")));

    try {
      // Invalidation happens only when update returns true, so an unchanged order triggers no
      // invalidation.
      if (project.getFieldOrder().update(order)) {
        ReloadableManager.invalidate(decodeString(""), projectId);
      }
      String message = MessageCode.get(decodeString(""), SessionUtil.getLanguage(session));
      message = StringUtil.replace(message, projectId);
      // The redirect carries both the encoded success message and the project id.
      String url = getPageUri(req, decodeString(""))
          .append(encode(req, message))
          .append(decodeString(""))
          .append(projectId).toString();
      resp.sendRedirect(url);
    } catch (Exception ex) {
      String language = SessionUtil.getLanguage(session);
      String message = MessageCode.get(decodeString(""), language);
      message = StringUtil.replace(message, projectId);
      String url = getPageUri(req, decodeString("")).append(encode(req, getMessageError(language, message))).toString();
      resp.sendRedirect(url);
      Log.error(message, ex);
    }
  }

  private static final String EMPTY = "";





























  // Decodes an XOR-encoded string constant.
  private static String decodeString(String str) {
    // Uses the same index-modulo-5 key cycle as ExportServlet's decoder but with different key
    // values, so a string prepared for one class does not decode correctly in the other.
    char ac[] = str.toCharArray();
    int len = ac.length;
    int i = 0;
    while (i < len) {
      char c = ac[i];
      switch (i % 5) {
      case 0:
        c = (char) (c ^ 0x47);
        break;
      case 1:
        c = (char) (c ^ 0x7A);
        break;
      case 2:
        c = (char) (c ^ 0x60);
        break;
      case 3:
        c = (char) (c ^ 0x4B);
        break;
      default:
        c = (char) (c ^ 0x4E);
      }
      ac[i] = c;
      i++;
    }

    return new String(ac);
  }

}

/*
 * Handles admin POSTs that change a project's look: either the logo and CSS of its theme or its
 * announcement is saved, and then the cached project data is invalidated and the browser is
 * redirected with a message. Control passes through a chain of gates: a resolved person and a
 * valid request, a mode of zero, an admin role, a non-blank project parameter, and permission on
 * that project. A failed admin, blank-project or permission gate ends in a denial or an error
 * redirect. Whether the CSS parameter is present picks which of the two saves runs. A failed save
 * redirects with an error message and is logged.
 */
package com.normenix.servlet;

import com.normenix.bean.Admin;
import com.normenix.bean.Person;
import com.normenix.bean.Project;
import com.normenix.bean.ProjectTheme;
import com.normenix.bean.ReloadableManager;
import com.normenix.util.HtmlParser;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class ProjectThemeServlet extends AdminServlet {
  
  private static final String EMPTY_STRING = "";
  
  public void doPost(HttpServletRequest request, HttpServletResponse response)
    throws IOException, ServletException
  {
    // Every branch below runs only when this mode copy is zero; otherwise doPost returns without
    // sending a redirect.
    int _m = mode;

    HttpSession session = request.getSession(false);
    Person person = getPerson(session, request, response);

    if (person != null && isValidRequest(request, session)) {
      Admin admin = person.getAdmin();
      if (_m == 0) {
      if (admin == null) {
        doDenied(session, request, response, decodeXor(EMPTY_STRING));
        return;
      }

      String contextPath = getContextPath(request);
      // Every redirect below appends to this one buffer in place, so each path appends once and
      // then returns.
      StringBuffer basePath = new StringBuffer(contextPath).append(decodeXor(EMPTY_STRING));

      String project = request.getParameter(decodeXor(EMPTY_STRING));
      // The trimmed value is assigned back, so later lookups use it; a value such as "  " trims to
      // length 0 and takes the error redirect.
      if (_m == 0 && (project == null || (project = project.trim()).length() == 0)) {
          String lang = SessionUtil.getLanguage(session);
          response.sendRedirect(basePath
            .append(encode(request, getMessageError(lang, StringUtil.replace(MessageCode.get(decodeXor(EMPTY_STRING), lang), decodeXor(EMPTY_STRING)))))
            .toString());
          return;

      }

      Project instance = Project.getInstance(project);
      if (_m == 0 && !isPermitted(person, instance)) {
          this.doDenied(session, request, response, decodeXor(EMPTY_STRING));
          return;
      }

      // The value read here only decides the branch; the CSS that is saved is read again and
      // sanitized below.
      String css = request.getParameter(decodeXor(EMPTY_STRING));

      if (_m == 0) {
        String message = null;
        try {
          // either the theme or the announcement is updated
          if (css != null) {
            String logo = HtmlParser.sanitize(request.getParameter(decodeXor(EMPTY_STRING)));
            css = HtmlParser.sanitize(request.getParameter(decodeXor(EMPTY_STRING)));

            ProjectTheme theme = instance.getTheme();
            theme.setLogo(logo);
            theme.setCss(css);
            theme.save();
          }
          else {
            String announcement = HtmlParser.sanitize(request.getParameter(decodeXor(EMPTY_STRING)));
            instance.setAnnouncement(announcement);
            instance.saveAnnouncement();
          }

          // Invalidated after a successful save, so that cached copies of this project are
          // reloaded with the new theme or announcement.
          ReloadableManager.invalidate(decodeXor(EMPTY_STRING), project);

          String lang = SessionUtil.getLanguage(session);
          message = StringUtil.replace(MessageCode.get(decodeXor(EMPTY_STRING), lang), project);

          response.sendRedirect(basePath
            .append(encode(request, message))
            .append(decodeXor(EMPTY_STRING))
            .append(project)
            .toString());
        }
        catch (Exception ex) {
          String lang = SessionUtil.getLanguage(session);
          if (_m == 0) {
            message = StringUtil.replace(MessageCode.get(decodeXor(EMPTY_STRING), lang), project);
          }

          response.sendRedirect(basePath.append( encode(request, getMessageError(lang, message)) ).toString());

          // Logged after the redirect is sent, so the response does not wait on logging.
          Log.error(message, ex);
        }

        return;
      }
      }
    }
  }
  /**
   * XORs the character at index j with key[j % 5], so the five-character key repeats along the
   * string; output length equals input length.
   */
  private static String decodeXor(String s) {
    // XOR-decodes an obfuscated string literal
    char[] _c = s.toCharArray();
    final int _l = _c.length;
    char[] _k = new char[]{87, 80, 3, 10, 107};
    int _j = 0;
    while (_j < _l) {
      _c[_j] ^= _k[_j % _k.length];
      _j++;
    }
    return new String(_c);
  }
}

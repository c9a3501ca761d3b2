/*
 * Handles self-registration of new users while the app context enables it; otherwise both init and
 * doPost return at once. doPost validates the posted fields one by one and redirects back with an
 * encoded message at the first failure. It then builds a Person with a hashed password, saves it
 * and adds it to the in-memory Persons collection. Next it may attach the user to a requested
 * project and, depending on the flag read in init, mail the system administrator. Finally it logs
 * the user in through the inherited loginSession and redirects. Errors after validation are
 * forwarded to a page with the message as a request attribute.
 */
package com.normenix.servlet;

import com.normenix.bean.Access;
import com.normenix.bean.AppContext;
import com.normenix.bean.Group;
import com.normenix.bean.NewUserEmailTemplate;
import com.normenix.bean.Person;
import com.normenix.bean.Persons;
import com.normenix.bean.Project;
import com.normenix.bean.ReloadableManager;
import com.normenix.bean.SystemAdmin;
import com.normenix.mail.Mailer;
import com.normenix.util.DynamicField;
import com.normenix.util.HtmlParser;
import com.normenix.util.InfoException;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.SystemProperties;
import com.normenix.util.log.Log;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * This is Register servlet.
 */
public class RegisterServlet extends LoginServlet
{

  /**
   * Read once in init; when true, doPost sends the administrator mail after each successful
   * registration.
   */
  private boolean newUserRegistered;

  public RegisterServlet()
  {
  }

  /**
   * Called by servlet container to initialize this servlet.
   *
   * @param config ServlerConfig object
   * @throws ServletException
   */
  public void init(ServletConfig config) throws ServletException
  {
    // Returns before super.init runs; doPost repeats the same check, so a disabled servlet does
    // nothing on either path.
    if (!AppContext.getEnableNewUserRegister())
      return;
    super.init(config);

    // Passes true as the second argument of the property lookup.
    newUserRegistered = SystemProperties.getPropertyAsBoolean(decodeString11(""), true);
  }

  /**
   * HTTP POST is how registration information is sent to this servlet.
   *
   * @param request servlet request object
   * @param response servlet response object
   * @throws IOException
   * @throws ServletException
   */
  public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
  {
    if (!AppContext.getEnableNewUserRegister())
      return;

    // form processing
    String contextPath = getContextPath(request);
    // Base of every validation redirect; each failing branch appends its encoded message once and
    // returns, so the buffer is never reused.
    StringBuffer buffer = new StringBuffer(contextPath).append(decodeString11(""));
    String username = request.getParameter(decodeString11(""));
    String password = request.getParameter(decodeString11(""));

    // validity checks
    if (username != null)
      username = username.trim();
    if (password != null)
      password = password.trim();
    // The null and empty test comes after trimming and sanitizing, so the value checked is the one
    // later stored on the Person.
    username = HtmlParser.sanitize(username);
    if (username == null || username.length() == 0)
    {
      // The same pattern serves every missing field: a message key plus a second value taken from
      // the request are resolved to text, which is encoded onto the redirect.
      String message = MessageCode.get(decodeString11(""), request.getParameter(decodeString11("")));
      response.sendRedirect(buffer.append(encode(request, message)).toString());
      return;
    }
    // The password is only trimmed, never sanitized, because it goes only to hashPassword;
    // surrounding whitespace is therefore not part of the hash.
    if (password == null || password.length() == 0)
    {
      String message = MessageCode.get(decodeString11(""), request.getParameter(decodeString11("")));
      response.sendRedirect(buffer.append(encode(request, message)).toString());
      return;
    }

    String email = request.getParameter(decodeString11(""));
    if (email != null)
      email = HtmlParser.sanitize(email.trim());
    if (email == null || email.length() == 0)
    {
      String message = MessageCode.get(decodeString11(""), request.getParameter(decodeString11("")));
      response.sendRedirect(buffer.append(encode(request, message)).toString());
      return;
    }

    String fullname = HtmlParser.sanitize(request.getParameter(decodeString11("")));
    if (fullname == null || fullname.length() == 0)
    {
      String message = MessageCode.get(decodeString11(""), request.getParameter(decodeString11("")));
      response.sendRedirect(buffer.append(encode(request, message)).toString());
      return;
    }

    String group = request.getParameter(decodeString11(""));
    if (group != null)
      group = group.trim();
    // A missing or unknown group falls back to Group.GUEST, so only groups already known to Group
    // can be chosen.
    if (group == null || !Group.getInstance().contains(group))
      group = Group.GUEST;

    String returnUrl = request.getParameter(decodeString11(""));
    // A blank return URL is replaced by the context path plus a fixed suffix; a non-blank one is
    // sanitized but not trimmed.
    if (returnUrl != null && returnUrl.trim().length() != 0)
    {
      returnUrl = HtmlParser.sanitize(returnUrl);
    }
    else
    {
      returnUrl = new StringBuffer().append(contextPath).append(decodeString11("")).toString();
    }

    // user info checked and stored in database
    Person person = new Person();
    person.setUsername(username);
    person.hashPassword(password);
    person.setEmail(email);
    person.setFullname(fullname);
    person.setGroup(group);
    try
    {
      // save runs first, so the user reaches the in-memory Persons collection only if saving did
      // not throw.
      person.save();
      Persons.getInstance().add(person);

      // reload persons
      ReloadableManager.invalidate(decodeString11(""));

      // fill user project list and attach new user to specified project
      InfoException ie = null;
      // A failure to load the project list is held rather than thrown, so project attachment and
      // the mail still happen.
      try
      {
        person.loadProjectList();
      }
      catch (InfoException infoException)
      {
        ie = infoException;
      }
      String projectId = request.getParameter(decodeString11(""));
      String role = decodeString11("");
      Project project = null;
      if (projectId != null && projectId.length() > 0)
      {
        // attachProject returns null for an unknown or unpersisted project and also on any error,
        // so registration goes on without a project.
        project = this.attachProject(person, Project.getFromMemory(projectId), role);
      }
      if (newUserRegistered)
      {
        sendNewUserEmail(person, project, role, getRemoteAddr(request), getServerUrl(request));
      }

      // log in newly registered user
      if (person.getProjectList() == null)
      {
        // The held error is thrown only when no project list exists; if attachProject created one,
        // the error is dropped and login proceeds.
        if (ie != null)
          throw ie;
      }
      // The session is created only after saving and attaching have succeeded.
      HttpSession session = request.getSession();
      loginSession(session, request, person);
      response.sendRedirect(returnUrl);
    }
    catch (InfoException e)
    {
      String s_msg = e.getMessage();
      Log.info(new StringBuffer().append(decodeString11("")).append(s_msg).toString());
      // After a redirect the response is committed and forward would throw IllegalStateException,
      // so the method only logs.
      if (response.isCommitted()) {
        return;
      }

      request.setAttribute(decodeString11(""), s_msg);
      // The person may already be saved here, so a failure after save leaves the account stored
      // even though login did not happen.
      request.getRequestDispatcher(decodeString11("")).forward(request, response);
    }
    catch (Exception e)
    {
      String message = e.getMessage();
      Log.error(e);
      if (response.isCommitted()) {
        return;
      }

      request.setAttribute(decodeString11(""), message);
      request.getRequestDispatcher(decodeString11("")).forward(request, response);
    }
  }

  /**
   * Adds the person to the project's access list with the given role, invalidates that project's
   * reloadable entry, and records the project's id and name in the person's project list, creating
   * the list when absent. The project is also set as the person's current one. Returns the
   * project, or null on a null or unpersisted project or on any logged exception. Steps done
   * before an exception are kept.
   */
  private Project attachProject(Person person, Project project, String role)
  {
    try
    {
      if (project == null || (!project.isPersisted())) {
        return null;
      }
      Access access = project.getAccess();
      if (access != null)
      {
        access.selfAdd(person.getUsername(), role);
        ReloadableManager.invalidate(decodeString11(""), project.getId());
      }
      DynamicField dynamicField = person.getProjectList();
      if (dynamicField == null)
      {
        // A new list is created when loadProjectList left none, which also stops doPost from
        // rethrowing the held error.
        dynamicField = new DynamicField(decodeString11(""));
        person.setProjectList(dynamicField);
      }
      dynamicField.add(project.getId(), project.getName());
      person.setProject(project);
      return project;
    }
    catch (Exception e)
    {
      Log.error(e);
      return null;
    }
  }

  /**
   * Fills six placeholders in the default template and mails the result to the system
   * administrator. The name renders as username and fullname, e.g. jdoe and Jane Doe give "jdoe
   * (Jane Doe)"; the project renders as id and name the same way. Exceptions are logged and
   * swallowed, so a mail failure never stops registration.
   */
  private void sendNewUserEmail(Person person, Project project, String role, String ip, String url)
  {
    try
    {
      String subject = NewUserEmailTemplate.getDefault().getSubject();
      String body = NewUserEmailTemplate.getDefault().getBody();
      String name = new StringBuffer().append(person.getUsername()).append(' ').append('(').append(person.getFullname()).append(')').toString();
      String pro = "";
      if (project != null)
        pro = new StringBuffer().append(project.getId()).append(' ').append('(').append(project.getName()).append(')').toString();
      // Without a project the role is blanked, so the mail never reports a role on its own.
      if (project == null || (role == null))
        role = "";
      // Each replacement works on the result of the one before it.
      body = StringUtil.replace(body, decodeString11(""), name);
      body = StringUtil.replace(body, decodeString11(""), person.getEmail());
      body = StringUtil.replace(body, decodeString11(""), pro);
      body = StringUtil.replace(body, decodeString11(""), role);
      body = StringUtil.replace(body, decodeString11(""), ip);
      body = StringUtil.replace(body, decodeString11(""), url);
      Mailer.getMailer().send(SystemAdmin.getEmail(), subject, body, false);
    }
    catch (Exception e)
    {
      Log.error(e);
    }
  }

  // XORs each character with a key that cycles over five values
  private static String decodeString11(String text0)
  {
    char[] temp = text0.toCharArray();
    int length = temp.length;
    int i = 0;
    while (i < length)
    {
      int key;
      // The key depends only on the index modulo 5; index 7 gives 7 % 5 = 2, key 92.
      switch (i % 5)
      {
        case 0:  key = 47; break;
        case 1:  key = 20; break;
        case 2:  key = 92; break;
        case 3:  key = 124; break;
        default: key = 65; break;
      }
      // XOR with the same key restores the input, so one routine serves both directions.
      temp[i] = (char) (temp[i] ^ key);
      i++;
    }
    return new String(temp);
  }
}

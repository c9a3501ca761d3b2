/*
 * Handles every issue-form request at one endpoint. doPost reads an action parameter, sets at most
 * one mode flag, enforces the HTTP method and request validity, and resolves the person and
 * project. It then either writes a small text fragment (option lists, responsible lists, link
 * content, lock results) or redirects. When no special mode applies, it builds the issue and a
 * Trail entry from the request, saves them, and moves on to the next listed issue, the referring
 * page or the issue itself. IssueForm objects held in the session carry unsaved input across
 * redirects, and loadIssue reuses the session's cached issue.
 */
package com.normenix.servlet;

import com.normenix.bean.Access;
import com.normenix.bean.Attachment;
import com.normenix.bean.FieldID;
import com.normenix.bean.Issue;
import com.normenix.bean.IssueForm;
import com.normenix.bean.IssueList;
import com.normenix.bean.PermissionException;
import com.normenix.bean.Person;
import com.normenix.bean.Persons;
import com.normenix.bean.Project;
import com.normenix.bean.Query;
import com.normenix.bean.QueryUtil;
import com.normenix.bean.Schema;
import com.normenix.bean.Trail;
import com.normenix.util.BooleanUtil;
import com.normenix.util.DateFormatException;
import com.normenix.util.Field;
import com.normenix.util.HtmlParser;
import com.normenix.util.InfoException;
import com.normenix.util.Label;
import com.normenix.util.ListMaker;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Handles issue saving, copying, moving, locking, links and the list fragments requested by the issue form.
 */
public class IssueServlet extends BaseServlet {

  private static final String EMPTY = "";
  private static final String EMPTY_TEXT = "";
  /**
   * Joins two system property values and a third constant in that order. The result is placed
   * between a new note and the display name of the person who filed a report on behalf of another
   * author.
   */
  private static final String separator = new StringBuffer()
          .append(System.getProperty(decode("")))
          .append(System.getProperty(decode("")))
          .append(decode("")).toString();

  /**
   * GET requests use the same dispatch as POST; doPost itself refuses non-POST methods for the
   * modes that change data.
   */
  public void doGet(final HttpServletRequest r, final HttpServletResponse s) throws ServletException, IOException {
    doPost(r, s);
  }

  /**
   * Order matters: mode flags are parsed first, then the method and validity checks, then person
   * and project resolution, and only then does a single branch run and return. The issue save at
   * the end runs only when none of the earlier branches returned.
   */
  public void doPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
    final String ctx = getContextPath(request);
    // Starts from the context path; each branch appends a target and an encoded message, so
    // failures redirect to a message page.
    final StringBuffer messageUrl = new StringBuffer(ctx);
    // Passing false means no new session is created here; the possibly null session is handed on
    // to the helpers.
    final HttpSession session = request.getSession(false);

    boolean saveForm = false;
    boolean responsibles = false;
    boolean copy = false;
    boolean move = false;
    boolean editLinks = false;
    boolean options = false;
    boolean updateDetail = false;
    boolean lock = false;
    boolean unlock = false;
    boolean deleteLinks = false;
    boolean roleList = false;
    boolean ccList = false;
    boolean stateResponsibles = false;

    // A missing action, the save-form action and every other action each append their own suffix
    // to the message URL before any mode is chosen.
    final String action = request.getParameter(decode(""));
    if (action == null) {
      messageUrl.append(decode(""));
    } else if (action.equalsIgnoreCase(decode(""))) {
      saveForm = true;
      messageUrl.append(decode(""));
    } else {
      messageUrl.append(decode(""));
      // The else-if chain sets only the first matching flag. The two prefix tests come after all
      // the exact comparisons, so an exact name is matched before any prefix.
      if (action.equalsIgnoreCase(decode(""))) {
        responsibles = true;
      } else if (action.equalsIgnoreCase(decode(""))) {
        copy = true;
      } else if (action.equalsIgnoreCase(decode(""))) {
        move = true;
      } else if (action.equalsIgnoreCase(decode(""))) {
        lock = true;
      } else if (action.equalsIgnoreCase(decode(""))) {
        unlock = true;
      } else if (action.equalsIgnoreCase(decode(""))) {
        options = true;
      } else if (action.equalsIgnoreCase(decode(""))) {
        deleteLinks = true;
      } else if (action.equalsIgnoreCase(decode(""))) {
        roleList = true;
      } else if (action.equalsIgnoreCase(decode(""))) {
        ccList = true;
      } else if (action.equalsIgnoreCase(decode(""))) {
        stateResponsibles = true;
      } else if (action.startsWith(decode(""))) {
        editLinks = true;
      } else if (action.startsWith(decode(""))) {
        updateDetail = true;
      }
    }

    // Fragment requests skip isValidRequest. They, together with copy, move, link deletion, lock
    // and unlock, are also accepted by non-POST methods, so only saving and saving the form
    // require a POST.
    final boolean skipValidation = editLinks || responsibles || options || roleList || ccList || stateResponsibles;
    final boolean getAllowed = skipValidation || copy || move || deleteLinks || lock || unlock;

    if (!getAllowed && isNotPostMethod(request)) {
      methodNotAllowed(request, response);
      return;
    }
    if (!skipValidation && !isValidRequest(request, session)) {
      return;
    }

    // Fragment modes pass a page value to getPerson; all other modes pass null.
    String page = null;
    if (lock) {
      page = "";
    } else if (unlock) {
      page = "";
    } else if (responsibles) {
      page = decode("");
    } else if (options) {
      page = decode("");
    } else if (roleList) {
      page = decode("");
    } else if (ccList) {
      page = decode("");
    } else if (stateResponsibles) {
      page = decode("");
    }

    /* get person */
    final Person person = getPerson(session, request, response, page);
    // A null person ends the request here without writing anything further.
    if (person == null) {
      return;
    }

    final String projectId;
    final Project project;
    // Unlock reads the project straight from a parameter and does not call setProject. Every other
    // mode sets the person's project from the request and reads it back, redirecting with the
    // error text if that fails.
    if (unlock) {
      projectId = request.getParameter(decode(""));
      project = Project.getInstance(projectId);
    } else {
      try {
        setProject(session, person, request);
      } catch (Exception ee) {
        response.sendRedirect(messageUrl.append(encode(request, getMessageError(session, ee))).toString());
        return;
      }
      project = person.getProject();
      projectId = project.getId();
    }

    // A target equal to the current project is cleared, so a copy then takes the same-project
    // branch instead of the cross-project one.
    String targetProjectId = request.getParameter(decode(""));
    if (targetProjectId != null && targetProjectId.equals(projectId)) {
      targetProjectId = null;
    }

    // An id of zero stands for a new issue throughout the method. A missing parameter keeps that
    // value, while unparseable text is logged and shown in the error message.
    final String issueIdText = request.getParameter(decode(""));
    int id = 0;
    if (issueIdText != null) {
      try {
        id = StringUtil.toInt(issueIdText);
      } catch (final NumberFormatException e) {
        final String language = SessionUtil.getLanguage(session);
        final String error = StringUtil.replace(MessageCode.get(decode(""), language), issueIdText);
        Log.error(error);
        response.sendRedirect(messageUrl.append(encode(request, getMessageError(language, error))).toString());
        return;
      }
    }

    // Writes a select element for one field whose choices may depend on up to two parent fields
    // and their chosen values.
    if (options) {
      Issue iss = null;
      try {
        if (id != 0) {
          iss = loadIssue(session, project, id);
        }
      } catch (Exception ee) {
        // the options are listed without the issue values
      }

      String parentField = request.getParameter(decode(""));
      String parentValues = request.getParameter(decode(""));
      // An empty string in either the name or the values of a parent pair disables that whole
      // pair.
      if ((parentField != null && parentField.length() == 0) || (parentValues != null && parentValues.length() == 0)) {
        parentField = null;
        parentValues = null;
      }
      String parentField2 = request.getParameter(decode(""));
      String parentValues2 = request.getParameter(decode(""));
      if ((parentField2 != null && parentField2.length() == 0) || (parentValues2 != null && parentValues2.length() == 0)) {
        parentField2 = null;
        parentValues2 = null;
      }
      final String fieldName = request.getParameter(decode(""));

      String selected = null;
      Field field = null;
      String multiple = null;
      try {
        // When only the first pair is set, or neither is, the first pair is used (its values may
        // be null). Both pairs are used together when both are set, and the second pair alone
        // otherwise. Values of multi-select parents are split on ';', so "a;b" becomes {"a","b"}.
        // With two parents, arrays are used for both as soon as either parent is multi-select.
        if (parentValues2 == null) {
          if (parentValues != null && project.getField(parentField).isMultiSelectField()) {
            field = project.getField(fieldName, parentField, StringUtil.makeArray(parentValues, ';'));
          } else {
            field = project.getField(fieldName, parentField, parentValues);
          }
        } else if (parentValues != null) {
          if (!project.getField(parentField).isMultiSelectField() && !project.getField(parentField2).isMultiSelectField()) {
            field = project.getField(fieldName, parentField, parentValues, parentField2, parentValues2);
          } else {
            field = project.getField(fieldName, parentField, StringUtil.makeArray(parentValues, ';'),
                    parentField2, StringUtil.makeArray(parentValues2, ';'));
          }
        } else {
          if (project.getField(parentField2).isMultiSelectField()) {
            field = project.getField(fieldName, parentField2, StringUtil.makeArray(parentValues2, ';'));
          } else {
            field = project.getField(fieldName, parentField2, parentValues2);
          }
        }

        // A preselection is only worked out when the field does not resolve to exactly one value.
        // It is the issue's stored value, else the field's raw default. A field with no values
        // takes it as its only value, and a selection missing from the choices is dropped.
        final String[] value = field.getValue();
        if (value == null || value.length != 1) {
          selected = (iss == null) ? null : iss.get(fieldName);
          if (selected == null) {
            selected = project.getField(fieldName).getRawDefault();
          }
          if (selected != null) {
            if ((field.getValue() == null) || (field.getValue().length == 0)) {
              field.set(new String[] { selected });
            } else if (!field.contains(selected)) {
              selected = null;
            }
          }
        }
        if (project.getField(fieldName).isMultiSelectField()) {
          multiple = decode("");
        }
      } catch (Exception ee) {
        Log.error(new StringBuffer(decode("")).append(projectId).append(decode("")).append(parentField).append(':')
                .append(parentValues).append(decode("")).append(fieldName).toString(), ee);
      }

      // The opening tag gets the multiple marker only for multi-select fields; name and id are
      // both the quotation-escaped field name.
      setTextResponseContentType(request, response);
      final PrintWriter pw = response.getWriter();
      pw.print(decode(""));
      if (multiple != null) {
        pw.print(multiple);
      }
      pw.print(decode(""));
      pw.print(HtmlParser.escapeQuotation(fieldName));
      pw.print(decode(""));
      pw.print(HtmlParser.escapeQuotation(fieldName));
      pw.println(decode(""));

      final String current = (iss == null) ? null : iss.get(fieldName);
      // A new issue's single-select mandatory field gets an extra line before the options. An
      // issue with a stored value gets only the options. Otherwise the extra line appears only if
      // the field is mandatory in any state.
      if (iss == null && multiple == null && JspUtil.isFieldMandatory(fieldName, project, person, iss)) {
        pw.println(decode(""));
        pw.println(ListMaker.makeOptionList(field, selected));
        pw.println(decode(""));
        return;
      }
      if (current != null) {
        pw.println(ListMaker.makeOptionList(field, selected));
        pw.println(decode(""));
        return;
      }
      if (JspUtil.isFieldEverMandatory(fieldName, project)) {
        pw.println(decode(""));
      }
      pw.println(ListMaker.makeOptionList(field, selected));
      pw.println(decode(""));
      return;
    }

    // The role list needs no issue, while the CC and state-responsible lists load it. Any failure
    // is logged (InfoException as a warning, others as errors) and answered with status 304
    // instead of a body.
    if (roleList || ccList || stateResponsibles) {
      try {
        Issue iss = null;
        if (!roleList) {
          iss = loadIssue(session, project, id);
        }
        final String role = request.getParameter(decode(""));
        final Access access = project.getAccess();

        setTextResponseContentType(request, response);
        final PrintWriter pw = response.getWriter();
        if (roleList) {
          pw.print(HtmlParser.escapeTag(access.getBaseRoleList(role)));
          return;
        }
        if (ccList) {
          // A configured maximum of zero is replaced by 5 before it is printed into the opening
          // markup.
          int maxLength = project.getFieldMaxLength(decode(""));
          if (maxLength == 0) {
            maxLength = 5;
          }
          pw.print(decode(""));
          pw.print(maxLength);
          pw.print(decode(""));
          // Only the first element of the array returned by getCCFields is rendered, with nothing
          // preselected.
          pw.print(ListMaker.makeOptionList((iss.getCCFields(person.getRoles(), role))[0], null));
          pw.print(decode(""));
          return;
        }
        if (stateResponsibles) {
          // Falls back to the issue's current state when the request gives no state or an empty
          // one.
          String state = request.getParameter(Schema.STATE);
          if (state == null || state.length() == 0) {
            state = iss.get(Schema.STATE);
          }
          final String selected = request.getParameter(decode(""));
          pw.print(decode(""));
          pw.print(ListMaker.makeOptionList(access.getResponsibles(state, person.getRoles(), person.getUsername(), role), selected));
          pw.print(decode(""));
        }
      } catch (final InfoException ie) {
        Log.warn(new StringBuffer().append(decode("")).append(project.getId()).append(decode("")).append(ie.getMessage()).toString());
        response.setStatus(304);
      } catch (final Exception ee) {
        Log.error(new StringBuffer().append(decode("")).append(project.getId()).toString(), ee);
        response.setStatus(304);
      }
      return;
    }

    // Answers with the list of possible responsibles for a state, or with a single fixed entry,
    // and preselects an assignee.
    if (responsibles) {
      try {
        final Issue iss = loadIssue(session, project, id);
        final Access access = project.getAccess();
        final String state = request.getParameter(Schema.STATE);
        String role = request.getParameter(decode(""));
        // An empty role becomes null. A role starting with '0' is replaced by a base value read
        // from the issue.
        if (role != null) {
          if (role.length() == 0) {
            role = null;
          } else if (role.charAt(0) == '0') {
            role = iss.getBase(decode(""));
          }
        }
        final String fixed = request.getParameter(decode(""));
        // The fixed flag is accepted either as boolean text or in flag form.
        final boolean single = BooleanUtil.getBoolean(fixed, false) || BooleanUtil.getFlagAsBoolean(fixed, false);

        String assignee = request.getParameter(decode(""));
        // An empty assignee, or one equal to the placeholder value, counts as none.
        if (assignee != null && (assignee.length() == 0 || assignee.equals(decode("")))) {
          assignee = null;
        }

        /* default selection */
        final Trail lastTrail = iss.getLastTrail();
        final String lastResponsible = (lastTrail == null) ? null : lastTrail.get(decode(""));
        final String defaultAssignee = (state != null) ? iss.defaultAssignee(state, null) : null;
        // The state's default assignee wins when one exists or when the list is fixed. If the
        // result is missing or not valid for the state, the last trail's responsible is used, and
        // if that is null too, the current user is used when valid. For example, with no default,
        // an invalid requested user and last responsible X, the answer is X.
        if (single || defaultAssignee != null) {
          assignee = defaultAssignee;
        }
        if (assignee == null || !access.isUserValid(assignee,
                new String[] { decode(""), decode(""), decode(""), decode("") }, state)) {
          assignee = lastResponsible;
        }
        if (assignee == null && access.isUserValid(person.getUsername(),
                new String[] { decode(""), decode(""), decode(""), decode("") }, state)) {
          assignee = person.getUsername();
        }

        setTextResponseContentType(request, response);
        final PrintWriter pw = response.getWriter();
        // A fixed list prints a single option with the escaped username and full name; otherwise
        // the full list is printed with the assignee preselected.
        if (single) {
          pw.print(decode(""));
          pw.print(decode(""));
          pw.print(HtmlParser.escapeQuotation(assignee));
          pw.print(decode(""));
          pw.print(HtmlParser.escapeTag(access.getFullname(assignee)));
          pw.print(decode(""));
          pw.print(decode(""));
          return;
        }
        pw.print(decode(""));
        pw.print(ListMaker.makeOptionList(access.getResponsibles(state, person.getRoles(), person.getUsername(), role), assignee));
        pw.print(decode(""));
      } catch (final InfoException ie) {
        Log.warn(new StringBuffer().append(decode("")).append(project.getId()).append(decode("")).append(ie.getMessage()).toString());
        response.setStatus(304);
      } catch (final Exception ee) {
        Log.error(new StringBuffer().append(decode("")).append(project.getId()).toString(), ee);
        response.setStatus(304);
      }
      return;
    }

    // check permission to save
    if (!editLinks && !person.saveAllowed(id)) {
      response.sendRedirect(messageUrl.append(encode(request,
              StringUtil.replace(MessageCode.get(decode(""), SessionUtil.getLanguage(session)), issueIdText))).toString());
      return;
    }

    IssueForm form = null;
    // A given form id must name a session form that matches this project and issue, or the request
    // ends with an error naming #id. Without a form id, the index comes from a parameter, and
    // unparseable text leaves it at -1.
    final String formId = request.getParameter(decode(""));
    int index = -1;
    if (formId != null) {
      form = SessionUtil.getIssueForm(session, formId);
      if ((form != null) && form.matches(formId, projectId, id)) {
        index = form.getIndex();
      } else {
        final String error = MessageCode.get(decode(""), SessionUtil.getLanguage(session));
        response.sendRedirect(messageUrl.append(encode(request,
                new StringBuffer(error).append(' ').append('#').append(id).toString())).toString());
        return;
      }
    } else {
      final String indexText = request.getParameter(decode(""));
      if (indexText != null) {
        try {
          index = Integer.parseInt(indexText);
        } catch (final NumberFormatException e) {
        }
      }
    }

    // The issue URL ends right after '=' so that each branch can append the issue id it needs.
    final StringBuffer issueUrl = new StringBuffer(ctx).append(decode("")).append(projectId).append('&').append(decode("")).append('=');
    final String refer = request.getParameter(decode(""));

    // For action text "p:f:o", start is 2 and end is 3, which gives reference field "f" and object
    // field "o". Without two colons in that order, the branch only returns to the requestor.
    if (editLinks) {
      final int start = action.indexOf(':') + 1;
      final int end = action.indexOf(':', start);

      // control links edit mode using forms
      if ((start > 0) && (end > start)) {
        final String linkReferenceField = action.substring(start, end);
        final String fromObjectName = action.substring(end + 1);
        // The request values are stored in a session form first so they survive the detour to the
        // link pages.
        final IssueForm linkForm = getOrCreateIssueForm(session, form, project, id, index);
        linkForm.setCurrentObjectField(fromObjectName);
        setFormFromRequest(linkForm, request);
        final String linkFormId = linkForm.getId();
        String linkIds = linkForm.get(fromObjectName);
        if (linkIds != null) {
          linkIds = linkIds.trim();
        }

        // Existing link ids send the request, with ids, reference field and form id as attributes,
        // to a page by forward. With no links, the browser is redirected with the reference field
        // and form id as query parameters.
        if ((linkIds != null) && (linkIds.length() > 0)) {
          request.setAttribute(decode(""), linkIds);
          request.setAttribute(decode(""), linkReferenceField);
          request.setAttribute(decode(""), linkFormId);
          request.getRequestDispatcher(decode("")).forward(request, response);
          return;
        }

        final StringBuffer url = new StringBuffer(ctx);
        url.append(decode("")).append('?').append(decode("")).append('=').append(linkReferenceField).append('&')
                .append(decode("")).append('=').append(linkFormId);
        response.sendRedirect(url.toString());
        return;
      }

      // The requestor is called even when loading failed, in which case the issue passed is null.
      if (refer != null) {
        Issue iss = null;
        try {
          iss = loadIssue(session, project, id);
        } catch (final Exception ee) {
          Log.error(new StringBuffer(decode("")).append(projectId).append(':').append(id).toString(), ee);
        }
        returnToRequestor(session, ctx, response, refer, new Integer(id), iss);
      }
      return;
    }

    // Needs a field id, a non-empty set of numbers and either an issue id or a form. Links kept
    // only in the form are removed there; otherwise they are removed from the stored issue when
    // its id is positive.
    if (deleteLinks) {
      final String fieldId = request.getParameter(decode(""));
      final Set linked = QueryUtil.parseNumbers(request.getParameter(decode("")));
      String content = null;
      if ((fieldId != null) && (linked != null) && !linked.isEmpty() && ((id != 0) || (form != null))) {
        final String linkingObjectId = project.getField(fieldId).getObjectId();
        if (linkingObjectId != null) {
          if ((form != null) && form.isLinksInFormOnly()) {
            form.deleteLinks(fieldId, linked);
            content = JspUtil.getObjectFieldContent(Label.getInstance(SessionUtil.getLanguage(session)), person.getRoles(),
                    linkingObjectId, form.getLinks(fieldId));
          } else if (id > 0) {
            try {
              final Issue iss = loadIssue(session, project, id);
              iss.deleteLinks(fieldId, linked);
              content = JspUtil.getObjectFieldContent(Label.getInstance(SessionUtil.getLanguage(session)), person.getRoles(),
                      linkingObjectId, iss.getLinks(fieldId));
            } catch (final Exception ee) {
              Log.error(new StringBuffer(decode("")).append(projectId).append(':').append(id).toString(), ee);
            }
          }
        }
      }

      // The rendered link content is written back; when nothing could be rendered the answer is
      // status 304 without a body.
      if (content != null) {
        setTextResponseContentType(request, response);
        response.getWriter().print(content);
        return;
      }

      response.setStatus(304);
      return;
    }

    // Resetting the id to 0 makes the new form describe a new issue carrying the copied values;
    // the browser is sent to that form.
    if (copy && targetProjectId == null) {
      final Issue iss;
      try {
        iss = loadIssue(session, project, id);
      } catch (final Exception ee) {
        response.sendRedirect(messageUrl.append(encode(request, getMessageError(session, ee))).toString());
        return;
      }
      /* copy into a new form of the same project */
      iss.setId(0);
      final IssueForm newForm = createIssueForm(session, iss);
      final StringBuffer url = new StringBuffer(ctx).append(decode("")).append('?').append(decode("")).append('=').append(newForm.getId());
      if (refer != null) {
        url.append('&').append(decode("")).append('=').append(refer);
      }
      response.sendRedirect(url.toString());
      return;
    }

    // setProject switches to the target before loading, but loading still uses the source project
    // captured earlier. The result is cached under the target project, and the redirect appends
    // the current time.
    if (targetProjectId != null && (move || copy)) {
      final Issue iss;
      try {
        setProject(session, person, targetProjectId);
        iss = loadIssue(session, project, id);
        if (move) {
          iss.move(person, targetProjectId);
        } else {
          iss.copy(person, targetProjectId);
        }
      } catch (final Exception ee) {
        response.sendRedirect(messageUrl.append(encode(request, getMessageError(session, ee))).toString());
        return;
      }
      SessionUtil.setIssue(session, targetProjectId, iss);
      response.sendRedirect(new StringBuffer(ctx).append(decode("")).append(targetProjectId).append('&').append(decode("")).append('=')
              .append(iss.getId()).append(decode("")).append(System.currentTimeMillis()).toString());
      return;
    }

    // Stores the request values in a session form, created if needed, and redirects to the form
    // page by its id.
    if (saveForm) {
      form = getOrCreateIssueForm(session, form, project, id, index);
      setFormFromRequest(form, request);
      final String savedFormId = form.getId();
      final StringBuffer url = new StringBuffer(ctx).append(decode("")).append(savedFormId);
      if (refer != null) {
        url.append('&').append(decode("")).append('=').append(refer);
      }
      response.sendRedirect(url.toString());
      return;
    }

    // Rewrites the detail of the issue's last trail entry; an existing issue is required.
    if (updateDetail) {
      String value = null;
      Issue iss = null;
      if (id != 0) {
        try {
          iss = loadIssue(session, project, id);
        } catch (final Exception ee) {
          response.sendRedirect(messageUrl.append(encode(request, getMessageError(session, ee))).toString());
          return;
        }
      }
      if (iss == null) {
        response.sendRedirect(messageUrl.append(encode(request, decode(""))).toString());
        return;
      }

      // A missing or blank detail is replaced by one of two constant values before the update.
      String detail = request.getParameter(decode(""));
      if (detail == null) {
        detail = decode("");
      } else if (detail.trim().length() == 0) {
        detail = decode("");
      }

      final Trail lastTrail = iss.getLastTrail();
      try {
        lastTrail.updateDetail(detail);
      } catch (final ConcurrentModificationException cme) {
        issueUrl.append(iss.getId());
        if (form != null) {
          issueUrl.append('&').append(decode("")).append('=').append(form.getId());
        }
        if (refer != null) {
          issueUrl.append('&').append(decode("")).append('=').append(refer);
        }
        if (index > -1) {
          issueUrl.append(decode("")).append(index);
        }
        final String messageWarn = getMessageWarn(session, cme);
        issueUrl.append(decode("")).append(encode(request, messageWarn));
        response.sendRedirect(issueUrl.toString());
        return;
      } catch (final InfoException ie) {
        Log.info(new StringBuffer().append(decode("")).append(ie.getMessage()).toString());
        value = getMessageWarn(session, ie);
      } catch (final Exception ee) {
        value = getMessageError(session, ee);
        Log.error(decode(""), ee);
      }

      // On the normal path the redirect includes the current time, and a message only when
      // isErrorMessage accepts it.
      issueUrl.append(iss.getId());
      if (refer != null) {
        issueUrl.append('&').append(decode("")).append('=').append(refer);
      }
      if (index > -1) {
        issueUrl.append(decode("")).append(index);
      }
      issueUrl.append(decode("")).append(System.currentTimeMillis());
      if (isErrorMessage(session, value)) {
        issueUrl.append(decode("")).append(encode(request, value));
      }
      response.sendRedirect(issueUrl.toString());
      return;
    }

    // The lock is written only when this user does not hold it yet. The session remembers the
    // issue only if this user holds the lock afterwards. The body is empty on success, or the
    // escaped exception message.
    if (lock && id != 0) {
      String result;
      try {
        final Issue iss = loadIssue(session, project, id);
        if (iss.getLockedBy() == null || !iss.getLockedBy().equals(person.getUsername())) {
          iss.setLockedBy(person.getUsername());
          iss.setLockedDate(System.currentTimeMillis());
          iss.lock();
        }
        if (iss.getLockedBy() != null && iss.getLockedBy().equals(person.getUsername())) {
          SessionUtil.setIssueLocked(session, projectId, iss);
        }
        result = "";
      } catch (final InfoException ie) {
        result = HtmlParser.escapeAlert(ie.getMessage());
      } catch (final Exception ee) {
        result = HtmlParser.escapeAlert(ee.getMessage());
        Log.error(decode(""), ee);
      }
      setTextResponseContentType(request, response);
      response.getWriter().print(result);
      return;
    }

    // Takes the remembered issue out of the session and clears the lock only when this user holds
    // it; no body is written.
    if (unlock && id != 0) {
      try {
        final Issue iss = SessionUtil.removeIssueLocked(session, projectId, id);
        if (iss != null && person.getUsername().equals(iss.getLockedBy())) {
          iss.setLockedBy(null);
          iss.lock();
        }
        setTextResponseContentType(request, response);
      } catch (final InfoException ie) {
        HtmlParser.escapeAlert(ie.getMessage());
      } catch (final Exception ee) {
        HtmlParser.escapeAlert(ee.getMessage());
        Log.error(decode(""), ee);
      }
      return;
    }

    /* save the issue */
    Issue iss = null;
    if (id != 0) {
      try {
        iss = loadIssue(session, project, id);
      } catch (final Exception ee) {
        response.sendRedirect(messageUrl.append(encode(request, getMessageError(session, ee))).toString());
        return;
      }
    }

    boolean autoAssigned = false;
    // The auto-assigned state is read before any field is updated from the request.
    if (iss == null) {
      iss = new Issue(project);
    } else {
      autoAssigned = iss.isAutoAssigned();
    }

    final String language = SessionUtil.getLanguage(session);
    final Label label = Label.getInstance(language);

    final String subject = request.getParameter(decode(""));
    // A subject is required whenever the issue has not been saved yet.
    if (id == 0 || iss.getId() == 0) {
      if (subject == null || subject.trim().length() == 0) {
        response.sendRedirect(messageUrl.append(encode(request,
                StringUtil.replace(MessageCode.get(decode(""), language), label.get(decode(""), projectId)))).toString());
        return;
      }
    }
    if (subject != null) {
      iss.update(decode(""), subject);
    }

    String notes = request.getParameter(decode(""));
    // Notes are required for an unsaved issue. For a saved one, blank notes become null, which
    // means no new trail entry is started.
    if (notes == null || notes.trim().length() == 0) {
      if (id == 0) {
        final String fieldLabel = label.get(decode(""), projectId);
        response.sendRedirect(messageUrl.append(encode(request,
                StringUtil.replace(MessageCode.get(decode(""), language), fieldLabel))).toString());
        return;
      }
      if (iss.getId() == 0) {
        final String fieldLabel = label.get(decode(""), projectId);
        response.sendRedirect(messageUrl.append(encode(request,
                StringUtil.replace(MessageCode.get(decode(""), language), fieldLabel))).toString());
        return;
      }
      notes = null;
    }

    final Trail lastTrail = (iss.getId() == 0) ? null : iss.getLastTrail();
    Trail trail = null;
    // Without notes, a clone of the last trail keeps its id, so saving revises the last entry
    // instead of appending a new one.
    if (notes == null && lastTrail != null) {
      trail = (Trail) lastTrail.clone();
      trail.setId(lastTrail.getId());
    }
    if (trail == null) {
      trail = new Trail(iss);
    }

    // With no author given, the current user is the author. For a new issue filed for someone
    // else, the current person's display text is kept for the note. For an existing issue, the
    // author value goes into an issue field and the trail author reverts to the current user.
    String author = request.getParameter(decode(""));
    String display = null;
    if (author == null || author.trim().length() == 0) {
      author = person.getUsername();
    } else if (iss.getId() == 0) {
      if (!author.equals(person.getUsername())) {
        display = person.getDisplay();
      }
    } else {
      iss.update(decode(""), author);
      author = person.getUsername();
    }

    // A new note records its author. A reused entry written by someone else has its notes author
    // updated, and any failure is only logged.
    if (notes != null) {
      trail.set(decode(""), author);
    } else if (trail.getId() != 0 && !person.getUsername().equals(trail.get(decode("")))) {
      try {
        trail.updateNotes(author);
      } catch (final Exception ee) {
        Log.error(decode(""), ee);
      }
    }

    // For example, note "Broken" becomes "Broken", then the separator, then the filer's display
    // text.
    if (notes != null && display != null) {
      notes = new StringBuffer(notes).append(separator).append(display).toString();
    }
    if (notes != null) {
      trail.set(decode(""), notes);
    }

    String assignee = request.getParameter(decode(""));
    if (assignee != null && assignee.length() == 0) {
      assignee = null;
    }

    final Map map = getParameterMap(request);

    // A new issue starts in the project's new state. When no assignee was chosen (or the
    // placeholder was), a field is first set to the author and then the default assignee for that
    // state is computed.
    if (lastTrail == null) {
      trail.set(Schema.STATE, project.getNewState());
      if (assignee == null || decode("").equalsIgnoreCase(assignee)) {
        iss.set(decode(""), author);
        assignee = iss.defaultAssignee(project.getNewState(), map);
      }
      trail.set(decode(""), assignee);
    } else {
      // An existing issue starts from the last entry's state and responsible, and trail.set then
      // applies the requested state change for the user's roles. A PermissionException ends the
      // request with a message.
      trail.set(Schema.STATE, lastTrail.get(Schema.STATE));
      trail.set(decode(""), lastTrail.get(decode("")));
      try {
        trail.set(person.getRoles(), trail.get(Schema.STATE), request.getParameter(Schema.STATE),
                trail.get(decode("")), assignee, autoAssigned);
      } catch (PermissionException pe) {
        final String error = MessageCode.get(decode(""), language);
        response.sendRedirect(messageUrl.append(encode(request, error)).toString());
        Log.info(error);
        return;
      }
      applyIssueNoEmailFlag(request, iss, decode(""));
    }

    // The parameter map gets the resulting state so that the field values computed next see the
    // state after the transition.
    map.put(Schema.STATE, new String[] { trail.get(Schema.STATE) });

    // Field ids 0 to 60: object fields take links from the raw parameter, the others take values
    // from getNewValue. A bad date aborts the save, and each non-object field also has its
    // no-email flag set from a companion parameter.
    for (int i = 0; i < 61; i++) {
      final String name = FieldID.getName(i);
      if (project.getField(name).isObjectField()) {
        iss.addLinks(name, request.getParameter(name));
      } else {
        try {
          iss.update(name, getNewFieldValue(iss, name, map));
        } catch (final DateFormatException dfe) {
          response.sendRedirect(messageUrl.append(encode(request, getMessageError(session, dfe))).toString());
          return;
        }
        applyIssueNoEmailFlag(request, iss, name);
      }
    }

    // The disable-mail parameter turns off all mail; otherwise the restricted groups and the no-CC
    // flag come from the request.
    boolean disableMail = false;
    if (request.getParameter(decode("")) != null) {
      disableMail = true;
      iss.disableEmail();
    } else {
      iss.setRestrictedEmailGroups(request.getParameterValues(decode("")));
      iss.setNoEmailToCC(request.getParameter(decode("")) != null);
    }

    // Blank text parameters are stored as null rather than as whitespace.
    String text = request.getParameter(decode(""));
    if (text != null && text.trim().length() == 0) {
      text = null;
    }
    iss.set(decode(""), text);

    String text2 = request.getParameter(decode(""));
    if (text2 != null && text2.trim().length() == 0) {
      text2 = null;
    }
    iss.set(decode(""), text2);

    // State is left out because it was set above; bad dates in these trail fields are ignored
    // instead of aborting.
    for (int i = 0; i < Schema.TRAIL_FIELDS.length; i++) {
      final String name = Schema.TRAIL_FIELDS[i];
      if (!name.equals(Schema.STATE)) {
        try {
          trail.set(name, getNewFieldValue(iss, name, map));
        } catch (final DateFormatException dfe) {
        }
      }
    }

    // Numbered trail fields 1 to 60 are built from a prefix plus the number; here a bad date
    // aborts with a redirect.
    for (int i = 1; i <= 60; i++) {
      final String name = new StringBuffer().append(decode("")).append(i).toString();
      try {
        trail.set(name, getNewFieldValue(iss, name, map));
      } catch (final DateFormatException dfe) {
        response.sendRedirect(messageUrl.append(encode(request, getMessageError(session, dfe))).toString());
        return;
      }
      applyIssueNoEmailFlag(request, iss, name);
    }

    String cc = request.getParameter(decode(""));
    if (cc != null && cc.trim().length() == 0) {
      cc = null;
    }
    iss.set(decode(""), cc);

    // Recipients start from the CC text and may gain the author's address below.
    StringBuffer recipients = (cc == null) ? null : new StringBuffer(cc);

    /* a report made for someone else is copied to that person */
    if (display != null) {
      // Alias users get no copy. An address is only added when it is not already a substring of
      // the CC text, so "a@x" plus "b@y" gives "a@x;b@y".
      final String email = Persons.getInstance().isAliasUser(author) ? null : project.getAccess().getEmail(author);
      if (email != null) {
        if (cc == null) {
          recipients = new StringBuffer(email);
        } else if (cc.indexOf(email) == -1) {
          recipients.append(';').append(email);
        }
      }
    }
    final String recipient = trail.get(decode(""));

    // When the recipient is null or starts with either prefix, a marker is put in front of the
    // recipients: the disable-mail marker alone or followed by a space and the list, or, when CC
    // mail is suppressed and recipients exist, the other marker.
    if (recipient == null || recipient.startsWith(decode("")) || recipient.startsWith(decode(""))) {
      if (disableMail) {
        if (recipients == null) {
          recipients = new StringBuffer(decode(""));
        } else {
          recipients.insert(0, ' ').insert(0, decode(""));
        }
      } else if (recipients != null && iss.getNoEmailToCC()) {
        recipients.insert(0, ' ').insert(0, decode(""));
      }
    }

    final String value = (recipients == null) ? null : recipients.toString();
    trail.set(decode(""), value);
    iss.setCC(request.getParameterValues(decode("")));

    // Attachment files and form links are moved onto the trail and issue before the trail is
    // added, so the mandatory check sees them.
    if (form != null) {
      final Attachment attachment = form.getAttachment();
      if (attachment != null) {
        trail.setFiles(attachment.getFiles());
      }
      form.updateIssueLinks(iss);
    }
    iss.addTrail(trail);

    // Every mandatory field left empty is listed by its label, joined with ", " (for example "A,
    // B"), and the save is abandoned.
    final Set fields = iss.getNullMandatoryFields();
    if (fields != null) {
      StringBuffer names = null;
      final Iterator iterator = fields.iterator();
      while (iterator.hasNext()) {
        final String name = (String) iterator.next();
        if (names == null) {
          names = new StringBuffer();
        } else {
          names.append(',').append(' ');
        }
        names.append(label.get(name, projectId));
      }
      final String error = MessageCode.get(decode(""), language);
      response.sendRedirect(messageUrl.append(encode(request, StringUtil.replace(error, names.toString()))).toString());
      return;
    }

    String message;
    try {
      // On success the session form is discarded, and the saved message gets a link to the issue,
      // with referrer and index, in place of its placeholder.
      iss.setSignature(person.getSignature());
      iss.save();
      if (form != null) {
        SessionUtil.removeIssueForm(session, form.getId());
      }
      final String saved = MessageCode.get(decode(""), language);
      final StringBuffer link = new StringBuffer().append(decode("")).append(projectId).append('&').append(decode("")).append('=')
              .append(iss.getId());
      if (refer != null) {
        link.append('&').append(decode("")).append('=').append(refer);
      }
      if (index > -1) {
        link.append(decode("")).append(index);
      }
      link.append('"').append('>').append(iss.getId()).append(decode(""));
      message = StringUtil.replace(saved, link.toString());
    } catch (final ConcurrentModificationException cme) {
      /* keep the entered values in a form and send the user back to it */
      final IssueForm retryForm = getOrCreateIssueForm(session, form, project, id, index);
      // The disable-mail choice is stored with a non-empty value so that it is present again in
      // the retry form.
      retryForm.set(iss);
      if (disableMail) {
        retryForm.set(decode(""), " ");
      }
      issueUrl.append(iss.getId()).append('&').append(decode("")).append('=').append(retryForm.getId());
      if (refer != null) {
        issueUrl.append('&').append(decode("")).append('=').append(refer);
      }
      if (index > -1) {
        issueUrl.append(decode("")).append(index);
      }
      final String messageWarn = getMessageWarn(session, cme);
      issueUrl.append(decode("")).append(encode(request, messageWarn));
      response.sendRedirect(issueUrl.toString());
      return;
    } catch (final InfoException ie) {
      Log.info(new StringBuffer().append(decode("")).append(ie.getMessage()).toString());
      message = getMessageWarn(session, ie);
    } catch (final Exception ee) {
      message = getMessageError(session, ee);
      Log.error(decode(""), ee);
    }

    final String browseMode = person.getBrowseMode();
    // A browse mode containing '2' keeps the user on the issue, as do failures. Otherwise, the
    // index moves one step forward.
    if ((browseMode == null || browseMode.indexOf('2') == -1) && !isErrorMessage(session, message)) {
      /* move on to the next issue of the list, or back to the referring page */
      int nextId = 0;
      index++;
      int position = index;
      // With mode '1', the next list entry is taken when it belongs to this project; reaching the
      // end wraps around. For example, with 5 entries and index 4, the position becomes 5, which
      // equals the size and turns into 0.
      if (browseMode != null && browseMode.indexOf('1') != -1 && !isErrorMessage(session, message) && position > 0) {
        final IssueList issueList = SessionUtil.getIssueList(session, projectId);
        if (issueList != null && issueList.size() > 1 && position <= issueList.size()) {
          if (position == issueList.size()) {
            position = 0;
          }
          if (projectId.equals(issueList.getProjectId(position))) {
            nextId = issueList.getId(position);
          }
        }
      }

      if (nextId != 0) {
        // The position is shifted by the list update's result, which is -1 when the saved issue
        // dropped out of the list; a resulting -1 is raised to 0.
        position += updateIssueListInSession(session, person, project, iss);
        if (position == -1) {
          position++;
        }
        issueUrl.append(nextId);
        if (refer != null) {
          issueUrl.append('&').append(decode("")).append('=').append(refer);
        }
        issueUrl.append(decode("")).append(position);
        response.sendRedirect(issueUrl.toString());
        return;
      }

      // Without a next issue, the user returns to the referring URL, or to the message page when
      // there is none. The joining text depends on whether the URL already has a '?'.
      final String referUrl = SessionUtil.getReferUrl(session, projectId, refer);
      if (referUrl == null) {
        response.sendRedirect(messageUrl.append(encode(request, message)).toString());
        return;
      }
      final StringBuffer back = new StringBuffer(referUrl);
      if (referUrl.indexOf('?') != -1) {
        back.append(decode(""));
      } else {
        back.append(decode(""));
      }
      if (!isErrorMessage(session, message)) {
        updateIssueListInSession(session, person, project, iss);
      }
      response.sendRedirect(back.append(encode(request, message)).toString());
      return;
    }

    // Staying on the issue: the saved issue is cached in the session, and a message is appended
    // only when it is an error.
    issueUrl.append(iss.getId());
    if (refer != null) {
      issueUrl.append('&').append(decode("")).append('=').append(refer);
    }
    if (index > -1) {
      issueUrl.append(decode("")).append(index);
    }
    issueUrl.append(decode("")).append(System.currentTimeMillis());
    if (isErrorMessage(session, message)) {
      issueUrl.append(decode("")).append(encode(request, message));
    }
    SessionUtil.setIssue(session, projectId, iss);
    response.sendRedirect(issueUrl.toString());
  }

  /**
   * A missing form is created with the list index and registered in the session under its own id.
   * For an existing issue, the form's link map is refreshed from the issue, and load failures are
   * only logged.
   */
  private IssueForm getOrCreateIssueForm(final HttpSession session, IssueForm form, final Project project, final int id, final int index)  {
    if (form == null) {
      form = new IssueForm(project, id);
      form.setIndex(index);

      SessionUtil.setIssueForm(session, form.getId(), form);
    }

    if (id != 0) {
      try {
        final Issue iss = loadIssue(session, project, id);
        if (iss != null) {
          form.setIssueLinkMap(iss);
        }
      } catch (final InfoException ie) {
        Log.error(new StringBuffer(decode("")).append(project.getId()).append(':').append(id).append('.').append(' ')
                .append(ie.getMessage()).toString());
      } catch (final Exception ee) {
        Log.error(new StringBuffer(decode("")).append(project.getId()).append(':').append(id).toString(), ee);
      }
    }
    return form;
  }

  private IssueForm createIssueForm(final HttpSession session, final Issue iss)  {
    final IssueForm form = new IssueForm(iss);
    SessionUtil.setIssueForm(session, form.getId(), form);
    return form;
  }

  /**
   * Copies the same parameter groups that the save path reads into the form as raw strings: 61
   * field ids, trail fields, 60 numbered fields, CC values and several single values. A missing or
   * non-numeric lock count leaves the form's count unchanged.
   */
  private void setFormFromRequest(final IssueForm form, final HttpServletRequest request) {
    form.set(decode(""), request.getParameter(decode("")));

    String fileName;

    for (int i = 0; i < 61; i++) {
      fileName = FieldID.getName(i);
      form.set(fileName, request.getParameter(fileName));
      applyFormNoEmailFlag(request, form, fileName);
    }

    for (int i = 0; i < Schema.TRAIL_FIELDS.length; i++) {
      fileName = Schema.TRAIL_FIELDS[i];
      form.set(fileName, request.getParameter(fileName));
    }

    for (int i = 1; i <= 60; i++) {
      fileName = new StringBuffer().append(decode("")).append(i).toString();
      form.set(fileName, request.getParameter(fileName));
      applyFormNoEmailFlag(request, form, fileName);
    }

    String fileId = request.getParameter(decode(""));
    form.set(decode(""), fileId);

    String fieldName = request.getParameter(decode(""));
    form.set(decode(""), fieldName);

    form.setCC(request.getParameterValues(decode("")));

    form.set(decode(""), request.getParameter(decode("")));
    form.set(decode(""), request.getParameter(decode("")));
    form.set(decode(""), request.getParameter(decode("")));
    form.set(decode(""), request.getParameter(decode("")));
    form.set(decode(""), request.getParameter(decode("")));
    applyFormNoEmailFlag(request, form, decode(""));
    form.set(decode(""), request.getParameter(decode("")));
    try {
      form.setLockCount(Integer.parseInt(request.getParameter(decode(""))));
    } catch (final Exception e) {
    }
  }

  /**
   * The session's cached issue is reused only when both its id and its project match. Otherwise, a
   * positive id is loaded from storage and zero gives a fresh unsaved issue. Other ids return the
   * session value as it is.
   */
  private Issue loadIssue(final HttpSession session, final Project project, final int id) throws Exception {
    final String projectId = project.getId();

    Issue iss = SessionUtil.getIssue(session, projectId);
    if (iss == null || iss.getId() != id ||
            iss.getProjectId() == null || !iss.getProjectId().equals(projectId)) {
      if ((projectId != null) && id > 0) {
        iss = Issue.load(project, id);
      } else if (id == 0) {
        iss = new Issue(project);
      }
    }
    return iss;
  }

  private String getNewFieldValue(final Issue iss, final String fieldName, final Map parameters) throws DateFormatException {
    return iss.getNewValue(fieldName, parameters);
  }

  /**
   * The companion parameter is the field name plus a suffix. Its absence resets the flag to false,
   * so each submission sets it afresh.
   */
  private void applyIssueNoEmailFlag(final HttpServletRequest request, final Issue iss, final String fieldName) {
    if (request.getParameter(fieldName + decode("")) != null) {
      iss.setNoEmailToResponsible(fieldName, true);
    } else {
      iss.setNoEmailToResponsible(fieldName, false);
    }
  }

  private void applyFormNoEmailFlag(final HttpServletRequest request, final IssueForm form, final String fieldName) {
    if (request.getParameter(fieldName + decode("")) != null) {
      form.setNoEmailToResponsible(fieldName, true);
    } else {
      form.setNoEmailToResponsible(fieldName, false);
    }
  }

  /**
   * Keeps the session's cached result list in step with a saved issue and returns 0, or -1 when
   * the issue was removed. Nothing changes without both a list and a query.
   */
  private int updateIssueListInSession(final HttpSession session, final Person person, final Project project, final Issue iss) {
    int diff = 0;

    final String projectId = project.getId();

    final IssueList issueList = SessionUtil.getIssueList(session, projectId);
    Issue[] allIssues = null;

    if (issueList != null) {
      issueList.refresh();
      allIssues = issueList.getIssues();
    }

    final Query query = SessionUtil.getQuery(session, projectId);

    if (allIssues == null || query == null) {
      return diff;
    }

    final int id = iss.getId();
    final String currentProjectId = iss.getProjectId();

    boolean found = false;
    // A matching row is replaced with fresh column values, unless the issue is closed and the
    // query ignores closed issues.
    for (int i = 0; i < allIssues.length; i++) {
      final Issue ele = allIssues[i];
      if (ele.getId() == id && ele.getProjectId().equals(currentProjectId)) {
        if (!iss.isClosed() || !query.ignoreClosed()) {
          allIssues[i] = setIssue(person, project, ele, iss, query.getShowColumns());
        }
        found = true;
        break;
      }
    }
    boolean isNew = !found;

    // A closed issue under a query that ignores closed issues is removed from the array when it
    // was listed, and is not added when it was not.
    if (iss.isClosed() && query.ignoreClosed()) {
      if (found) {
        final Issue[] swap = new Issue[allIssues.length - 1];
        for (int i = 0, j = 0; i < allIssues.length; i++) {
          final Issue ele = allIssues[i];
          if (ele.getId() != id || !ele.getProjectId().equals(currentProjectId)) {
            swap[j++] = ele;
          }
        }
        SessionUtil.setIssueArray(session, projectId, swap);
        diff = -1;
      } else {
        isNew = false;
      }
    }

    // A new issue always ends at the front. [A,B] with A in the same project gives [N,A,B] inside
    // the loop. [X,B] with X elsewhere leaves the last slot null, so the rows shift right and N
    // goes to index 0.
    if (isNew) {
      final Issue[] swap = new Issue[allIssues.length + 1];

      int jj = 0;
      for (int i = 0; i < allIssues.length; i++) {
        final Issue ele = allIssues[i];
        if (i == jj && ele.getProjectId().equals(currentProjectId)) {
          swap[jj++] = setIssue(person, project, null, iss, query.getShowColumns());
        }
        swap[jj++] = ele;
      }
      if (swap[swap.length - 1] == null) {
        for (int i = swap.length - 1; i > 0; i--) {
          swap[i] = swap[i - 1];
        }
        swap[0] = setIssue(person, project, null, iss, query.getShowColumns());
      }
      SessionUtil.setIssueArray(session, projectId, swap);
    }
    return diff;
  }

  /**
   * Builds a list row holding only the shown columns. A missing row becomes a new issue with the
   * same id, and the first trail entry serves for the arrival date and two column fallbacks.
   */
  protected static Issue setIssue(final Person person, final Project project, Issue swapIss, final Issue iss,
                                  final String[] columns)  {

    Trail lastTracked = null;

    if (swapIss == null) {
      swapIss = new Issue(iss.getProject());
      swapIss.setId(iss.getId());
      lastTracked = (Trail) iss.getTrailList().get(0);
    }

    final Persons persons = Persons.getInstance();

    for (int j = 0; j < columns.length; j++) {
      final String fieldName = columns[j];

      // Some columns show full names instead of usernames, object fields are rendered for the
      // person's roles, and five named columns are never copied directly.
      if (fieldName.equals(decode(""))) {
        swapIss.set(fieldName, iss.get(decode("")));
      } else if (fieldName.equals(decode(""))) {
        swapIss.set(fieldName, persons.getFullname(iss.get(fieldName)));
      } else if (fieldName.equals(decode("")) && (iss.getBase(decode("")) != null)) {
        swapIss.set(fieldName, persons.getFullname(iss.getBase(decode(""))));
      } else if (project.getField(fieldName).isObjectField()) {
        swapIss.set(fieldName, iss.getObjectField(person.getRoles(), fieldName));
      } else if (!fieldName.equals(decode("")) && !fieldName.equals(decode(""))
              && !fieldName.equals(decode(""))
              && !fieldName.equals(decode(""))
              && !fieldName.equals(decode(""))) {
        swapIss.set(fieldName, iss.get(fieldName));
      }

      if (lastTracked != null) {
        if (fieldName.equals(decode("")) && (iss.getBase(decode("")) == null)) {
          swapIss.set(fieldName, persons.getFullname(lastTracked.get(fieldName)));
        } else if (fieldName.equals(decode(""))) {
          swapIss.set(fieldName, lastTracked.get(fieldName));
        }
      }
    }

    // State, last modified time, closed time and the last trail entry are always set, whatever
    // columns are shown.
    swapIss.set(Schema.STATE, iss.get(Schema.STATE));

    final long lastModified = iss.getLastTrail().getDate();
    swapIss.setLastModified(lastModified);

    if (iss.isClosed()) {
      swapIss.setClosedDate(lastModified);
    }

    if (lastTracked != null) {
      swapIss.setArrivedDate(lastTracked.getDate());
    }
    swapIss.addTrail(iss.getLastTrail());
    return swapIss;
  }

  /* reverses the XOR encoding of the text constants */
  private static String decode(final String s) {
    // Each character is XORed with one of five keys chosen by its position modulo 5. The length
    // stays the same, and applying the method twice gives back the input.
    final char[] chars = s.toCharArray();
    final int length = chars.length;
    int i = 0;
    while (i < length) {
      final int key;
      switch (i % 5) {
        case 0:
          key = 96;
          break;
        case 1:
          key = 60;
          break;
        case 2:
          key = 36;
          break;
        case 3:
          key = 120;
          break;
        default:
          key = 91;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
      i++;
    }
    return new String(chars);
  }

}

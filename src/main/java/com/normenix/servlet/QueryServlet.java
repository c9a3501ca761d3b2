/*
 * Handles issue-query requests. Each POST names an action that creates, removes or saves a stored
 * query, writes option-list fragments for pick lists and states, or builds a Filter from request
 * parameters. A built query is either written straight out as a list or kept in the session before
 * a redirect to the sort page. GET requests reach the same dispatch only through doPost, after a
 * referer check. The person and project are resolved first, and most later branches read the
 * per-project Query and IssueList through SessionUtil. A quick-search text either jumps to a
 * single issue or becomes a quick filter on the current project.
 */
package com.normenix.servlet;

import com.normenix.bean.FieldID;
import com.normenix.bean.Filter;
import com.normenix.bean.Group;
import com.normenix.bean.Issue;
import com.normenix.bean.IssueList;
import com.normenix.bean.Person;
import com.normenix.bean.Project;
import com.normenix.bean.Query;
import com.normenix.bean.QueryUtil;
import com.normenix.bean.Schema;
import com.normenix.bean.Sorter;
import com.normenix.util.ArrayUtil;
import com.normenix.util.DateFormatException;
import com.normenix.util.DateParser;
import com.normenix.util.DateTime;
import com.normenix.util.DynamicField;
import com.normenix.util.Field;
import com.normenix.util.HtmlParser;
import com.normenix.util.InfoException;
import com.normenix.util.Label;
import com.normenix.util.ListMaker;
import com.normenix.util.MessageCode;
import com.normenix.util.NumberFormater;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class QueryServlet extends BaseServlet
{
	private static final String FIRST_PRIVATE_TEXT = "";
	private static final String SECOND_PRIVATE_TEXT = "";
	private static final String THIRD_PRIVATE_TEXT = "";
	private static final String FOURTH_PRIVATE_TEXT = "";
	protected static final String FIRST_SHARED_TEXT = "";
	protected static final String SECOND_SHARED_TEXT = "";
	protected static final String THIRD_SHARED_TEXT = "";
	protected static final String FOURTH_SHARED_TEXT = "";
	protected static final String FIFTH_SHARED_TEXT = "";
	protected static final String SIXTH_SHARED_TEXT = "";
	protected static final String SEVENTH_SHARED_TEXT = "";

	/**
	 * Read once when the class loads, from a system property whose name comes from decodeString;
	 * it is null if the property is unset. It is spliced into the date and duration column
	 * expressions right after the closed state.
	 */
	private static final String systemProperty = System.getProperty(decodeString(""));

	/**
	 * Forwards to doPost only when a referer exists and contains either a fixed marker or this
	 * servlet's own page path under the context path; any other GET, including one with no
	 * referer, gets methodNotAllowed.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
	{
		String referer = getReferer(request);

		String myPage = new StringBuffer().append(getContextPath(request)).append(decodeString("")).toString();

		if (referer == null || (referer.indexOf(decodeString("")) == -1 && referer.indexOf(myPage) == -1))
			methodNotAllowed(request, response);
		else
		{
			doPost(request, response);
		}
	}

	/**
	 * Dispatches on the action parameter. The branches are tested in order and each one ends the
	 * request with a redirect or a written fragment, so only the first matching action runs.
	 * Requests that match no earlier action fall through to filter building, which needs a
	 * non-null access code on the person.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// getSession(false) never creates a session, so the session can be null here; getPerson
		// receives it as is.
		HttpSession session = request.getSession(false);
		String actionParam = request.getParameter(decodeString(""));

		String purpose = actionParam == null ? null : actionParam.equalsIgnoreCase(decodeString("")) ? decodeString("") : null;
		// A null person ends the request with no further output from this method.
		Person person = getPerson(session, request, response, purpose);
		if (person == null)
			return;

		// When an action is present, the person must hold a specific permission, or the request
		// stops with no response written here. The same variable is then reused to flag the
		// actions that also need isValidRequest.
		boolean validate = isActionPresent(actionParam, request.getParameter(decodeString("")));
		if (validate)
		{
			if (!person.isAllowed(decodeString("")))
				return;
			validate = decodeString("").equalsIgnoreCase(actionParam);
		}
		else
			validate = decodeString("").equalsIgnoreCase(actionParam);
		if (validate || decodeString("").equalsIgnoreCase(actionParam))
			if (!isValidRequest(request, session))
				return;

		// All three URLs start from the context path. Messages are appended to errorURL and
		// mainURL in encoded form, and sortURL may gain the forward parameter.
		String baseURL = getContextPath(request);
		StringBuffer mainURL = new StringBuffer(baseURL).append(decodeString(""));
		StringBuffer sortURL = new StringBuffer(baseURL).append(decodeString(""));
		StringBuffer errorURL = new StringBuffer(baseURL).append(decodeString(""));

		String forwardParam = request.getParameter(decodeString(""));
		// quick search text, either set by another page or sent as a parameter
		String quickSearch = (String)request.getAttribute(decodeString(""));
		try	{
			if (quickSearch != null)
			{
				setProject(session, person, (String)request.getAttribute(decodeString("")));
				forwardParam = (String)request.getAttribute(decodeString(""));
			}
			else
			{
				quickSearch = request.getParameter(decodeString(""));
				setProject(session, person, request);
			}
		}
		catch (Exception e)
		{
			// Any failure to set the project is reported by redirecting to the error page with the
			// exception's message.
			response.sendRedirect(errorURL.append(encode(request, getMessageError(session, e))).toString());
			return;
		}
		// Read after setProject, so it reflects the project chosen by this request.
		String projectId = person.getProjectId();

		// With neither a quick search nor an action there is nothing to run, so an error is posted
		// back to the main page.
		if (quickSearch == null && actionParam == null)
		{
			postError(session, request, response, mainURL, decodeString(""));
			return;
		}

		if (forwardParam != null)
			sortURL.append(decodeString("")).append(forwardParam);

		String queryName = request.getParameter(decodeString(""));
		if (decodeString("").equalsIgnoreCase(actionParam))
		{
			// Replaces the session's query for this project with a fresh Query, which discards any
			// filter built earlier.
			SessionUtil.setQuery(session, projectId, new Query(person, queryName));
			response.sendRedirect(sortURL.toString());
			return;
		}

		// remove stored query
		if (decodeString("").equalsIgnoreCase(actionParam))
		{
			try
			{
				// Here the query-name parameter carries the stored query's id. It is used as the
				// key for getText, for remove on the stored list, and for removeStoredQuery, which
				// parses it as an int.
				DynamicField id_names = person.getStoredQuery();
				if (id_names != null)
				{
					Query query = new Query(person, queryName);
					query.setQueryName(id_names.getText(queryName));
					query.remove();
					DynamicField dummy = person.getStoredQuery();
					dummy.remove(queryName);

					// Also clears the person's current query and the session copy, but only if
					// they refer to the removed id.
					removeStoredQuery(queryName, person, session);
				}
				response.sendRedirect(mainURL.toString());
			}
			catch (InfoException e)
			{
				Log.warn(e.getMessage());
				response.sendRedirect(errorURL.append(encode(request, getMessageWarn(session, e))).toString());
			}
			catch (Exception e)
			{
				Log.error(e);
				response.sendRedirect(errorURL.append(encode(request, getMessageError(session, e))).toString());
			}
			return;
		}

		// save current query
		if (decodeString("").equalsIgnoreCase(actionParam))
		{
			// The name is sanitized before any check. A null, empty or all-blank result stops the
			// save with a prompt in the session's language.
			String intelligentQueryName = HtmlParser.sanitize(request.getParameter(decodeString("")));
			if (intelligentQueryName == null || intelligentQueryName.trim().length() == 0)
			{
				String prompt = MessageCode.get(decodeString(""), SessionUtil.getLanguage(session));
				response.sendRedirect(errorURL.append(encode(request, prompt)).toString());
				return;
			}

			String message;
			try
			{
				// Only a query already built in this session can be saved, so saving right after
				// login, before any search, redirects to the error page.
				Query query = SessionUtil.getQuery(session, projectId);
				if (query == null)
				{
					response.sendRedirect(errorURL.append(decodeString("")).toString());
					return;
				}
				setQueryType(query, request);

				// Copies the sort state from the issue list last shown, so the saved query reopens
				// in the same order. The second sort order is cleared whenever there is no second
				// sort column.
				IssueList sorter = SessionUtil.getIssueList(session, projectId);
				if (sorter != null)
				{
					query.setSortColumn(sorter.getSortColumn());
					query.setSortColumn2(sorter.getSortColumn2());
					query.setSortOrder(sorter.isDesc());
					if (query.getSortColumn2() == null)
						query.setSortOrder2(null);
					else
						query.setSortOrder2(sorter.isDesc2());
				}

				DynamicField id_names = person.getStoredQuery();
				// The match is case-insensitive and ignores anything from the first '(' on. Saving
				// as "Open (copy)" therefore matches a stored "open".
				String oldQueryId = getExistedQueryId(intelligentQueryName, id_names);
				// A name already used by a different stored query is refused. Saving "Mine" while
				// the current query is named "Other" and a stored "mine" exists sends the
				// name-in-use message. Re-saving under the query's own name passes and overwrites
				// it.
				if (oldQueryId != null && !intelligentQueryName.equalsIgnoreCase(query.getQueryName()))
				{
					response.sendRedirect(errorURL.append(encode(request, StringUtil.replace(
						MessageCode.get(decodeString(""),
						SessionUtil.getLanguage(session)), intelligentQueryName))).toString());
					return;
				}

				// A new name resets the id to 0, the value removeCurrentQuery treats as no saved
				// query, before save runs.
				if (oldQueryId == null)
					query.setId(0);

				query.setQueryName(intelligentQueryName);
				query.save();
				// A default query becomes the person's current query. A non-default save drops it
				// as current only if it had been the current one.
				if (query.isDefault())
					person.setQuery(query);
				else
					removeCurrentQuery(query.getId(), person, session);

				if (oldQueryId != null)
					message = StringUtil.replace(MessageCode.get(decodeString(""),
						SessionUtil.getLanguage(session)), intelligentQueryName);
				else
				{
					// Only a new name is added to the person's id-to-name list, under the id the
					// query holds after save.
					id_names.add(Integer.toString(query.getId()), intelligentQueryName);
					message = StringUtil.replace(MessageCode.get(decodeString(""),
						SessionUtil.getLanguage(session)), intelligentQueryName);
				}
				response.sendRedirect(mainURL.append(encode(request, message)).toString());
			}
			catch (InfoException e)
			{
				Log.warn(e.getMessage());
				response.sendRedirect(errorURL.append(encode(request, getMessageWarn(session, e))).toString());
			}
			catch (Exception e)
			{
				Log.error(e);
				response.sendRedirect(errorURL.append(encode(request, getMessageError(session, e))).toString());
			}
			return;
		}

		// pick list options
		if (decodeString("").equalsIgnoreCase(actionParam))
		{
			String fieldId = request.getParameter(decodeString(""));
			String values = request.getParameter(decodeString(""));
			// Empty value lists are turned into null before being split on ';'.
			if (values != null && values.length() == 0)	values = null;

			String project = request.getParameter(decodeString(""));
			String projectValues = request.getParameter(decodeString(""));
			if (projectValues != null && projectValues.length() == 0)	projectValues = null;

			String targetProject = request.getParameter(decodeString(""));
			Field field = null;
			try	{
				// A failure only logs the request context: project, field, values and target
				// project. The field stays null and an option list is still written for it.
				field = person.getProject().getField(targetProject, fieldId, StringUtil.makeArray(values, ';'), project, StringUtil.makeArray(projectValues, ';'));
			} catch (Exception e) {
				StringBuffer msg = new StringBuffer(decodeString("")).append(projectId);
				if (fieldId != null && fieldId.length() != 0)
					msg.append(decodeString("")).append(fieldId).append(':').append(values);
				if (project != null && project.length() != 0)
					msg.append(decodeString("")).append(project).append(':').append(projectValues);
				msg.append(decodeString("")).append(targetProject);
				Log.error(msg.toString(), e);
			}

			setTextResponseContentType(request, response);
			PrintWriter out = response.getWriter();
			out.print(decodeString(""));
			// The target project comes from the request, so it is tag-escaped before being written
			// into the response.
			out.print(HtmlParser.escapeTag(targetProject));
			out.println(decodeString(""));
			out.println(ListMaker.makeOptionList(field, null));
			out.println(decodeString(""));
			return;
		}

		if ("".equalsIgnoreCase(actionParam))
		{
			// state options of the current project merged with those of the listed projects
			String multiState = Schema.STATE;
			Project p = person.getProject();
			// Starts from the current project's state values and merges in those of each listed
			// project, skipping the current one. addUniques adds only new values, so a state
			// shared by two projects appears once.
			String[] states = p.getField(multiState).getValue();

			String[] projectIds = StringUtil.makeArray(request.getParameter(""), ';');
			if (projectIds != null)
			{
				for (int i = 0; i < projectIds.length; i++)
				{
					String t = projectIds[i];
					if (t != null && !t.equals(p.getId()))
						states = ArrayUtil.addUniques(states, Project.getInstance(t, false).getField(multiState).getValue());
				}
			}

			setTextResponseContentType(request, response);
			PrintWriter out = response.getWriter();
			out.print(decodeString(""));
			out.println(ListMaker.makeOptionList(states, null));
			out.println(decodeString(""));
			return;
		}

		// A null access code means the person may not query, which leads to the access-denied
		// redirect at the end.
		String accessCode = person.getAccessCode();
		if (accessCode != null)
		{
			Query query = new Query(person, queryName);

			// The current-query action writes the issue list directly instead of storing the query
			// and redirecting.
			boolean isCurrentQuery = decodeString("").equals(actionParam);
			if (queryName != null)
			{
				// With a query name given, the display name comes from a separate parameter and
				// the default/public flags come from the request.
				query.setQueryName(request.getParameter(decodeString("")));
				setQueryType(query, request);
			}

			// setup filters
			Filter filter = query.getFilter();
			// Clearing first means no filter from the query's previous use survives. Every
			// condition below comes from this request alone.
			filter.clear();

			Project p = person.getProject();
			String closed = p.getClosedState();

			// One access code limits results to the person's own username. Guests get two username
			// filters. Anyone else, outside quick search, gets a filter taken from the request.
			if (accessCode.equals(decodeString("")))
			{
				filter.put(decodeString(""), new String[]{person.getUsername()});
			}
			else if (Group.getInstance().isGuest(person.getRoles()))
			{
				filter.put(decodeString(""), new String[]{person.getUsername()});
				filter.put(decodeString(""), new String[]{person.getUsername()});
			}
			else if (quickSearch == null)
			{
				doFilter(decodeString(""), decodeString(""), filter, request);
			}
			// Applied even during quick search, with whatever values the request sends for that
			// parameter.
			if (p.getEnableOriginalAuthorGroup())
				filter.put(decodeString(""), request.getParameterValues(decodeString("")));

			if (quickSearch == null)
			{
				doFilter(decodeString(""), decodeString(""), filter, request);
				applyDelimitedFilter(filter, request);
				boolean hasDate;

				DateTime formater = SessionUtil.getDateTime(session);
				try
				{
					doDateFilter(decodeString(""), filter, request, formater, closed);
					doDateFilter(decodeString(""), filter, request, formater, closed);
					// Only the third date filter's result is kept. When it adds no condition,
					// applyIgnoreClosed may still exclude closed issues. These three are the only
					// date filters that pass the closed state.
					hasDate = doDateFilter(decodeString(""), filter, request, formater, closed);
				}
				catch (DateFormatException e)
				{
					response.sendRedirect(errorURL.append(encode(request, getMessageError(session, e))).toString());
					return;
				}
				// standard fields
				for(int i = 0; i < 61; i++)
				{
					String dateField = FieldID.getName(i);
					if (p.getField(dateField).isDateField())
					{
						try
						{
							doDateFilter(dateField, filter, request, formater, null);
						}
						catch (DateFormatException e)
						{
							response.sendRedirect(errorURL.append(encode(request, getMessageError(session, e))).toString());
							return;
						}
					}
					else if (p.getField(dateField).isNumberField())
						doNumberFilter(decodeString(""), dateField, filter, request);
					else if (p.getField(dateField).isObjectField())
						doObjectFilter(decodeString(""), dateField, filter, request);
					else if (p.getField(dateField).isMultiSelectField())
						doMultiSelectFilter(decodeString(""), dateField, filter, request);
					else
						doFilter(decodeString(""), dateField, filter, request);
				}
				// trailing fields
				for(int i = 0; i < Schema.TRAIL_FIELDS.length; i++)
					doFilter(decodeString(""), Schema.TRAIL_FIELDS[i], filter, request);
				// extra fields
				for(int i = 1; i <= 60; i++)
				{
					String dateField = new StringBuffer().append(decodeString("")).append(i).toString();
					if (p.getField(dateField).isDateField())
					{
						try
						{
							doDateFilter(decodeString(""), dateField, filter, request, formater, null);
						}
						catch (DateFormatException e)
						{
							response.sendRedirect(errorURL.append(encode(request, getMessageError(session, e))).toString());
							return;
						}
					}
					else if (p.getField(dateField).isNumberField())
						doNumberFilter(decodeString(""), dateField, filter, request);
					else if (p.getField(dateField).isTextAreaField())
						doFilter(decodeString(""), dateField, filter, request);
					else
						doFilter(decodeString(""), dateField, filter, request);
				}
				applyParameterFilter(decodeString(""), decodeString(""), filter, request);
				applyParameterFilter(decodeString(""), decodeString(""), filter, request);
				applyParameterFilter(decodeString(""), decodeString(""), filter, request);

				// The current-query action sends the columns as one ';'-separated parameter. Other
				// requests send them as a multi-valued parameter.
				if (isCurrentQuery)
					query.setShowColumns(StringUtil.makeArray(request.getParameter(decodeString("")), ';'));
				else
					query.setShowColumns(request.getParameterValues(decodeString("")));

				if (!hasDate)
					applyIgnoreClosed(query, request);
				query.setSortColumn(request.getParameter(decodeString("")));
				String sortOrder = request.getParameter(decodeString(""));
				if (sortOrder != null && sortOrder.length() != 0)
				{
					// Only the first character is compared with Sorter's ascending and descending
					// characters. Any other value leaves the query's sort order unchanged.
					if (sortOrder.charAt(0) == Sorter.getDescAsChar(false))
						query.setSortOrder(false);
					else if (sortOrder.charAt(0) == Sorter.getDescAsChar(true))
						query.setSortOrder(true);
				}
				sortOrder = request.getParameter(decodeString(""));

				if (sortOrder == null || sortOrder.trim().length() == 0)
					query.setSortColumn2(null);
				else
					query.setSortColumn2(sortOrder);

				sortOrder = request.getParameter(decodeString(""));
				// A second sort order is kept only when a second sort column was set. An empty or
				// blank order clears it.
				if (query.getSortColumn2() == null || sortOrder == null ||sortOrder.trim().length() == 0)
					query.setSortOrder2(null);
				else if (sortOrder.length() != 0 && sortOrder.charAt(0) == Sorter.getDescAsChar(false))
					query.setSortOrder2(false);
				else if (sortOrder.length() != 0 && sortOrder.charAt(0) == Sorter.getDescAsChar(true))
					query.setSortOrder2(true);

				sortOrder = request.getParameter(decodeString(""));
				int num = 0;
				if (sortOrder != null)
				{
					try
					{
						// An unparsable count becomes 0, which writeIssueList turns into its
						// default count.
						num = Integer.parseInt(sortOrder.trim());
					}
					catch (NumberFormatException e)
					{
						num = 0;
					}
				}
				query.setShowNumbers(num);
				query.setShowFullText(request.getParameter(decodeString("")));

				query.setShowProjects(request.getParameterValues(decodeString("")));

				// "--" marks no state selected
				sortOrder = request.getParameter(decodeString(""));
				String tmp = request.getParameter(decodeString(""));
				// A single '-' is kept, since the "--" test needs at least two characters.
				if (sortOrder != null)
				{
					if (sortOrder.length() == 0)
						sortOrder = null;
					else if (sortOrder.length() > 1 && sortOrder.charAt(0) == '-' && sortOrder.charAt(1) == '-')
						sortOrder = null;
				}

				if (tmp != null)
				{
					if (tmp.length() == 0)
						tmp = null;
					else if (tmp.length() > 1 && tmp.charAt(0) == '-' && tmp.charAt(1) == '-')
						tmp = null;
				}
				query.setShowTimeStateOne(sortOrder);
				query.setShowTimeStateTwo(tmp);

				if (isCurrentQuery)
				{
					writeIssueList(session, person, query, request, response);
					return;
				}
				SessionUtil.setQuery(session, projectId, query);
				response.sendRedirect(sortURL.toString());
				return;
			}

			// quick search
			Set entryIds = QueryUtil.parseNumbers(quickSearch);
			if (entryIds != null && entryIds.size() == 1)
			{
				int entryId = ((Integer) entryIds.iterator().next()).intValue();
				Issue issue = null;
				// larger numbers are loaded as an issue of the current project
				if (entryId > 99999)
				{
					try
					{
						// Any load failure leaves issue null: InfoException silently, others after
						// logging. A number such as 123456 that is not found then falls through to
						// the quick filter below.
						issue = Issue.load(p, entryId);
						SessionUtil.setIssue(session, projectId, issue);
					}
					catch (InfoException e)
					{ }
					catch (Exception e)
					{
						Log.error(e);
					}
				}
				// Numbers up to 99999 redirect to the issue page without being loaded. With no
				// forward parameter the URL carries the project and entry id as query parameters.
				// Otherwise the forward value is appended as a third parameter.
				if (issue != null || entryId <= 99999)
				{
					StringBuffer issueURL = new StringBuffer(baseURL);
					if (forwardParam == null)
						issueURL.append(decodeString("")).append('?').append(decodeString("")).append('=').append(projectId).append('&')
							.append(decodeString("")).append('=').append(entryId);
					else
						issueURL.append(decodeString("")).append(projectId).append('&').append(decodeString("")).append('=').append(entryId).append('&')
							.append(decodeString("")).append('=').append(forwardParam);
					if (issue != null)
						issueURL.append(decodeString("")).append(System.currentTimeMillis());
					response.sendRedirect(issueURL.toString());
					return;
				}
			}
			if (entryIds != null && entryIds.size() > 1)
				filter.setEntryIds(entryIds);
			else
				QueryUtil.doQuickFilter(p, person.getRoles(), filter, quickSearch);
			query.setQuickQuery(true);
			SessionUtil.setQuery(session, projectId, query);
			response.sendRedirect(sortURL.toString());
		}
		else
		{	// access denied
			String message = MessageCode.get(decodeString(""), SessionUtil.getLanguage(session));
			response.sendRedirect(errorURL.append(encode(request, message)).toString());
		}
	}

	/**
	 * Writes the query's results as a table fragment. The header has one cell from a fixed label
	 * and one label per shown column. Each row has the entry id cell, then one HTML cell per
	 * column, and rows alternate between two styles.
	 */
	private void writeIssueList(HttpSession session, Person person,
			Query query, HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException
	{
		String language = SessionUtil.getLanguage(session);
 		setTextResponseContentType(request, response);
		PrintWriter out = response.getWriter();
		Issue[] issues = null;
		try {
			IssueList list = query.list();
			issues = list.getIssues();
		} catch (Exception e) {}
		if (issues == null || issues.length == 0)
		{
			out.println(decodeString(""));
			out.println(MessageCode.get(decodeString(""), language));
			out.println(decodeString(""));
			return;
		}

		Project p = person.getProject();
		String projectId = p.getId();
		Label label = Label.getInstance(language);
		DateTime formater = SessionUtil.getDateTime(session);
		String[] columns;
		// number of issues to show, 10 by default
		int numOfIssue = query.getShowNumbers();
		if (numOfIssue == 0)
			numOfIssue = 10;
		// The count is capped at the result size. Asking for 25 with 12 results shows 12.
		if (numOfIssue > issues.length)
			numOfIssue = issues.length;
		columns = query.getShowColumns();

		out.println(decodeString(""));
		out.println(decodeString(""));

		out.println(new StringBuffer(decodeString("")).append(label.get(decodeString(""), projectId)).append(decodeString("")).toString());
		for (int i = 0; i < columns.length; i++)
			out.println(new StringBuffer(decodeString("")).append(label.get(columns[i], projectId)).append(decodeString("")).toString());
		out.println(decodeString(""));

		for(int i = 0; i < numOfIssue; i++)
		{
			int entryId = issues[i].getId();
			// i / 2 * 2 differs from i only for odd i, so odd and even rows take different styles.
			String bgcolor = (i / 2 * 2 != i) ? decodeString("") : decodeString("");
			bgcolor = new StringBuffer(decodeString("")).append(bgcolor).append("").toString();

			out.println(new StringBuffer(decodeString("")).append(bgcolor).append("").toString());
			out.println(new StringBuffer(decodeString("")).append(entryId).append(decodeString("")).append(entryId).append(decodeString("")).toString());
			for (int j = 0; j < columns.length; j++)
				out.println(new StringBuffer(decodeString("")).append(issues[i].getHtml(columns[j], formater, p, person)).append(decodeString("")).toString());
			out.println(decodeString(""));
		}
		// A footer spanning every column plus the id column reports how many results were not
		// shown. Showing 10 of 14 reports 4.
		if (numOfIssue < issues.length)
			out.println(new StringBuffer(decodeString("")).append(columns.length + 1).append(decodeString("")).append(issues.length - numOfIssue).append(decodeString("")).toString());
	}

	// See if this query already exists
	protected String getExistedQueryId(String newName, DynamicField id_names)
	{
		// Only the text before the first '(' is compared. The space before the parenthesis stays,
		// so "Bugs (old)" is compared as "Bugs ".
		int index = newName.indexOf('(');
		String intelligentQueryName = (index == -1) ? newName : newName.substring(0, index);
		if (id_names != null) {
			String[] ids = id_names.getValue();
			if (ids != null)
				for (int i = 0; i < ids.length; i++)
				{
					// The first stored name that matches case-insensitively wins, and its id is
					// returned.
					if (intelligentQueryName.equalsIgnoreCase(id_names.getText(ids[i]))) return ids[i];
				}
		}
		return null;
	}

	/**
	 * Each flag depends only on whether its parameter is present. An empty value still sets it to
	 * true.
	 */
	protected void setQueryType(Query query, HttpServletRequest request)
	{
		String parameter = request.getParameter(decodeString(""));
		if (parameter != null)
			query.setDefault(true);
		else
			query.setDefault(false);

		parameter = request.getParameter(decodeString(""));
		if (parameter != null)
			query.setPublic(true);
		else
			query.setPublic(false);
	}

	private void removeStoredQuery(String queryId, Person person, HttpSession session)
	{
		if (queryId == null)
			return;

		try
		{
			// A non-numeric id is silently ignored.
			removeCurrentQuery(Integer.parseInt(queryId), person, session);
		}
		catch (Exception e)
		{ }
	}

	private void removeCurrentQuery(int queryId, Person person, HttpSession session)
	{
		// Id 0 or an id other than the person's current query leaves everything unchanged.
		// Otherwise the current query is cleared, and the session copy is removed only if it has
		// the same id.
		if (queryId == 0 || queryId != person.getQuery().getId())
			return;

		person.setQuery(null);
		Query q = SessionUtil.getQuery(session, person.getProjectId());
		if (q != null && queryId == q.getId())
			SessionUtil.removeQuery(session, person.getProjectId());
	}

	private void applyIgnoreClosed(Query query, HttpServletRequest request)
	{
		String parameter = request.getParameter(decodeString(""));
		if (parameter != null)
			query.setIgnoreClosed();	// exclude closed issues
	}

	protected void doFilter(String table, String column, Filter filter, HttpServletRequest request)
	{
		// When the column's suffixed parameter is present, the column's value is parsed as query
		// text. Otherwise its selected values and its start/end parameters go to
		// QueryUtil.doFilter.
		if (request.getParameter(new StringBuffer().append(column).append(decodeString("")).toString()) != null)
		{
			applyParameterFilter(table, column, filter, request);
		}
		else
		{
			String[] inputs = request.getParameterValues(column);
			String start = request.getParameter(new StringBuffer().append(column).append(decodeString("")).toString());
			String end = request.getParameter(new StringBuffer().append(column).append(decodeString("")).toString());
			applyQueryFilter(start, end, table, column, filter, inputs);
		}
	}

	private void applyQueryFilter(String start, String end, String table, String column, Filter filter, String[] inputs)
	{
		QueryUtil.doFilter(start, end, table, column, filter, inputs);
	}

	protected void doMultiSelectFilter(String table, String column, Filter filter, HttpServletRequest request)
	{
		String values[] = request.getParameterValues(column);
		// One clause is built per counted value. The last clause closes the group with ')' and the
		// others are joined by a separator. All values are then passed with the combined
		// expression.
		int size = countValues(values);
		if (size > 0)
		{
			StringBuffer columns = new StringBuffer(decodeString(""));
			for (int i = 0; i < size; i++)
			{
				columns.append(table).append(column).append(decodeString("")).append(table).append(column).append(decodeString("")).append(table).
				append(column).append(decodeString("")).append(table).append(column).append(decodeString(""));
				if (i == (size-1))
					columns.append(')');
				else
					columns.append(decodeString(""));
			}
			filter.put(columns.toString(), values);
		}
	}

	protected void doObjectFilter(String table, String column, Filter filter, HttpServletRequest request)
	{
		String columnValue = request.getParameter(column);
		// The value is trimmed before testing, so an all-blank entry adds no filter. The trimmed
		// text serves as both the input and the shown value.
		if ( columnValue != null && (columnValue = columnValue.trim()).length() > 0)
			filter.put(new StringBuffer().append(table).append(column).toString(),
				new String[]{columnValue}, columnValue);
	}

	protected void doNumberFilter(String table, String column, Filter filter, HttpServletRequest request)
	{
		String columnValue = request.getParameter(column);
		ArrayList list = parseQuery(false, new StringBuffer().append(table).append(column).toString(), columnValue);
		if (list != null)
		{
			// Every element but the last is converted from display to database number form. The
			// last is the column expression, the element applyDelimitedFilter also takes off the
			// end of a parsed list.
			for (int i = 0; i < list.size()-1; i++)
				list.set(i, NumberFormater.ui2db((String)list.get(i)));
			addFilter(list, columnValue, filter, decodeString(""));
		}
	}

	protected boolean doDateFilter(String column, Filter filter,
		HttpServletRequest request, DateTime formater, String closedState) throws DateFormatException
	{
		// Uses a fixed table prefix for callers that give only a column.
		return doDateFilter(decodeString(""), column, filter,
			request, formater, closedState);
	}

	protected boolean doDateFilter(String table, String column, Filter filter,
		HttpServletRequest request,DateTime formater, String closedState) throws DateFormatException
	{
		// With no date value, the column may still be filtered by a duration, handled by
		// applyDurationFilter.
		String columnValue = request.getParameter(column);
		if (columnValue == null || columnValue.trim().length() == 0)
			return applyDurationFilter(table, column, filter, request, closedState);

		String[] inputs;
		StringBuffer buff;
		String tmp = "";
		// The extra suffix is added only when a closed state is given, that is, only for the three
		// main date filters.
		if (closedState != null)
			tmp = decodeString("");
		String start = request.getParameter(new StringBuffer().append(column).append(decodeString("")).toString());
		// A single date without a comma needs a valid comparison operator, or the filter is
		// skipped with a warning. An empty operator, or a value with a comma, takes the range
		// branch instead.
		if (!"".equals(start) && columnValue.indexOf(',') == -1)
		{
			if (start == null || !isComparisonOperator(start))
			{
				Log.warn(new StringBuffer(decodeString("")).insert(40, column).append(columnValue).toString());
				return false;
			}
			// The date is converted with the session's DateTime format. A bad date throws
			// DateFormatException, which doPost turns into an error redirect.
			inputs = new String[]{DateParser.toSqlDate(columnValue, formater)};

			buff = new StringBuffer(decodeString(""));
			if (column.equalsIgnoreCase(decodeString("")))
				buff.append(decodeString(""));
			else if (column.equalsIgnoreCase(decodeString("")))
				buff.append(decodeString(""));
			else if (column.equalsIgnoreCase(decodeString("")))
				buff.append(decodeString("")).append(closedState).append('\'').append(systemProperty).append(decodeString(""));
			else
				buff.append(table).append(column);
			buff.append(start);
			buff.append(tmp);
		}
		else
		{
			// range given as "from,to"
			int index = columnValue.indexOf(',');
			if (index == -1 || index > columnValue.length() + 6)
			{
				String prompt = MessageCode.get(decodeString(""),
					SessionUtil.getLanguage(request.getSession(false)));
				throw new DateFormatException(prompt);
			}

			String from = columnValue.substring(0, index);
			String to = columnValue.substring(index+1);
			inputs = new String[]{DateParser.toSqlDate(from, formater), DateParser.toSqlDate(to, formater)};

			buff = new StringBuffer(decodeString(""));
			if (column.equalsIgnoreCase(decodeString("")))
				buff.append(decodeString("")).append(tmp).append(decodeString("")).append(tmp).append(')');
			else if (column.equalsIgnoreCase(decodeString("")))
				buff.append(decodeString("")).append(tmp).append(decodeString("")).append(tmp).append(')');
			else if (column.equalsIgnoreCase(decodeString("")))
				buff.append(decodeString("")).append(closedState).append('\'').append(systemProperty).append(decodeString("")).append(tmp).append(decodeString("")).append(tmp).append(')');
			else
				buff.append(table).append(column).append('>').append('=').append(tmp).append(decodeString("")).append(table).append(column).append('<').append('=').append(tmp).append(')');
		}
		// The raw value is kept as the third argument next to the converted inputs.
		filter.put(buff.toString(), inputs, columnValue);
		return true;
	}

	/**
	 * Filters a date column by an age given as a count and a unit. It returns false, adding
	 * nothing, when the count is missing, zero or not an integer.
	 */
	private boolean applyDurationFilter(String table, String column,
		Filter filter, HttpServletRequest request, String closedState)
	{
		long duration = 0;
		String input = request.getParameter(new StringBuffer().append(column).append(decodeString("")).toString());
		if (input != null && input.trim().length() != 0)
		{
			try	{
				duration = Integer.parseInt(input.trim());
			} catch(NumberFormatException e) { } // use default 0
		}
		if (duration == 0L) return false;

		String tmp = "";
		if (closedState != null)
			tmp = decodeString("");

		String start = request.getParameter(new StringBuffer().append(column).append(decodeString("")).toString());
		String duration_unit = request.getParameter(new StringBuffer().append(column).append(decodeString("")).toString());
		// duration is a long, so these products are computed in long. Three days gives 3 * 24 *
		// 3600 * 1000 = 259200000 ms. An unmatched unit leaves the raw count.
		if (duration_unit.equals(decodeString("")))
			duration = duration * 24 * 3600 * 1000; // millisecond
		else if (duration_unit.equals(decodeString("")))
			duration = duration * 7 * 24 * 3600 * 1000; // millisecond
		else if (duration_unit.equals(decodeString("")))
			duration = duration * 3600 * 1000; // millisecond
		else if (duration_unit.equals(decodeString("")))
			duration = duration * 60 * 1000; // millisecond

		String uom = request.getParameter(new StringBuffer().append(column).append(decodeString("")).toString());
		if (uom == null) uom = "";

		StringBuffer buff = new StringBuffer(decodeString(""));

		if (column.equalsIgnoreCase(decodeString("")))
			buff.append(decodeString(""));
		else if (column.equalsIgnoreCase(decodeString("")))
			buff.append(decodeString(""));
		else if (column.equalsIgnoreCase(decodeString("")))
			buff.append(decodeString("")).append(closedState).append('\'').append(systemProperty).append(decodeString(""));
		else
			buff.append(table).append(column);

		String input_start, input_end;
		// An empty operator gives a two-sided condition, with inputs from -duration to +duration
		// plus the unit text. Otherwise one comparison against the duration is built, and an
		// invalid operator skips the filter with a warning.
		if ("".equals(start))
		{
			String key = buff.toString();
			buff.append('<').append(tmp).append(systemProperty).append(key).append('>').append(tmp);

			input_start = (-duration) + ":" + uom;
			input_end = duration + ":" + uom;
			filter.put(buff.toString(), new String[]{input_start, ""}, input_end);
		}
		else
		{
			if (start == null || !isComparisonOperator(start))
			{
				Log.warn(decodeString(""));
				return false;
			}
			buff.append(start).append(tmp);

			input_start = duration + ":" + uom;
			filter.put(buff.toString(), new String[]{input_start}, input_start);
		}
		return true;
	}

	private int countValues(String[] values)
	{
		return QueryUtil.size(values);
	}

	/**
	 * The operator is trimmed before matching, so " >= " is accepted while "=>" is not.
	 */
	private static boolean isComparisonOperator(String op)
	{
		String s = op.trim();
		return s.equals("=") || s.equals("<") || s.equals(">") || s.equals("<=")
			|| s.equals(">=") || s.equals("<>") || s.equals("!=");
	}

	private void applyParameterFilter(String table, String column, Filter filter, HttpServletRequest request)
	{
		String values = request.getParameter(column);
		applyFilterValues(table, column, filter, values);
	}

	private void applyFilterValues(String table, String column, Filter filter, String values)
	{
		ArrayList list = parseQuery(true, new StringBuffer().append(table).append(column).toString(), values);
		addFilter(list, values, filter, decodeString(""));
	}

	private String addFilter(ArrayList list, String values, Filter filter, String mark)
	{
		return QueryUtil.addFilter(list, values, filter, mark);
	}

	// the same text is searched in two columns
	private void applyDelimitedFilter(Filter filter, HttpServletRequest request)
	{
		String values = request.getParameter(decodeString(""));
		// A missing or one-character value adds no filter.
		if (values == null || values.length() <= 1)
			return;

		// The same text is parsed twice against two column names. Each parse ends with its column
		// expression, which is removed and wrapped before the remaining elements are used as
		// inputs.
		ArrayList list = parseQuery(true, decodeString(""), values);
		String columns = new StringBuffer(decodeString("")).append(list.remove(list.size()-1)).append(')').toString();
		String[] inputs = (String[])list.toArray(new String[0]);

		ArrayList list2 = parseQuery(true, decodeString(""), values);
		putMergedFilter(columns, inputs, new StringBuffer(decodeString("")).append(list2.remove(list2.size()-1)).append(')').toString(),
			(String[])list2.toArray(new String[0]), filter);
	}

	private void putMergedFilter(String columns, String[] inputs,
		String columns2, String[] inputs2, Filter filter)
	{
		// If either side has no inputs, nothing is added.
		if (inputs == null || inputs2 == null)
			return;

		StringBuffer buf = new StringBuffer(StringUtil.replace(columns,
			decodeString(""), decodeString("")));
		buf.append(StringUtil.replace(columns2,
			decodeString(""), decodeString("")));
		columns = new StringBuffer(buf.toString()).append("").toString();

		// The first expression's inputs come first, then the second's, matching the order in which
		// the two expressions were joined. Two inputs on each side give four.
		String[] tmp = new String[inputs.length + inputs2.length];
		System.arraycopy(inputs, 0, tmp, 0, inputs.length);
		System.arraycopy(inputs2, 0, tmp, inputs.length, inputs2.length);
		inputs = tmp;

		filter.put(columns, inputs);
	}

	private ArrayList parseQuery(boolean includeString, String column, String valuesString)
	{
		return QueryUtil.parse(includeString, column, valuesString);
	}

	private boolean isActionPresent(String action, String simpleQueryText)
	{
		// One fixed action never counts as present, so the permission check in doPost is skipped
		// for it. Any other case falls through to true.
		if (decodeString("").equals(action))
			return false;
		else if (action == null && simpleQueryText != null)
			return simpleQueryText == null;
		return true;
	}

	/**
	 * XORs each character with one of five fixed characters, chosen by its position modulo 5.
	 * Since XOR undoes itself, applying the method twice returns the input. An empty input returns
	 * an empty string.
	 */
	private static String decodeString(String encoded)
	{
		char[] chars = encoded.toCharArray();
		int i = 0;
		while (i < chars.length)
		{
			char c = chars[i];
			int k = i % 5;
			char c2;
			switch (k)
			{
			case 0:
				c2 = '\166';
				break;

			case 1:
				c2 = '\156';
				break;

			case 2:
				c2 = '\123';
				break;

			case 3:
				c2 = '\150';
				break;

			default:
				c2 = '\115';
				break;
			}
			chars[i] = (char)(c ^ c2);
			i++;
		}
		return new String(chars);
	}
}

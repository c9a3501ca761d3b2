package com.normenix.servlet;

import com.normenix.bean.Issue;
import com.normenix.bean.IssueForm;
import com.normenix.bean.Person;
import com.normenix.util.InfoException;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.SystemProperties;
import com.normenix.util.URLDecoder;
import com.normenix.util.URLEncoder;
import com.normenix.util.log.Log;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * BaseServlet.
 */
public abstract class BaseServlet extends HttpServlet {

	protected static final String loginPageUri = "";

	protected static final String defaultPageUri = "";

	protected static final String loginPage = "";

	protected static final String logoffPage = "";

	protected static final String homePage = "";

	protected static final String projectParameter = "";

	protected static final String projectCookie = "";

	protected static final String loginCookie = "";

	protected static final String passwordCookie = "";

	protected static final String loginToken = "";

	protected static final String errorPageMessage = "";

	protected static final String errorPageUri = "";

	protected static final String errorPageServlet = "";

	protected static final String projectSettings = "";

	protected static final String personSettings = "";

	protected static final String loginParameter = "";

	/**
	 * Message shown when login is required.
	 */
	private static final String loginMessage = MessageCode
			.get(decodeText(""));

	private static final String loginMessageKey = "";

	/**
	 * Base error message.
	 */
	protected static final String errorPrefix = MessageCode
			.get(decodeText(""));

	/**
	 * Construction of context path disabled.
	 */
	private static final boolean contextPathDisabled = !SystemProperties
			.getPropertyAsBoolean(decodeText(""), true);

	/**
	 * URL to relogin after connection lost to server.
	 */
	private static final String reLoginUrl = SystemProperties
			.getProperty(decodeText(""));

	/**
	 * URL to logoff.
	 */
	private static final String logoffUrl = SystemProperties
			.getProperty(decodeText(""));

	private static final String logoffUrlProperty = "";

	/**
	 * Maximum upload size.
	 */
	private static int maxPostSize;

	public static int mode = 0;

	public static boolean skipChecks;

	public static int guard;

	static {
		// calculate maximum upload size
		maxPostSize = SystemProperties.getPropertyAsInteger(decodeText(""), -2);
		if (maxPostSize > 0) {
			maxPostSize *= 1048576;
		}
	}

	/**
	 * Returns absolute path to context root.
	 * 
	 * @param request
	 *            the request.
	 * @return the context.
	 */
	protected String getContextPath(HttpServletRequest request)
			throws IOException {
		if (contextPathDisabled) {
			return "";
		}

		return request.getContextPath();
	}

	/**
	 * Get person from session.
	 * 
	 * @param session
	 *            the session.
	 * @param request
	 *            the request.
	 * @param response
	 *            the response.
	 * @return the person object.
	 * @throws IOException
	 *             if I/O exception occurs.
	 */
	protected Person getPerson(HttpSession session, HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		return getPerson(session, request, response, null);
	}

	/**
	 * Get person from session.
	 * 
	 * @param session
	 *            the session.
	 * @param request
	 *            the request.
	 * @param response
	 *            the response.
	 * @param message
	 *            the message to override error.
	 * @return the person object.
	 * @throws IOException
	 *             if I/O exception occurs.
	 */
	protected Person getPerson(HttpSession session, HttpServletRequest request,
			HttpServletResponse response, String message)
			throws ServletException, IOException {
		Person person = null;

		// get person from session
		if (session != null) {
			person = SessionUtil.getPerson(session);
		}

		// return login page
		if (person == null) {
			StringBuffer buff2 = new StringBuffer(decodeText(""));
			buff2.insert(19, session).append(getRemoteUser(request));

			// log
			Log.warn(buff2.toString());

			// go to page
			if (response != null && !response.isCommitted()) {
				if (message == null) {
					// build url
					String url = new StringBuffer(getContextPath(request))
							.append(decodeText("")).append(decodeText(""))
							.toString();

					// display login page
					request.setAttribute(decodeText(""), StringUtil.replace(
							loginMessage, decodeText(""), url));
					request.getRequestDispatcher(decodeText(""))
							.forward(request, response);
				}
				else {
					// send plain text
					setTextResponseContentType(request, response);
					PrintWriter out = response.getWriter();

					// print message
					StringBuffer buff = new StringBuffer(message);
					out.print(buff.append(errorPrefix).toString());
				}
			}
		}

		// return person
		if (person == null || person.isAdmin() || person.doSync()) {
			return person;
		}
		else {
			return null;
		}
	}

	/**
	 * Sets current project.
	 * 
	 * @param session
	 *            the session.
	 * @param person
	 *            the person.
	 * @param request
	 *            the request.
	 */
	protected void setProject(HttpSession session, Person person,
			HttpServletRequest request) throws Exception {
		setProject(session, person, request.getParameter(decodeText("")));
	}

	/**
	 * Sets current project.
	 * 
	 * @param session
	 *            the session.
	 * @param person
	 *            the person.
	 * @param code
	 *            the project code.
	 */
	protected void setProject(HttpSession session, Person person, String code)
			throws Exception {
		String message = null;

		try {
			if (person.switchProject(code) == null) {
				message = StringUtil.replace(MessageCode.get(
						decodeText(""),
						SessionUtil.getLanguage(session)), code);
			}
		}
		catch (InfoException e) {
			Log.warn(new StringBuffer(decodeText("")).append(e.toString())
					.toString());
			message = new StringBuffer(MessageCode.get(
					decodeText(""), SessionUtil.getLanguage(session)))
					.append(decodeText("")).append(e.getMessage())
					.toString();
		}
		catch (Exception e) {
			message = new StringBuffer(MessageCode.get(
					decodeText(""), SessionUtil.getLanguage(session)))
					.append(decodeText("")).append(e.getMessage())
					.append(decodeText(""))
					.append(MessageCode.get(decodeText(""), SessionUtil.getLanguage(session)))
					.toString();

			// log
			Log.warn(e);
		}

		// report error
		if (message != null) {
			throw new Exception(message);
		}
	}

	/**
	 * Redirects back to login page.
	 * 
	 * @param request
	 *            the request.
	 * @param response
	 *            the response.
	 * @param message
	 *            the error.
	 * @throws IOException
	 *             if I/O exception occurs.
	 */
	protected void reLogin(HttpServletRequest request,
			HttpServletResponse response, String message) throws IOException {
		// log
		Log.warn(message);

		// redirect to login
		if (reLoginUrl == null) {
			response.sendRedirect(new StringBuffer()
					.append(getContextPath(request)).append(decodeText(""))
					.toString());
		}
		else {
			response.sendRedirect(reLoginUrl);
		}
	}

	/**
	 * Retrieves project from requested IssueForm.
	 * 
	 * @param session
	 *            the session.
	 * @param formId
	 *            the form identifier.
	 * @return the project id.
	 */
	protected String getRequestorProject(HttpSession session, String formId) {
		IssueForm issueForm = SessionUtil.getIssueForm(session, formId);

		return issueForm == null ? null : issueForm.getProjectId();
	}

	/**
	 * Returns back to requestor of edit issue action.
	 * 
	 * @param session
	 *            the session.
	 * @param requestorUrl
	 *            the form's requestor URL.
	 * @param response
	 *            the response object.
	 * @param issueId
	 *            the issue form identifier.
	 * @param dependentId
	 *            the dependant object identifier.
	 * @param previousObject
	 *            the previous object.
	 */
	protected void returnToRequestor(HttpSession session, String requestorUrl,
			HttpServletResponse response, String issueId, Integer dependentId,
			Issue previousObject) throws IOException {
		redirectWithLinks(session, requestorUrl, response, issueId, dependentId,
				previousObject, null);
	}

	/**
	 * Returns back to requestor of edit issue action.
	 * 
	 * @param session
	 *            the session.
	 * @param requestorUrl
	 *            the form's requestor URL.
	 * @param response
	 *            the response object.
	 * @param issueId
	 *            the issue form identifier.
	 * @param newLinks
	 *            the new source dependant links.
	 */
	protected void returnToRequestor(HttpSession session, String requestorUrl,
			HttpServletResponse response, String issueId, Set newLinks)
			throws IOException {
		redirectWithLinks(session, requestorUrl, response, issueId, null, null,
				newLinks);
	}

	/**
	 * Redirect with links.
	 */
	private void redirectWithLinks(HttpSession session, String requestorUrl,
			HttpServletResponse response, String issueId, Integer dependentId,
			Issue previousObject, Set newLinks) throws IOException {
		// get form
		IssueForm issueForm = SessionUtil.getIssueForm(session, issueId);
		if (issueForm == null) {
			return;
		}

		// link to parent issue
		String objectName = issueForm.getCurrentObjectField();
		int source = issueForm.getIssueId();

		// add parent entity
		if (dependentId != null) {
			issueForm.addLink(objectName, dependentId, previousObject);
		}
		// add other links
		else if (newLinks != null) {
			issueForm.addLinks(objectName, newLinks);
		}

		// create navigation
		StringBuffer returnUrl = new StringBuffer(requestorUrl);

		// determine return page
		if (source == 0) {
			returnUrl.append(decodeText("")).append('?')
					.append(decodeText("")).append('=');
		}
		else {
			returnUrl.append(decodeText("")).append('?')
					.append(decodeText("")).append('=');
		}

		// add return page parameters
		returnUrl.append(issueForm.getProjectId()).append('&')
				.append(decodeText("")).append('=').append(issueId);

		// add issue identifier
		if (source != 0) {
			returnUrl.append('&').append(decodeText(""))
					.append('=').append(Integer.toString(source));
		}

		returnUrl.append(decodeText(""));

		// go back to requestor
		response.sendRedirect(returnUrl.toString());
	}

	/**
	 * Exits logged session.
	 * 
	 * @param request
	 *            the request.
	 * @param response
	 *            the response.
	 * @throws IOException
	 *             if I/O exception occurs.
	 */
	protected void logoff(HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		// go back to login page
		if (logoffUrl == null) {
			response.sendRedirect(new StringBuffer()
					.append(getContextPath(request)).append(decodeText(""))
					.toString());
		}
		else {
			response.sendRedirect(logoffUrl);
		}
	}

	/**
	 * Gets error message for exception.
	 * 
	 * @param session
	 *            the session object.
	 * @param e
	 *            the exception object.
	 * @return the message.
	 */
	protected String getMessageError(HttpSession session, Throwable e) {
		return getMessageError(SessionUtil.getLanguage(session), e);
	}

	/**
	 * Returns error message with custom message.
	 * 
	 * @param session
	 *            the session.
	 * @param message
	 *            the message.
	 * @return the message.
	 */
	protected String getMessageError(HttpSession session, String message) {
		return getMessageError(SessionUtil.getLanguage(session), message);
	}

	/**
	 * Gets error message for exception.
	 * 
	 * @param lang
	 *            the language.
	 * @param e
	 *            the exception object.
	 * @return the message.
	 */
	protected String getMessageError(String lang, Throwable e) {
		return getMessageError(lang, e != null ? e.getMessage() : null);
	}

	/**
	 * Returns error message with custom message.
	 * 
	 * @param lang
	 *            the language.
	 * @param message
	 *            the message.
	 * @return the message.
	 */
	protected String getMessageError(String lang, String message) {
		// add generic message
		StringBuffer buffer = new StringBuffer(MessageCode.get(
				decodeText(""), lang));

		// append detailed message
		if (message != null) {
			return buffer.append(' ').append(message).toString();
		}
		else {
			return buffer.append(decodeText(""))
					.append(
							MessageCode.get(decodeText(""), lang))
					.toString();
		}
	}

	/**
	 * Gets warning message for exception.
	 * 
	 * @param session
	 *            the session object.
	 * @param e
	 *            the exception object.
	 * @return the message.
	 */
	protected String getMessageWarn(HttpSession session, Throwable e) {
		return getMessageWarn(SessionUtil.getLanguage(session), e);
	}

	/**
	 * Gets warning message for exception.
	 * 
	 * @param lang
	 *            the language.
	 * @param e
	 *            the exception object.
	 * @return the message.
	 */
	protected String getMessageWarn(String lang, Throwable e) {
		return getMessageWarn(lang, e != null ? e.getMessage() : null);
	}

	/**
	 * Returns warning message with custom message.
	 * 
	 * @param session
	 *            the session.
	 * @param message
	 *            the message.
	 * @return the message.
	 */
	protected String getMessageWarn(HttpSession session, String message) {
		return getMessageWarn(SessionUtil.getLanguage(session), message);
	}

	/**
	 * Returns warning message with custom message.
	 * 
	 * @param lang
	 *            the language.
	 * @param message
	 *            the message.
	 * @return the message.
	 */
	protected String getMessageWarn(String lang, String message) {
		// add generic message
		StringBuffer buffer = new StringBuffer(MessageCode.get(
				decodeText(""), lang));

		// append detailed message
		if (message != null) {
			return buffer.append(' ').append(message).toString();
		}
		else {
			return buffer.append(decodeText(""))
					.append(
							MessageCode.get(decodeText(""), lang))
					.toString();
		}
	}

	/**
	 * Gets exception message.
	 * 
	 * @param e
	 *            the exception.
	 * @return the message.
	 */
	protected String getMessage(Throwable e) {
		// get message
		String message = e.getMessage();

		// not null message
		return message != null ? message : "";
	}

	/**
	 * Checks if message is an error.
	 * 
	 * @param session
	 *            the session object.
	 * @param message
	 *            the message.
	 * @return true if error message.
	 */
	protected boolean isErrorMessage(HttpSession session, String message) {
		// not valid message
		if (message == null || message.length() == 0) {
			return false;
		}

		// retrieve error prefix
		String code = MessageCode.get(decodeText(""),
				SessionUtil.getLanguage(session));

		// validate message
		boolean err = message.startsWith(code);

		// validate next character (if any)
		if (err && message.length() > code.length()) {
			err = (message.charAt(code.length()) == ' ');
		}

		// return error status
		return err;
	}

	/**
	 * Encodes text.
	 * 
	 * @param request
	 *            the request.
	 * @param text
	 *            the text to encode.
	 * @return the encoded text.
	 */
	protected String encode(HttpServletRequest request, String text) {
		// set message
		return encode(request.getSession(false), text);
	}

	/**
	 * Encodes text.
	 * 
	 * @param session
	 *            the session.
	 * @param text
	 *            the text to encode.
	 * @return the encoded text.
	 */
	protected String encode(HttpSession session, String text) {
		// set message
		return SessionUtil.setMessage(session, text);
	}

	/**
	 * Encodes text.
	 * 
	 * @param characterEncoding
	 *            the character encoding.
	 * @param text
	 *            the text to encode.
	 * @return the encoded text.
	 */
	protected String encode(String characterEncoding, String text) {
		// translate text
		String encoded = null;
		try {
			encoded = URLEncoder.encode(text, characterEncoding);
		}
		catch (UnsupportedEncodingException e) {
			encoded = URLEncoder.encode(text);
		}

		// return result
		return encoded;
	}

	/**
	 * Decodes text.
	 * 
	 * @param request
	 *            the request.
	 * @param text
	 *            the text to decode.
	 * @return the decoded text.
	 */
	protected String decode(HttpServletRequest request, String text) {
		// get character encoding
		String characterEncoding = request.getCharacterEncoding();

		// decode text
		return decode(characterEncoding, text);
	}

	/**
	 * Decodes text.
	 * 
	 * @param characterEncoding
	 *            the character encoding.
	 * @param text
	 *            the text to decode.
	 * @return the decoded text.
	 */
	protected String decode(String characterEncoding, String text) {
		// translate text
		String decoded = null;
		try {
			decoded = URLDecoder.decode(text, characterEncoding);
		}
		catch (UnsupportedEncodingException e) {
			decoded = URLDecoder.decode(text);
		}

		// return result
		return decoded;
	}

	/**
	 * Sets response content type.
	 * 
	 * @param request
	 *            the request.
	 * @param response
	 *            the response.
	 */
	protected void setTextResponseContentType(HttpServletRequest request,
			HttpServletResponse response) {
		// set text response
		ServletUtil.setHtmlContentType(request, response, request
				.getCharacterEncoding());
	}

	/**
	 * Sets the 'No Cache' option for the page.
	 * 
	 * @param request
	 *            the request.
	 * @param response
	 *            the response.
	 */
	protected void setNoCache(HttpServletRequest request,
			HttpServletResponse response) {
		// disable cache
		JspUtil.setCacheControl(request, response);
	}

	/**
	 * Returns post error.
	 * 
	 * @param session
	 *            the session.
	 * @param request
	 *            the request.
	 * @param response
	 *            the response.
	 * @param url
	 *            the url.
	 * @param servlet
	 *            the servlet.
	 */
	protected void postError(HttpSession session, HttpServletRequest request,
			HttpServletResponse response, StringBuffer url, String servlet)
			throws IOException {
		// log data
		String message = MessageCode.get(decodeText(""),
				SessionUtil.getLanguage(session));
		Log.warn(new StringBuffer(servlet).append(':').append(' ').append(
				message).append(System.getProperty(decodeText(""))).append(
				decodeText("")).append(getRemoteUser(request)).append(
				System.getProperty(decodeText(""))).append(
				decodeText("")).append(request.getContentLength()).toString());

		// return error message
		response.sendRedirect(url.append(SessionUtil.setMessage(session,
				message)).toString());
		return;
	}

	/**
	 * Returns a request header describing the remote client.
	 * 
	 * @param request
	 *            the request.
	 * @return the header value.
	 */
	protected String getUserAgent(HttpServletRequest request) {
		return request.getHeader(decodeText(""));
	}

	/**
	 * Returns remote client address.
	 * 
	 * @param request
	 *            the request.
	 * @return the remote client address.
	 */
	protected String getRemoteAddr(HttpServletRequest request) {
		// read header value, if present
		String ip = request.getHeader(decodeText(""));

		// fall back to the connection address
		if (ip == null) {
			ip = request.getRemoteAddr();
		}

		// return ip address
		return ip;
	}

	/**
	 * Returns user data - ip address and client header.
	 * 
	 * @param request
	 *            the request.
	 * @return the user ip address and client header.
	 */
	protected String getRemoteUser(HttpServletRequest request) {
		StringBuffer buffer = new StringBuffer().append(getRemoteAddr(request))
				.append(' ').append(getUserAgent(request));

		// return ip and client header
		return buffer.toString();
	}

	/**
	 * Gets server absolute path.
	 * 
	 * @param request
	 *            the request.
	 * @return the server path.
	 */
	protected String getServerUrl(HttpServletRequest request) {
		// retrieve request
		String action = null;
		StringBuffer buffer = request.getRequestURL();

		// remove servlet part
		int index = buffer.indexOf(request.getServletPath());
		if (index != -1) {
			action = buffer.substring(0, index);
		}

		// return action
		return action;
	}

	/**
	 * Gets maximum POST size.
	 * 
	 * @return the maximum POST size in bytes.
	 */
	protected int getMaxPostSize() {
		return maxPostSize;
	}

	/**
	 * Returns true if the request method does not match the expected one.
	 * 
	 * @param request
	 *            the request.
	 * @return true if the request method differs.
	 */
	protected boolean isNotPostMethod(HttpServletRequest request) {
		return !decodeText("").equalsIgnoreCase(request
				.getMethod());
	}

	/**
	 * Returns unauthorized method error.
	 * 
	 * @param request
	 *            the request.
	 * @param response
	 *            the response.
	 */
	protected void methodNotAllowed(HttpServletRequest request,
			HttpServletResponse response) {
		// unauthorized method
		setTextResponseContentType(request, response);
		response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
		return;
	}

	/**
	 * Validates request.
	 * 
	 * @param request
	 *            the request.
	 * @param session
	 *            the session.
	 * @return true if valid request.
	 */
	protected boolean isValidRequest(HttpServletRequest request,
			HttpSession session) {
		// read token parameter
		String token = request.getParameter(decodeText(""));

		// check token
		return SessionUtil.validToken(session, token);
	}

	/**
	 * Returns a request header value.
	 * 
	 * @param request
	 *            the request.
	 * @return the header value.
	 */
	protected String getReferer(HttpServletRequest request) {
		return request.getHeader(decodeText(""));
	}

	/**
	 * Gets page URI.
	 * 
	 * @param request
	 *            the request.
	 * @param page
	 *            the page.
	 * @return the page URI.
	 */
	protected StringBuffer getPageUri(HttpServletRequest request, String page)
			throws IOException {
		// return page uri
		String contextPath = getContextPath(request);

		return new StringBuffer(contextPath).append(page);
	}

	/**
	 * Retrieves request parameters.
	 * 
	 * @param request
	 *            the request.
	 * @return the request parameters mapped with name and values.
	 */
	protected Map getParameterMap(HttpServletRequest request) {
		// create map
		Map parameters = new HashMap();

		// read parameters
		Enumeration names = request.getParameterNames();

		while (names != null && names.hasMoreElements()) {
			// read name
			String name = (String) names.nextElement();

			// set values
			if (name != null) {
				// read values
				String[] values = request.getParameterValues(name);

				// add values
				if (values != null && values.length != 0) {
					// add data
					parameters.put(name, values);
				}
			}
		}

		// return parameters
		return parameters;
	}

	private static String decodeText(String text) {
		char[] chars = text.toCharArray();
		int length = chars.length;
		int index = 0;
		// unmask each character with a rotating five-value key
		while (index < length) {
			int key;
			switch (index % 5) {
			case 0:
				key = 56;
				break;
			case 1:
				key = 51;
				break;
			case 2:
				key = 15;
				break;
			case 3:
				key = 107;
				break;
			default:
				key = 42;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
		}
		return new String(chars);
	}
}

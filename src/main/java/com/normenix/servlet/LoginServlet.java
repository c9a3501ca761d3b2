package com.normenix.servlet;

import com.normenix.bean.DefaultEmailTrigger;
import com.normenix.bean.Group;
import com.normenix.bean.Person;
import com.normenix.bean.Persons;
import com.normenix.security.ldap.Ldap;
import com.normenix.util.DateTime;
import com.normenix.util.DynamicField;
import com.normenix.util.InfoException;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.io.IOException;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Processes the login page.
 */
public class LoginServlet extends BaseServlet {

	/**
	 * The empty string constant.
	 */
	private final static String emptyString = "";

	/**
	 * The room property name.
	 */
	protected final static String property_room = "";

	/**
	 * The message property name.
	 */
	protected final static String property_message = "";

	/**
	 * The username property name.
	 */
	private final static String property_username = "";

	/**
	 * The password property name.
	 */
	private final static String property_password = "";
	
	/**
	 * Initializes all initialization rendered by the superclass and specific to this servlet.
	 * @param config the servlet configuration to process.
	 * @exception ServletException if an error occurs.
	 */
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
	}
	
	/**
	 * Process the incoming request and creates the client response.
	 * @param request the servlet request.
	 * @param response the servlet response.
	 * @throws ServletException if an error occurs during processing.
	 * @throws IOException if an I/O error occurs during processing.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doPost(request, response);
	}

	/**
	 * Process the incoming request and creates the client response.
	 * @param request the servlet request.
	 * @param response the servlet response.
	 * @throws ServletException if an error occurs during processing.
	 * @throws IOException if an I/O error occurs during processing.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {				
		String path = getContextPath(request);				

		String parameterUsername;
		String parameterPassword;
		Person person = null;
				
		String characterEncoding = request.getCharacterEncoding();		
		String query = request.getQueryString();		
		
		if (query != null) {
			// A query string without '=' names the request character encoding.
			if (query.indexOf('=') == -1) {				
				if (!query.equalsIgnoreCase(characterEncoding)) {
					try {
						request.setCharacterEncoding(query);
					}
					catch (Exception e) {
						// Ignore an unsupported character encoding.
					}
				}
				parameterUsername = request.getParameter(decodeString(""));			
			}
			else {
				parameterUsername = request.getParameter(decodeString(""));
			}
		}
		else {
			parameterUsername = request.getParameter(decodeString(""));
		}

		String action = parameterUsername;

		if (action == null) {			
			StringBuffer url = new StringBuffer(path).append(decodeString("")).append(decodeString(""));

			parameterUsername = request.getParameter(decodeString(""));
			parameterPassword = request.getParameter(decodeString(""));
			
			HttpSession session = request.getSession(false);
			
			if (parameterPassword == null) {
				if (session != null) {
					person = SingleSignOn.getPersonAuthenticated(session);
				}
			}

			// True when the person was already authenticated through single sign-on.
			boolean changeQuery = false;
			
			if (person != null && person.isAuthenticated()) {
				parameterUsername = person.getUsername();
				changeQuery = true;
			}
			else {
				if (isNotPostMethod(request)) {
					methodNotAllowed(request, response);
					return;
				}

				if (parameterUsername == null) {
					postError(session, request, response, url, decodeString(""));
					return;
				}

				if (parameterPassword == null) {
					postError(session, request, response, url, decodeString(""));
					return;
				}

				parameterUsername = parameterUsername.trim();
				
				parameterPassword = parameterPassword.trim();
				
				if (parameterUsername.length() == 0) {
					response.sendRedirect(url.append(encode(session, MessageCode.get(decodeString(""), request.getParameter(decodeString(""))))).toString());
					return;
				}
				
				if (parameterPassword.length() == 0) {
					response.sendRedirect(url.append(encode(session, MessageCode.get(decodeString(""), request.getParameter(decodeString(""))))).toString());
					return;
				}

				if (!parameterUsername.equalsIgnoreCase(Group.ADMIN) && !Ldap.isEnabled()) {
					boolean containsUser = Persons.getInstance().contains(parameterUsername);				
			
					if (!containsUser) {
						String value = request.getParameter(decodeString(""));
					
						response.sendRedirect(url.append(encode(session, getMessageError(value, StringUtil.replace(MessageCode.get(decodeString(""), value), parameterUsername)))).toString());
						return;
					}
				}
			}
			
			String remoteUser = getRemoteUser(request);
			
			if (changeQuery) {
				remoteUser = new StringBuffer().append(remoteUser).append(decodeString("")).toString();
			}
			
			try {				
				if (session == null || person == null || !person.isAuthenticated()) {
					person = new Person();
				}					

				person.login(parameterUsername, parameterPassword);
				
				if (!changeQuery) {
					if (person.isAuthenticated()) {
						remoteUser = new StringBuffer().append(remoteUser).append(decodeString("")).toString();
					}					
					
					session = loginSession(session, request, person);
					
					setCookie(response, decodeString(""), SessionUtil.addCookie(session), path);
					
					changeQuery = person.isAdmin();
				}
				else {			
					session = loginSession(session, request, person);
					
					setCookie(response, decodeString(""), SessionUtil.addCookie(session), path);
					
					changeQuery = person.isAdmin();							
				}

				if (changeQuery) {
					String warn = Log.getInitError();
					
					StringBuffer urlSetup = new StringBuffer(path).append(decodeString(""));
					
					if (warn != null) {
						urlSetup.append(decodeString("")).append(encode(session, getMessageWarn(session, new StringBuffer().append(decodeString("")).append(warn).toString())));
					}
					
					response.sendRedirect(urlSetup.toString());
				}
				else {
					String query1 = request.getParameter(decodeString(""));
				
					// Reject absolute and scheme-relative return addresses.
					if (query1 != null && !isRelativeAddress(query1)) {
						query1 = null;
					}

					String page = request.getParameter(decodeString(""));
									
					if (query1 != null && query1.length() > 0 && query1.indexOf(decodeString("")) == -1) {
						String contextPath = request.getContextPath();
						
						if (!path.equals(contextPath)) {
							query1 = StringUtil.replace(query1, contextPath, path);
						}
					
						int position = query1.indexOf(decodeString(""));
						
						if (position != -1) {
							int start = query1.indexOf('=', position);
							
							int end = query1.indexOf('&', start);
							
							if (end == -1) {
								end = query1.length();
							}
							
							page = query1.substring(start + 1, end);
						}
					}
					else {
						query1 = getPageUri(request, decodeString("")).toString();
					}
					
					if (page != null && page.length() > 0) {
						if (!page.equals(person.getProjectId())) {
							try {
								setProject(session, person, page);
							}
							catch (Exception ex) {
								response.sendRedirect(getPageUri(request, decodeString("")).append(encode(session, getMessageError(session, ex))).toString());
								return;
							}
						}
					}

					response.sendRedirect(query1);
				}
				
				String message = StringUtil.replace(StringUtil.replace(MessageCode.get(decodeString("")), parameterUsername), decodeString(""), remoteUser);
				
				Log.info(message);
			}
			catch (InfoException ex) {
				Log.info(new StringBuffer(ex.getMessage()).append(decodeString("")).append(remoteUser).toString());
				
				String newMessage = getMessageError(session, ex);
				
				if (response.isCommitted()) {
					return;
				}

				response.sendRedirect(url.append(encode(session, newMessage)).toString());				
			}
			catch (Exception ex) {
				String newMessage2 = getMessageError(session, ex);

				Log.error(remoteUser, ex);
				
				if (response.isCommitted()) {
					return;
				}

				request.setAttribute(decodeString(""), newMessage2);
	
				request.getRequestDispatcher(decodeString("")).forward(request, response);				
			}
			return;
		}
		
		action = action.trim();
		
		parameterUsername = action;
		
		HttpSession session = request.getSession(false);

		String isLogoff = decodeString("");

		boolean condition = parameterUsername.equalsIgnoreCase(isLogoff);

		if (condition) {
			if (session != null) {
				session.invalidate();

				removeCookie(response, decodeString(""), path);
			}

			logoff(request, response);
			return;
		}

		condition = action.equalsIgnoreCase(decodeString(""));

		if (condition) {
			person = getPerson(session, request, response);			
			
			if (person != null) {
				String requestor = request.getParameter(decodeString(""));
				
				try {
					setProject(session, person, request);
						
					if (requestor == null || !person.getProjectId().equals(getRequestorProject(session, requestor))) {
						response.sendRedirect(getPageUri(request, decodeString("")).toString());
						return;
					}

					returnToRequestor(session, path, response, requestor, null);
				}
				catch (Exception ex) {
					response.sendRedirect(getPageUri(request, decodeString("")).append(encode(session, getMessageError(session, ex))).toString());
				}
			}
		}
	}
	
	/**
	 * Assigns the specified person to an HttpSession.
	 * @param session the current session, may be <code>null</code>.
	 * @param request the servlet request.
	 * @param person the person logging in.
	 * @return an HttpSession associated with the specified person.
	 */
	protected HttpSession loginSession(HttpSession session, HttpServletRequest request, Person person) {
		// Determine if this is a different user logging in.		
		Person current = null;

		if (session != null) {			
			current = SessionUtil.getPerson(session);
			
			if (current != null) {
				if (current.getId() != person.getId()) {
					clearProjectQueries(session, current);
						
					current = null;
				}					
			}
		}

		if (session != null && current == null) {
			session.invalidate();
		}
		
		session = request.getSession(true);
			
		// Set the user on the session.
		SessionUtil.setPerson(session, person);										 

		String logTime = request.getParameter(decodeString("")); 

		DateTime dateTime = null;
			
		if (logTime != null) {
			try {					
				int value = StringUtil.toInt(logTime);

				dateTime = new DateTime(value);
			}
			catch (NumberFormatException ex) {			
			}			
		}
		
		if (dateTime == null) {
			// Default to the current time.
			dateTime = new DateTime();
		} 
		
		SessionUtil.setDateTime(session, dateTime);

		// Sets the session language.
		String lang = request.getParameter(decodeString(""));		
		
		// Initialize language.
		SessionUtil.setLanguage(session, lang);

		sendGuestEmail(person);
		
		return session;
	}
	
	/**
	 * Clears the session queries of the projects of the specified user.
	 * @param session the current user's session.
	 * @param user the person whose project queries are cleared.
	 */
	private void clearProjectQueries(HttpSession session, Person user) {
		if (session != null && !user.isAdmin()) {
			DynamicField field = user.getProjectList();

			if (field != null && !field.isEmpty()) {
				for (String item : (Set<String>) field.getValueList()) {
					SessionUtil.removeQuery(session, item);
				}					
			}
		}
	}
		
	/**
	 * Send a guest login email.
	 * @param person the person authenticated. Cannot be <code>null</code>.
	 */
	private void sendGuestEmail(Person person) {
		// Send an email notification that a guest login occurred.
		if (DefaultEmailTrigger.isEnabled()) {
			if (Group.getInstance().isGuest(person.getGroup())) {
				if (!person.isAlias()) {
					DefaultEmailTrigger emailTrigger = new DefaultEmailTrigger(person);
					emailTrigger.save();					
				}
			}
		}			
	}
	
	/**
	 * Sets a HTTP cookie onto the HTTP response.
	 * @param response the current HTTP response.
	 * @param name the cookie name, cannot be <code>null</code>.
	 * @param value the cookie value, cannot be <code>null</code>.
	 * @param contextPath the application context path.
	 */
	protected void setCookie(HttpServletResponse response, String name, String value, String contextPath) {
		if (contextPath == null || contextPath.length() == 0) {
			contextPath = "";
		}
				
		Cookie cookie = new Cookie(name, value);
		
		cookie.setPath(contextPath);
		
		response.addCookie(cookie);
	}
	
	/**
	 * Removes a HTTP cookie by adding an expired one onto the HTTP response.
	 * @param response the current HTTP response.
	 * @param name the cookie name, cannot be <code>null</code>.
	 * @param contextPath the application context path.
	 */
	protected void removeCookie(HttpServletResponse response, String name, String contextPath) {
		if (contextPath == null || contextPath.length() == 0) {
			contextPath = "";
		}
				
		Cookie cookie = new Cookie(name, "");
		
		cookie.setPath(contextPath);
		
		cookie.setMaxAge(0);
		
		response.addCookie(cookie);
	}

	/**
	 * Determines whether the specified address is relative to the current host.
	 * @param address the address to examine, cannot be <code>null</code>.
	 * @return <code>true</code> if the address names neither a scheme nor a host.
	 */
	private static boolean isRelativeAddress(String address) {
		String value = address.replaceAll("[\\x00-\\x20]", "");
		
		return value.indexOf(':') == -1 && !value.startsWith("//") && !value.startsWith("/\\") && !value.startsWith("\\");
	}

	/**
	 * Decodes a string by XOR-ing each character with a rotating key.
	 * @param property the encoded string.
	 * @return the decoded string.
	 */
	private static String decodeString(String property) {
		char[] baseArray = property.toCharArray();
		
		int length = baseArray.length;
		int startIndex, endIndex;
		boolean convertToString;
		
		if (length == 1) {
			convertToString = false;
			startIndex = 0;
			endIndex = length;
		}
		else {
			convertToString = true;
			startIndex = 0;
			endIndex = length;
		}
		
		while (true) {
			if (convertToString) {
				if (startIndex >= endIndex) {					
					return new String(baseArray);
				}	
				
				convertToString = false;
			}
			else {
				char baseValueElement = baseArray[startIndex];
			
				int value;
				
				switch (startIndex % 5) {
					case 0:
						value = 47;
						break;
					case 1:
						value = 27;
						break;
					case 2:
						value = 65;
						break;
					case 3:
						value = 46;
						break;
					default:
						value = 38;
				}			
				
				baseArray[startIndex++] = (char) (baseValueElement ^ value);					
				
				convertToString = true;
			}		
		}
	}	
}

/*
 * Handles admin POSTs that manage mail-box daemons: a reload of all daemons, deleting, starting or
 * stopping one named by a request parameter, or adding a new daemon tied to a persisted project.
 * The request is first checked for a logged-in admin. Which branch runs depends on the action
 * parameter and on which other parameters are present. Each branch ends in a redirect to the same
 * page URI, with an encoded error message appended when a step throws.
 */
package com.normenix.servlet;

import com.normenix.bean.Admin;
import com.normenix.bean.MailBoxDaemon;
import com.normenix.bean.Person;
import com.normenix.bean.Project;
import com.normenix.bean.ReloadableManager;
import com.normenix.util.Field;
import com.normenix.util.HtmlParser;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class MailBoxServlet extends AdminServlet
{
	private static final String EMPTY = "";

	/**
	 * @named doPost
	 * @parameter request input HTTP request object
	 * @parameter response output HTTP response object
	 * @exception ServletException raised by some kind of operational failure
	 * @exception IOException raised by unexpected I/O errors
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// With false, no new session is created here, so session may be null when it is passed to
		// the helpers.
		HttpSession session = request.getSession(false);
		Person owner = getPerson(session, request, response);
		if (owner == null || !isValidRequest(request, session))
		{
			return;
		}
		Admin admin = owner.getAdmin();
		// Access needs both an Admin object and the admin flag on the person.
		if (admin == null || !owner.isAdmin())
		{
			doDenied(session, request, response, decodeString(""));
			return;
		}

		// Every redirect below starts from this buffer, and error paths append the encoded message
		// to it.
		StringBuffer uri = getPageUri(request, decodeString(""));

		String action = request.getParameter(decodeString(""));
		String mode = null;
		// The reload branch always returns, whether it succeeds or fails.
		if (action != null && action.equals(decodeString(""))) 
		{
			try 
			{
				MailBoxDaemon.reload();
				response.sendRedirect(uri.toString());
			} 
			catch (Exception exception) 
			{
				response.sendRedirect(uri.append(encode(request, getMessageError(session, exception))).toString());
				Log.error(decodeString(""), exception);
			}
			return;
		}
		else
		{
			// The mode is read only when the action is not a reload.
			mode = request.getParameter(decodeString(""));
		}

		// Both the action and the mode must be present; otherwise the request falls through to the
		// add path.
		if (mode != null && action != null) 
		{
			try
			{
				if (action.equals(decodeString(""))) 
				{
					MailBoxDaemon.delete(mode);
				} 
				else
				{
					// Start and stop need an existing daemon; an unknown name or action does
					// nothing, yet the invalidation below still runs.
					MailBoxDaemon daemon = MailBoxDaemon.getInstance(mode);
					if (daemon != null) 
					{
						if (action.equals(decodeString(""))) 
						{
							daemon.start();	
						} 
						else if (action.equals(decodeString(""))) 
						{
							daemon.stop();
						} 
					}
				}
				ReloadableManager.invalidate(decodeString(""));
			}
			catch (Exception exception) 
			{
				Log.error(exception);
				response.sendRedirect(uri.append(encode(request, getMessageError(session, exception))).toString());
				return;
			}
			response.sendRedirect(uri.toString());
			return;
		} 

		// Here the mode is read again, possibly from another parameter, and names the project that
		// the new daemon belongs to.
		mode = request.getParameter(decodeString(""));
		Project project = null;
		if (mode != null) 
		{
			project = Project.getInstance(mode);
		}
		if (project == null)
		{
			String language = SessionUtil.getLanguage(session);
			// Both project errors put the requested mode into the localized message.
			response.sendRedirect(uri.append(encode(request, getMessageError(language, StringUtil.replace(MessageCode.get(decodeString(""), language), mode)))).toString());
			return;
		}
		if (!project.isPersisted())
		{
			String language = SessionUtil.getLanguage(session);
			response.sendRedirect(uri.append(encode(request, getMessageError(language, StringUtil.replace(MessageCode.get(decodeString(""), language), mode)))).toString());
			return;
		}

		Field assigns = null;
		String assignment = request.getParameter(decodeString(""));
		if (assignment != null)
		{
			assignment = assignment.trim();
			assigns = project.getAssignableField();
			// An assignment that is not in the project's assignable field is dropped to null
			// instead of failing the request.
			if (assigns == null || !assigns.contains(assignment))
			{
				assignment = null;
			}
		}

		String name = HtmlParser.sanitize(request.getParameter(decodeString("")));
		String query = HtmlParser.sanitize(request.getParameter(decodeString("")));
		// A missing name or query ends the request with no redirect from this method.
		if (name == null || query == null)
		{
			return;
		}

		// The regex is taken raw, and a blank value becomes null.
		String regex = request.getParameter(decodeString(""));
		if (regex == null || regex.trim().length() == 0)
		{
			regex = null;
		}		
		String catcher = HtmlParser.sanitize(request.getParameter(decodeString("")));
		if (catcher == null || catcher.trim().length() == 0)
		{
			catcher = null;
		}
		int interval = 0;
		try
		{
			// A missing or non-numeric value such as "abc" leaves the interval at 0.
			interval = Integer.parseInt(request.getParameter(decodeString("")));
		}
		catch (Exception exception)
		{
		}

		try
		{
			// The invalidation runs only after the add succeeds.
			MailBoxDaemon.add(name, query, mode, assignment, interval, regex, catcher);
			ReloadableManager.invalidate(decodeString(""));
		}
		catch (Exception exception)
		{
			Log.error(exception);
			response.sendRedirect(uri.append(encode(request, getMessageError(session, exception))).toString());
			return;
		}

		response.sendRedirect(uri.toString());
	}

	/**
	 * Decodes an obfuscated string literal by XOR-ing each character
	 * with a repeating five-value key.
	 */
	private static String decodeString(String str)
	{
		char[] chars = str.toCharArray();
		int i = 0;
		for (; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0:	key = 78; break;
				case 1:	key = 118; break;
				case 2:	key = 68; break;
				case 3:	key = 79; break;
				default:	key = 30; break;
			}
			// Each character is XORed with the key chosen by its position, so index 7 uses case 2
			// because 7 % 5 = 2. The length is kept, and applying the method twice returns the
			// input.
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars);
	}
}

package com.normenix.servlet;

import com.normenix.bean.Person;
import com.normenix.bean.Project;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * AdminServlet.
 */
public class AdminServlet extends PersonServlet {

	protected static final String empty = "";

	/**
	 * Forwards to an error page for denied permission.
	 * 
	 * @param session
	 *            the session.
	 * @param request
	 *            the request.
	 * @param response
	 *            the response.
	 * @param extra
	 *            additional message text.
	 * @throws ServletException
	 *             if exception occurs.
	 * @throws IOException
	 *             if I/O exception occurs.
	 */
	protected void doDenied(HttpSession session, HttpServletRequest request,
			HttpServletResponse response, String extra) throws ServletException,
			IOException {
		String message = StringUtil.replace(MessageCode.get(decodeText2(""),
				SessionUtil.getLanguage(session)), extra);
		request.setAttribute(decodeText2(""), message);
		request.getRequestDispatcher(decodeText2("")).forward(request,
				response);
		return;
	}

	/**
	 * Checks permissions.
	 * 
	 * @param person
	 *            the person object.
	 * @param perms
	 *            the project (optional).
	 * @param perm
	 *            the required action.
	 * @return true if permitted.
	 */
	protected boolean isPermitted(Person person, Project perms, String perm) {
		// do not check further if admin
		if (person.isAdmin()) {
			return true;
		}

		if (perm.equals(decodeText2(""))) {
			return true;
		}

		// check permissions
		if (perms != null && person.isProjectAdmin()) {
			// check permissions according to action
			if (perm.equals(decodeText2(""))) {
				return false;
			}
			else if (perm.equals(decodeText2(""))) {
				return false;
			}
			else if (perm.equals(decodeText2(""))) {
				return false;
			}
			else if (perm.equals(decodeText2(""))) {
				return false;
			}
			else if (perm.equals(decodeText2(""))) {
				return false;
			}

			// check permissions
			if (perms != null && person.getProjectList().contains(perms.getId())
					&& decodeText2("").equals(person.getAccessCode(perms))) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Checks permissions.
	 * 
	 * @param person
	 *            the person object.
	 * @param perms
	 *            the project (optional).
	 * @return true if permitted.
	 */
	protected boolean isPermitted(Person person, Project perms) {
		if (person.isAdmin()) {
			return true;
		}

		if (perms != null && person.isProjectAdmin()
				&& person.getProjectList().contains(perms.getId())
				&& decodeText2("").equals(person.getAccessCode(perms))) {
			return true;
		}

		return false;
	}

	private static String decodeText2(String text) {
		char[] chars = text.toCharArray();
		int length = chars.length;
		int index = 0;
		// unmask each character with a rotating five-value key
		while (index < length) {
			int key;
			switch (index % 5) {
			case 0:
				key = 22;
				break;
			case 1:
				key = 76;
				break;
			case 2:
				key = 16;
				break;
			case 3:
				key = 28;
				break;
			default:
				key = 33;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
		}
		return new String(chars);
	}
}

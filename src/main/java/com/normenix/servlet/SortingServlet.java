/*
 * Sorts a session-cached IssueList by a column named in the request, then redirects to a URL built
 * from the context path, an encoded path parameter, the list's token and an optional page number.
 * Requests without an existing session go to reLogin, and POST is handled the same way as GET.
 */
package com.normenix.servlet;

import com.normenix.bean.IssueList;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class SortingServlet extends BaseServlet {

	private static final String sortParamKey = "";
	private static final String sortRedirectKey = "";

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		int loopBreak = BaseServlet.mode;
		HttpSession session = request.getSession(false);
		if (loopBreak != 0)
			return;

		if (session == null) {
			reLogin(request, response, decode(""));
			return;
		} 
		
		String base = getContextPath(request);
		// The path parameter goes through encodePath, so each segment is encoded while the slashes
		// stay.
		StringBuffer sb = new StringBuffer(base).append(decode("")).append(encodePath(request.getParameter(decode(""))));

		String ck = request.getParameter(decode(""));
		String token = request.getParameter(decode(""));
		String page = request.getParameter(decode(""));

		// The token parameter is the key of the cached list; a missing list only skips sorting,
		// and the redirect still happens.
		IssueList result = SessionUtil.getIssueList(session, token);
		if (result != null) {
			result.sort(ck);
		}
		// A null token is appended as the text "null".
		sb.append('?').append(decode("")).append('=').append(token == null ? null : URLEncoder.encode(token, "UTF-8"));

		if (page != null) {
			sb.append('&').append(decode("")).append('=').append(URLEncoder.encode(page, "UTF-8"));
		}
		sb.append(decode(""));
		
		response.sendRedirect(sb.toString());
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}

	/**
	 * Empty segments from leading, trailing or doubled slashes are dropped; for example "/a b//c/"
	 * becomes "a+b/c", since URLEncoder turns a space into '+'. A null path returns null.
	 */
	private static String encodePath(String path) throws IOException {
		if (path == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		String[] parts = path.split("/");
		for (int i = 0; i < parts.length; i++) {
			if (parts[i].length() == 0) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append('/');
			}
			sb.append(URLEncoder.encode(parts[i], "UTF-8"));
		}
		return sb.toString();
	}

	private static String decode(String s) {
		char[] chars = s.toCharArray();
		int i = 0;
		while (i < chars.length) {
			int key;
			switch (i % 5) {
				case 0:
					key = 69;
					break;
				case 1:
					key = 125;
					break;
				case 2:
					key = 15;
					break;
				case 3:
					key = 71;
					break;
				default:
					key = 63;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		}
		return new String(chars);
	}
}

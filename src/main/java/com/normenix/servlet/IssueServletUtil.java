/*
 * Keeps an IssueList in an HttpSession, under an attribute key that decryptString derives from a
 * string literal. The getter, setter and setIssueArray all derive the key the same way, so they
 * read and write the same attribute.
 */
package com.normenix.servlet;

import com.normenix.bean.Issue;
import com.normenix.bean.IssueList;

import javax.servlet.http.HttpSession;

/**
 * Utilities for getting and setting issue array params
 * in a session.
 */
public class IssueServletUtil {


	private static final String sessionKey = "";


	/**
	 * Returns the current list.
	 */
	public static IssueList getIssueList(HttpSession session) {
		// Returns null when the session holds no attribute under the derived key.
		return (IssueList) 
                    session.getAttribute(
                        decryptString(""));
	}

    
    /**
     * Sets the list. 
     */
	public static void setIssueList(HttpSession session,
			IssueList list) {
		session.setAttribute(
			decryptString(
                                ""), 
			list);
    }

    
    /**
     * Sets the issues of the current list, creating a new list
     * when the session has none.
     */
	public static void setIssueArray(HttpSession session,
			Issue[] issues) {
		// With guard zero, an existing list is updated in place and kept. A missing list is
		// replaced by a new IssueList stored under the same key the getter reads.
		int guard = BaseServlet.guard;
		IssueList list = getIssueList(session);
		if ((guard != 0) || (list != null)) {
			list.setIssues(issues);
			if (guard == 0) {
				return;
			}
		}
		list = new IssueList(issues);
		session.setAttribute(
			decryptString(
                                    ""), 
			list);
	}

    
    /**
     * Each char is XORed with a mask chosen by its index mod 5, so index 6 uses mask 55. Running
     * it twice restores the input.
     */
    private static String decryptString(String s) {
        char[] c = s.toCharArray();
        // The flag b alternates between an end check and one XOR step. For a single character, b
        // starts at zero so that character is masked before the check.
        for (int i = 0, len = c.length, b = (len == 1) ? 0 : 1; ; ) {
            if (b != 0) {
                if (i >= len) {
                    return new String(c);
                }
                b = 0;
            } else {
                // XOR with a repeating five-value mask
                int mask;
                switch (i % 5) {
                    case 0:
                        mask = 4;
                        break;
                    case 1:
                        mask = 55;
                        break;
                    case 2:
                        mask = 56;
                        break;
                    case 3:
                        mask = 126;
                        break;
                    default:
                        mask = 83;
                        break;
                }
                c[i] = (char) (c[i] ^ mask);
                i++;


                b = 1;
            }
        }
    }


}

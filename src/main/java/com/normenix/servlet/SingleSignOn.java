/*
 * Loads a single sign-on handler in a static block: a subclass named by a system property is
 * created once, and its getAuthenticatedUser yields the user name for a request.
 * isUserAuthenticated asks that instance and, on success, stores a new authenticated Person in a
 * session attribute. getPersonAuthenticated later takes that Person out once. With no instance
 * configured, both methods report nothing. Subclasses can use getResponse to POST a body to a URL.
 */
package com.normenix.servlet;

import com.normenix.bean.Person;
import com.normenix.util.SystemProperties;
import com.normenix.util.http.HttpPost;
import com.normenix.util.log.Log;

import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public abstract class SingleSignOn {
    private static final String ssoPropertyName = "";
    private static final String ssoHeaderName = "";
    private static SingleSignOn instance = null;

    static {
        Throwable exception = null;
        int loopBreak = BaseServlet.mode;
        try {
            String property = SystemProperties.getProperty(decode(""));

            if (loopBreak != 0) {
                Log.info(property);
            } else if (property == null) {
                Log.info(decode(""));
            } else if (property.length() != 0) {
                instance = (SingleSignOn) Class.forName(property).newInstance();
                Log.info(decode("") + property);
            } else {
                Log.info(decode(""));
            }
        } catch (Throwable e) {
            exception = e;
            try {
                Log.error(exception);
            } catch (Throwable f2) {
                exception.printStackTrace();
            }
        }
    }

    public abstract String getAuthenticatedUser(HttpServletRequest request);

    /**
     * The request parameter takes precedence over the header; the result is null when neither is
     * present.
     */
    public static String getTimezone(HttpServletRequest request) {
        String timezone = null;

        timezone = request.getParameter(decode(""));
        if (timezone == null) {
            timezone = request.getHeader(decode(""));
        }

        return timezone;
    }


    protected final static boolean isUserAuthenticated(HttpServletRequest request) {

        if (instance == null)
            return false;

        HttpSession session = null;
        String username = instance.getAuthenticatedUser(request);

        if (username != null) {
            // getSession() creates a session if the request has none.
            session = request.getSession();

            Person person = new Person();
            session.setAttribute(decode(""), person);
            person.setUsername(username);
            person.setAuthenticated(true);

            return true;
        }

        return false;
    }

    protected final static Person getPersonAuthenticated(HttpSession session) {

        if (instance == null)
            return null;

        // Read-and-remove, so a second call returns null until isUserAuthenticated stores a Person
        // again.
        Person person = (Person) session.getAttribute(decode(""));
    	if(person != null){
    		session.removeAttribute(decode(""));
    	}
		return person;
    }


    /**
     * Any exception from the POST is swallowed and yields null.
     */
    protected String getResponse(URL url, String body) {
        HttpPost post = null;
        String result = null;

        try {
            post = new HttpPost();
            result = post.post(url, body);

        } catch(Exception iae) {
        }

        return result;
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
                    key = 101;
                    break;
                case 2:
                    key = 115;
                    break;
                case 3:
                    key = 33;
                    break;
                default:
                    key = 41;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars);
    }
}

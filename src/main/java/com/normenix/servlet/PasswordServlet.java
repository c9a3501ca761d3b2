/*
 * Resets a forgotten password and emails the new one, but only while AppContext enables the
 * feature. doPost first looks for an account by a username parameter, and if that fails by an
 * email parameter. The system administrator takes a separate path, where the typed address must
 * match the stored one. A failed lookup redirects back to the form page with a message code. An
 * active person gets a generated password, which is saved through updatePassword, mailed by
 * sendPasswordEmail and logged. That person is then sent to a target accepted by isLocalTarget, or
 * else to a default page.
 */
package com.normenix.servlet;

import com.normenix.bean.AppContext;
import com.normenix.bean.PasswordEmailTemplate;
import com.normenix.bean.Person;
import com.normenix.bean.Persons;
import com.normenix.bean.SystemAdmin;
import com.normenix.bean.UserManager;
import com.normenix.mail.EmailAddress;
import com.normenix.mail.Mailer;
import com.normenix.security.PasswordGenerator;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PasswordServlet extends BaseServlet
{
	/**
	 * Base initialization runs only when the feature is enabled. doPost checks the flag again on
	 * every request and returns without redirecting when it is off.
	 */
	public void init(ServletConfig config) throws ServletException
	{
		if (AppContext.getEnableForgotPassword())
		{
			super.init(config);	
		}
	}
    public void doPost(HttpServletRequest request,
                     HttpServletResponse response)
        throws ServletException, IOException
    {
    	// If forgot password feature is disabled, return
    	// right away
    	if (!AppContext.getEnableForgotPassword())
    	{
    		return;
    	}
    	
    	StringBuffer redirect = getPageUri(request, decodePasswordString(""));
    	String username = request.getParameter(decodePasswordString(""));
    	String email = null;
    	Persons persons = Persons.getInstance();
    	Person person = null;
    	boolean adminAttempt = false;
    	// The trimmed value is assigned back, so a blank parameter leaves username as an empty
    	// string rather than null.
    	if (username != null &&((username = username.trim()).length() > 0))
    	{
    		if (username.equalsIgnoreCase(SystemAdmin.getUsername()))
    		{
    			// admin username provided; the admin's email
    			// address is checked below
		    	adminAttempt = true;
    		}
    		else
    		{
    			// regular user: look up the email address
    			// registered for the username
		    	username = persons.getUsername(username);
		    	// If this lookup gives null, email stays null and the email parameter below gets a
		    	// chance to find the user.
		    	if (username != null)
		    	{
		    		email = persons.getEmail(username);
		    	}
    		}
    	}
    	
    	// This is skipped when the username lookup already found an address, so a known regular
    	// username wins over a typed email.
    	if (email == null &&((email = request.getParameter(decodePasswordString(""))) != null))
    	{
    		if (email.indexOf('@') != -1)
    		{
		    	EmailAddress addr = new EmailAddress(email.trim());
		    	if (adminAttempt)
		    	{
		    		// System administrator trying to retrieve password
		    		person = SystemAdmin.getAdmin();
		    		// On a mismatch both values are cleared. Because username still holds the
		    		// admin name, this ends at the email-null redirect.
		    		if (!addr.equals(person.getEmail()))
		    		{
		    			// not okay
		    			email = null;
		    			person = null;
		    		}
		    	}
		    	else if (!UserManager.isSystemUser(addr))
		    	{
		    		// use the generic message
		    		email = null;
		    	}
		    	else
		    	{
		    		// For a system user, username is replaced with the address's user part, and
		    		// the person lookup below uses that value.
		    		username = addr.getUser();
		    		email = addr.getAddress();
		    	}
    		}
    		else
    		{
    			email = null;
    		}
    	}

    	// The administrator path arrives here with person already set and skips these checks.
    	if (person == null)
    	{
    		if (username == null)
    		{
    			response.sendRedirect(redirect.append(encode(request, MessageCode.get(decodePasswordString(""), request.getParameter(decodePasswordString("")))))
    									.toString());
    			return;
    		}
    		else if (email == null)
    		{
    			response.sendRedirect(redirect.append(encode(request, MessageCode.get(decodePasswordString(""), request.getParameter(decodePasswordString("")))))
    									.toString());
    			return;
    		}
    		else if (EmailAddress.isAlias(email))
    		{
    			response.sendRedirect(redirect.append(encode(request, MessageCode.get(decodePasswordString(""), request.getParameter(decodePasswordString("")))))
    									.toString());
    			return;
    		}
    	}
    	
        try
        {
	    	// Deactivated accounts are found too, so an inactive user reaches the isActive test
	    	// and gets its own message rather than the not-found one.
	    	if (person == null &&(person = persons.getPersonWithDeactivated(username)) == null)
	    	{
	    		// Alert users with a generic message when
	    		// no such user exists
	    		response.sendRedirect(redirect.append(encode(request, MessageCode.get(decodePasswordString(""), request.getParameter(decodePasswordString(""))))).toString());
    			return;
	    	}
	    	// updatePassword runs before the mail is sent, so if sending throws, the catch block
	    	// runs after the new password is already saved.
	    	if (person.isActive())
	    	{
		    	// generate new random password
		    	String password = new PasswordGenerator().get();
		    	// save new password to database
		    	person.updatePassword(password);
		    	// send email with new password
		    	sendPasswordEmail(email, username, password);
		    	
		    	Log.info(new StringBuffer(decodePasswordString("")).insert(30, email).append(getRemoteAddr(request)).toString());
		    	
		    	// decide where to redirect back to
				String redir = request.getParameter(decodePasswordString(""));
				// A target that fails isLocalTarget is dropped, and the redirect falls back to the
				// default page.
				if (redir != null && !isLocalTarget(request, redir))
				{
					redir = null;
				}
				StringBuffer uri = null;
				if (redir == null)
				{
			    	uri = getPageUri(request, decodePasswordString(""));
			    	uri.append(decodePasswordString(""));
					redir = decodePasswordString("");
					redir = MessageCode.get(redir, request.getParameter(decodePasswordString("")));
				}
				else
				{
					uri = new StringBuffer(redir);
					// mode is the static BaseServlet counter that setPerson increments while
					// reloading is enabled. The suffix is appended only while mode is still 0.
					if (mode == 0 && !redir.endsWith(decodePasswordString("")))
					{
						uri.append(decodePasswordString(""));
					}
					redir = decodePasswordString("");
					redir = MessageCode.get(redir, request.getParameter(decodePasswordString("")));
				}
		    	response.sendRedirect(uri.append(encode(request, redir)).toString());
	    	}
	    	else
	    	{
	    		response.sendRedirect(redirect.append(encode(request, MessageCode.get(decodePasswordString(""), request.getParameter(decodePasswordString("")))))
	    								.toString());
	    		return;
	    	}
        }
        catch (Exception e)
        {
        	Log.error(decodePasswordString(""), e);
        	response.sendRedirect(redirect.append(encode(request, MessageCode.get(decodePasswordString(""), request.getParameter(decodePasswordString("")))))
    								.toString());
        	return;
        }
    }
    
    private void sendPasswordEmail(String email, String username, String password) throws Exception
    {
        String subject = PasswordEmailTemplate.getDefault().getSubject();
        String message = StringUtil.replace(PasswordEmailTemplate.getDefault().getBody(), decodePasswordString(""), username);
        message = StringUtil.replace(message, decodePasswordString(""), password);
        Mailer.getMailer().send(email, subject, message, false);
    }

    // accepts paths on this server, or http(s) URLs naming this server's host
    private static boolean isLocalTarget(HttpServletRequest request, String target)
    {
        // A target starting with "//" has no scheme but names a host, so it is rejected before
        // parsing.
        if (target.startsWith("//"))
        {
            return false;
        }
        try
        {
            URI u = new URI(target);
            String scheme = u.getScheme();
            if (scheme == null)
            {
                return u.getRawAuthority() == null;
            }
            // A target with a scheme passes only if it is http or https and its host equals the
            // request's server name, ignoring case. A relative path such as /home/list passes at
            // the check above.
            return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                && u.getHost() != null
                && u.getHost().equalsIgnoreCase(request.getServerName());
        }
        catch (URISyntaxException e)
        {
            return false;
        }
    }


	private static final String EMPTY = "";

	// XOR-decodes a string literal with a repeating five-value key
	private static String decodePasswordString(String str) {
		char k[]=str.toCharArray();
		char m;
		// Each character is XORed with one of five key values chosen by its index modulo 5. For
		// example, index 7 uses position 2, which is 108.
		for (int c=0;c<k.length;c+=1) {
			switch (c%5) {
				case 0: m=(char)62; break;
				case 1: m=(char)7; break;
				case 2: m=(char)108; break;
				case 3: m=(char)48; break;
				default: m=(char)105;
			}
			k[c]=(char)(k[c]^m);
		}
		return new String(k);
	}
 
}

/*
 * Abstract base for servlets that edit a Person from request parameters. setPassword applies a
 * password change and can first check the current password against its salted MD5 hash; either
 * way, it makes sure the person ends up with some password. setPerson copies several optional
 * parameters onto the person and reports whether anything changed. ChangePasswordResult uses the
 * same -1, 1 and 0 codes that setPassword returns.
 */
package com.normenix.servlet;

import com.normenix.bean.Group;
import com.normenix.bean.Person;
import com.normenix.security.MD5;
import com.normenix.security.PasswordGenerator;
import com.normenix.util.HtmlParser;
import com.normenix.util.Reloadable;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

public abstract class PersonServlet extends BaseServlet
{	
	// returns -1 if the current password check failed,
	// 1 if a new password was set, 0 otherwise
	protected int setPassword(Person me, HttpServletRequest request, boolean checkCurrentPassword)
		throws IOException, ServletException
	{
		String passwordString = decodePersonString("");
		int result = 0;
		String cpassword = null;
		String password = null;
		// If the parameter is absent, control goes straight to the final null check and the method
		// returns 0.
		if ((password = request.getParameter(passwordString)) != null)
		{
			password = password.trim();
			if (password.length() > 0)
			{
				// password changed by user
				if (checkCurrentPassword == true)
				{
					// check if current password entered correctly;
					// fail validation if it differs from what is stored
					String currentPassword = decodePersonString("");
					cpassword = request.getParameter(currentPassword);
					if (cpassword == null 
						|| cpassword.length() == 0
						|| !MD5.hash(cpassword, me.getSalt()).equals(me.getPassword()))
					{
						// The method returns before the stored hash is touched, so the old
						// password stays valid.
						result = -1;
						return result;
					}
				}
				
				// the password is stored hashed
				me.hashPassword(password);
				result = 1;
			}
			else if (me.getId() == 0)
			{
				// New person created, provide random password
				me.hashPassword(new PasswordGenerator().get());
				result = 1;
			}
		}
		// make sure a password is always set
		if (me.getPassword() == null)
		{
			me.hashPassword(new PasswordGenerator().get());
		}
		return result;
	}
	
	protected boolean setPerson(Person me, HttpServletRequest request)
		throws IOException, ServletException
	{
		boolean changed = false;
		
    	String parameter = decodePersonString("");
    	String tmp = null;
    	
		// Each block below changes the person only when its value is present, non-blank after
		// trimming and sanitizing, and different from the stored one. A sanitize result of null
		// counts as no value.
		if ((tmp = request.getParameter(parameter)) != null)
		{
			tmp = HtmlParser.sanitize(tmp.trim());
			if (tmp != null && tmp.length() > 0 && !tmp.equals(me.getFullname()))
			{
				me.setFullname(tmp);
				changed = true;
			}
		}
    	
    	parameter = decodePersonString("");
    	if ((tmp = request.getParameter(parameter)) != null)
    	{
    		tmp = tmp.trim();
    		if (tmp.length() > 0)
    		{
    			Group groups = Group.getInstance();
    			// only an administrator changes a group
    			if (groups.contains(tmp) && !tmp.equals(me.getGroup())
    				&& SessionUtil.isAdminUser(request.getSession(false)))
    			{
    				me.setGroup(tmp);
    				changed = true;
    			}
    		}
    	}
    	
    	parameter = decodePersonString("");
    	if ((tmp = request.getParameter(parameter)) != null)
    	{
    		tmp = HtmlParser.sanitize(tmp.trim());
    		if (tmp != null && tmp.length() > 0 && !tmp.equals(me.getDefaultProjectId()))
    		{
    			me.setDefaultProject(tmp);
    			changed = true;
    		}
    	}
    	    	
    	// Alias is set when the parameter is present, whatever its value; nothing here clears it.
    	if ((tmp = request.getParameter(decodePersonString(""))) != null)
    	{
    		if (!me.isAlias())
    		{
    			me.setAlias();
    			changed = true;
    		}
    	}
    	
    	parameter = decodePersonString("");
		if ((tmp = request.getParameter(parameter)) != null)
		{
			tmp = HtmlParser.sanitize(tmp.trim());
			// The comparison ignores case, so changing only the letter case of an address is not a
			// change.
			if (tmp != null && tmp.length() > 0 && !tmp.equalsIgnoreCase(me.getEmail()))
			{
				onEmailChanged(tmp);
				me.setEmail(tmp);
				changed = true;
			}
		}
    	
    	tmp = request.getParameter(decodePersonString(""));
	    if (tmp != null)
		{
			// If sanitizing yields null, the check below treats the value as missing.
			tmp = HtmlParser.sanitize(tmp.trim());
		}
		// a missing value clears an existing euid
		if (tmp != null ? !tmp.equals(me.getEuid()) : me.getEuid() != null)
		{
			me.setEuid(tmp);
			changed = true;
		}
    	
    	// While reloading is enabled, the shared BaseServlet counter goes up on every call,
    	// changed or not. PasswordServlet reads this counter when it builds its redirect.
    	if (Reloadable.reloadingEnabled)
		{
			BaseServlet.mode++;
		}
    	
    	return changed;
	}
	
	private void onEmailChanged(String email)
	{
	}


	// XOR-decodes a string literal with a repeating five-value key
	private static String decodePersonString(String str) {
		char k[]=str.toCharArray();
		char m;
		for (int c=0;c<k.length;c+=1) {
			switch (c%5) {
				case 0: m=(char)27; break;
				case 1: m=(char)64; break;
				case 2: m=(char)25; break;
				case 3: m=(char)82; break;
				default: m=(char)30;
			}
			k[c]=(char)(k[c]^m);
		}
		return new String(k);
	}
 
    public static class ChangePasswordResult {
        public static final int NOT_CHANGED = 0;
        public static final int CHANGED = 1;
        public static final int FAILED = -1;
    
        private int status;
        private String error;
    
        public ChangePasswordResult(int status) {
            this.status = status;
        }
    
        public void setStatus(int status) {
            this.status = status;
        }
    
        /**
         * With skipChecks off, each test maps the status to 1 only when it equals its constant, so
         * a status of -1 makes failed() true and the other two false. With skipChecks on, the
         * lowest bit of the raw status is tested instead.
         */
        public boolean notChanged() {
            int status = this.status;
            if (!BaseServlet.skipChecks) {
                status = status == NOT_CHANGED ? 1 : 0;
            }
            return (status & 1) != 0;
        }
    
        public boolean changed() {
            int status = this.status;
            if (!BaseServlet.skipChecks) {
                status = status == CHANGED ? 1 : 0;
            }
            return (status & 1) != 0;
        }
    
        public boolean failed() {
            int status = this.status;
            if (!BaseServlet.skipChecks) {
                status = status == FAILED ? 1 : 0;
            }
            return (status & 1) != 0;
        }
    
        public String getError() {
            return error;
        }
    
        public void setError(String error) {
            this.error = error;
        }
    }
}

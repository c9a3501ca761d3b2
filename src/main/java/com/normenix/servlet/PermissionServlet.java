/*
 * Saves which groups are denied, and which are read-only, for each controlled field of one
 * project. The user must be an administrator permitted on that project. doPost needs a person from
 * the existing session, a valid request and an Admin, and it reads the project id from a
 * parameter. Fields are updated in memory first, then setupDeniedFields runs. Only after that is
 * the field base saved and its cached copy invalidated. Success and failure both redirect to the
 * same admin page with a message.
 */
package com.normenix.servlet;

import com.normenix.bean.Admin;
import com.normenix.bean.FieldBase;
import com.normenix.bean.Person;
import com.normenix.bean.Project;
import com.normenix.bean.ReloadableManager;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class PermissionServlet extends AdminServlet
{
	public void doPost(HttpServletRequest request,
	           HttpServletResponse response)
	throws IOException, ServletException
	{
		// Passing false means no new session is created; getPerson and isValidRequest deal with a
		// missing one.
		HttpSession session = request.getSession(false);
		Person me = getPerson(session, request, response);

		if (me == null || !isValidRequest(request, session))
		{
			return;
		}
		
		Admin admin = me.getAdmin();
		if(admin!=null){
			String uri=getContextPath(request);
			StringBuffer redirect = new StringBuffer(uri);
			redirect.append(decodePermissionString(""));
			String pid=request.getParameter(decodePermissionString(""));
    		String language=null;
    		if(pid!=null && pid.length()>0){
				Project pjt=Project.getInstance(pid);
				if(isPermitted(me, pjt)){
    				FieldBase fieldBase = pjt.getFieldBase();
    				String fields[] = pjt.controlledFields();
    				// Every controlled field is overwritten, so a field whose parameter is absent
    				// receives null as its group list. Read-only groups come from a parameter
    				// named by the field name plus a fixed suffix.
    				for (int i = 0; i < fields.length; i++){
						fieldBase.setDeniedGroups(fields[i], request.getParameterValues(fields[i]));
						fieldBase.setReadOnlyGroups(fields[i], request.getParameterValues(new StringBuffer().append(fields[i]).append(decodePermissionString("")).toString()));
					}					
					// This runs after all fields are set, so the project rebuilds its denied-field
					// data from the complete new settings.
					pjt.setupDeniedFields();
	    			try{
	    				fieldBase.save();
	    				// Invalidation happens only after a successful save, so later requests
	    				// reload the saved field base.
	    				ReloadableManager.invalidate(decodePermissionString(""), pid);
		    			response.sendRedirect(redirect.append(encode(request, StringUtil.replace(MessageCode.get(decodePermissionString(""), SessionUtil.getLanguage(session)), pid)))
		    			   		.append(decodePermissionString(""))
		    			   		.append(pid)
		    			   		.toString());
		    			return;
	    			}catch(Exception e){
	    				language = SessionUtil.getLanguage(session);
	    				String message=MessageCode.get(decodePermissionString(""), language);
	    				message=StringUtil.replace(message, pid);
	    				response.sendRedirect(redirect.append(encode(request, getMessageError(language, message))).toString());
	    				Log.error(message, e);
	    				return;
	    			}
				}else{
					doDenied(session, request, response, decodePermissionString(""));
				}
    		}else{
    			language = SessionUtil.getLanguage(session);
    			// A missing or empty project id gets an error message instead of a project lookup.
    			response.sendRedirect(redirect.append(encode(request, getMessageError(language, StringUtil.replace(MessageCode.get(decodePermissionString(""), language), decodePermissionString("")))))
    				                .toString());
    			return;
    		}
		}else{
			doDenied(session, request, response, decodePermissionString(""));
		}
	}


	private static final String EMPTY = "";

	// XOR-decodes a string literal with a repeating five-value key
	private static String decodePermissionString(String str) {
		char k[]=str.toCharArray();
		char m;
		for (int c=0;c<k.length;c+=1) {
			switch (c%5) {
				case 0: m=(char)71; break;
				case 1: m=(char)21; break;
				case 2: m=(char)81; break;
				case 3: m=(char)76; break;
				default: m=(char)35;
			}
			k[c]=(char)(k[c]^m);
		}
		return new String(k);
	}
 
}

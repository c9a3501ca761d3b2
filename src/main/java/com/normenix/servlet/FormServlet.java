package com.normenix.servlet;

import com.normenix.bean.FieldID;
import com.normenix.bean.File;
import com.normenix.bean.Group;
import com.normenix.bean.Issue;
import com.normenix.bean.Project;
import com.normenix.bean.Schema;
import com.normenix.bean.Trail;
import com.normenix.bean.UserManager;
import com.normenix.mail.EmailAddress;
import com.normenix.util.DateFormatException;
import com.normenix.util.InfoException;
import com.normenix.util.StringUtil;
import com.normenix.util.http.HttpPost;
import com.normenix.util.log.Log;

import java.io.IOException;
import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * <p>
 * A servlet to add or update an issue using a submission form in a web page. 
 * GET requests are handled like POST requests. After the operation the user 
 * is optionally redirected to a success URL, or to an error URL carrying the 
 * error message.
 * </p>
 * <p>
 * Requests are only processed if the client address starts with one of the 
 * allowed address prefixes given in the servlet initialization parameters 
 * and with none of the denied prefixes.
 * </p>
 * 
 * @see Issue
 */
public class FormServlet extends BaseServlet {

    /**
	 * Allowed client address prefixes.
	 */
	private Set allowedAddresses = null;
	
	/**
	 * Denied client address prefixes.
	 */
	private Set deniedAddresses = null;
	
	/**
	 * If set, an issue may be loaded by the ID given in the request.
	 */
	private boolean strictMode = false;

	/**
	 * Loads allowed and denied address prefixes from initialization 
	 * parameters and adds the default entries to the allowed ones.
	 */
	public void init (ServletConfig config) throws ServletException {

		super.init (config);

		allowedAddresses = 
			loadAddressSet (config, decode2(""));
		deniedAddresses = 
			loadAddressSet (config, decode2(""));
		if (allowedAddresses == null) {
			allowedAddresses = new HashSet ();
		}
		allowedAddresses.add (decode2(""));
		allowedAddresses.add (decode2(""));
		
		
		String clientLine = decode2("");
		strictMode = !allowedAddresses.contains (clientLine);
		
		/*
		 * Wait for database connection.
		 */
		ServletUtil.waitForDatabase ();
	
	}

	/**
	 * Gets address list parameter.
	 */
	private Set loadAddressSet (
			ServletConfig config, 
			String paramName) throws ServletException {

		String paramValue = config.getInitParameter (paramName);
		if (paramValue != null) {
			paramValue = paramValue.toLowerCase ();
		}
		return StringUtil.makeSet (
			paramValue, decode2(""));
	}

	/**
	 * Acts like doPost().
	 */
	public void doGet (
			HttpServletRequest request, 
			HttpServletResponse response) throws ServletException, IOException {
	
		doPost (request, response);
	}

	/**
	 * Creates or updates an issue from the submitted form fields and 
	 * redirects to the success or error URL if given.
	 */
	public void doPost (
			HttpServletRequest request, 
			HttpServletResponse response) throws ServletException, IOException {

		String locator = decode2("");
		
		/*
		 * Read client address.
		 */
		String remoteAddr = getRemoteAddr (request);
		if (!isAllowedAddress (remoteAddr)) {
	        Log.warn (locator + remoteAddr);
	        return;
		}
		String sessionAttr = request.getParameter (decode2(""));
		String successUrl = request.getParameter (decode2(""));
		String errorUrl = request.getParameter (decode2(""));
		if (errorUrl != null) {
			errorUrl = errorUrl + decode2("");
		}
	    Issue issue = null;
		/*
		 * Read optional issue from session.
		 */
		if (sessionAttr != null) {
			HttpSession session = request.getSession (false);
			if (session != null) {
				issue = (Issue) session.getAttribute (sessionAttr);
			}
			if (issue != null) {
				session.removeAttribute (sessionAttr);
				/*
				 * Ignore a stored issue that has no ID.
				 */
				if (issue.getId () == 0) {
					issue = null;
				}
			}
		}

		Project project = null;

		String projectId;
		/*
		 * Use issue project as first choice.
		 */
		if (issue == null) {
			projectId = request.getParameter 
				(decode2(""));
		}else {
			projectId = issue.getProjectId();
		}

		if (projectId == null || projectId.trim().length() == 0) {
			locator = decode2 ("");
			Log.warn (locator);
			return;
		}
		
		if (issue != null) {
			project = issue.getProject ();
		}else {
			project = Project.getInstance (projectId);
		}

		if (!project.isPersisted()) {
			Log.warn (decode2 ("") + projectId);
			/*
			 * Remove this project instance only.
			 */
			try {
				Project.removeFromMemory (projectId);
			}catch (Exception exc) {}
			return;
		}
		
		/*
		 * In strict mode, load the issue by the ID given in the request.
		 */
		if (issue == null) {
			int id = 0;
			if (strictMode) {
				try {
					id = StringUtil.toInt (request.getParameter (
						decode2("")));
					if (id > 0) {
						issue = Issue.load (project, id);
					}
				}catch (Exception exc) {
					Log.error (exc);
				}
			}
		}
		/*
		 * Get changer identity.
		 */
		String senderName = null;
		if (issue == null) {
			String sender = request.getParameter
				(decode2(""));
			if (redirectIfBlank (sender, errorUrl, response)) {
				return;
			}
			
			EmailAddress senderEmail = new EmailAddress (sender);
			if (UserManager.isSystemUser (senderEmail, project)) {
				senderName = senderEmail.getUser ();
			}else {
				senderName = senderEmail.getAddress ();
			}
		}else {
			senderName = issue.getLastTrail().get 
				(decode2(""));
		}
		
		String title = null;
		String titleConstraint = request.getParameter 
			(decode2(""));
		if (issue == null) {
			if (redirectIfBlank (titleConstraint, errorUrl, response)) {
				return;
			}
			title = titleConstraint;
		}else {
			title = titleConstraint;
		}

		String comment = request.getParameter (decode2(""));
		if (issue == null && redirectIfBlank (comment, errorUrl, response)) {
			return;
		}

		if (issue == null) {
			issue = new Issue (projectId);
		}

		if (title != null) {
			issue.update (decode2(""), title);
		}
		Trail trail = null;
		if (issue.getId() != 0) {
			trail = issue.getLastTrail();
		}
		Trail newTrail = null;
		if (comment == null) {
			if (trail != null) {
				newTrail = (Trail) trail.clone ();
				newTrail.setId (trail.getId ());
			}
		}
		if (newTrail == null) {
			newTrail = new Trail (issue);
		}
		
		if (comment != null) {
			newTrail.set (decode2(""), comment);
		}
		newTrail.set (decode2(""), senderName);

		/*
		 * An empty assignee is treated as not given.
		 */
		String assignee = request.getParameter (decode2(""));
		if (assignee != null && assignee.length() == 0) {
			assignee = null;
		}

		Map fieldMap = getParameterMap (request);
		if (trail == null) {
			/*
			 * New issue: start in the project's new state with the given 
			 * or the default assignee.
			 */
			newTrail.set (Schema.STATE, project.getNewState ());
			if (assignee == null || decode2("").equalsIgnoreCase (assignee)) {
				issue.set (decode2(""), newTrail.get (decode2("")));
				assignee = issue.defaultAssignee (project.getNewState (), fieldMap);
			}
			newTrail.set (decode2(""), assignee);
		}else {
			newTrail.set (Schema.STATE, trail.get (Schema.STATE));
			newTrail.set (decode2(""), trail.get (decode2("")));
			try {
				String group = newTrail.get (decode2(""));
				Set rabbitGroup = null;
				if (group != null) {
					rabbitGroup = Group.getGroup (project, group);
				}
				newTrail.set (rabbitGroup, newTrail.get(Schema.STATE),
					request.getParameter (Schema.STATE),
					newTrail.get(decode2("")),
					assignee, 
					issue.isAutoAssigned ());
			}catch (Exception exc) {
			}
		}

		/*
		 * Always put State to parameter map.
		 */
		fieldMap.put (Schema.STATE, 
				new String[]{ newTrail.get(Schema.STATE) });

		for (int i = 0; i < 61; ++i) {
			
			String name = FieldID.getName (i);
			/*
			 * Object fields are stored as links, all others as values.
			 */
			if (project.getField(name).isObjectField()) {
				String value = request.getParameter (name);
				issue.addLinks (name, value);
			}else {
				try {
					issue.update (name, getIssueNewValue(issue, name, fieldMap));
				}catch (DateFormatException exc) {
					Log.error (name, exc);
					String error = getMessageError ((String) null, exc);
					if (errorUrl != null) {
						response.sendRedirect (errorUrl + encode(request, error));
					}
					return;
				}
			}
		}

		title = request.getParameter (decode2(""));
		if (title != null && title.trim().length() > 0) {
			issue.set (decode2(""), title);
		}
		
		String description = 
			request.getParameter(decode2(""));
		if (description != null && description.trim().length() > 0) {
			issue.set (decode2(""), description);
		}
		
		for (int i = 0; i < Schema.TRAIL_FIELDS.length; ++i) {
			String tf = Schema.TRAIL_FIELDS[i];
			if (tf.equals (Schema.STATE)) {
				continue;
			}
			/*
			 * A field with a date format error is ignored.
			 */
			try {
				newTrail.set (tf, getIssueNewValue(issue, tf, fieldMap));
			}catch (DateFormatException exc) {
			}
		}
		
		/* Process numbered trail fields individually */
		for (int i = 1; i <= 60; ++i) {
			String tf = decode2("") + i;
			
			try {
				newTrail.set (tf, getIssueNewValue(issue, tf, fieldMap));
			}catch (DateFormatException exc) {
				Log.error (tf, exc);
				String error = getMessageError ((String) null, exc);
				if (errorUrl != null) {
					response.sendRedirect (errorUrl + encode(request, error));
				}
				return;
			}
		}
		
		issue.addTrail (newTrail);
		String notes = request.getParameter (decode2(""));
		/*
		 * Enforce null value where it is required.
		 */
		if (notes != null && notes.trim().length() == 0) {
			notes = null;
		}
		newTrail.set (decode2(""), notes);

		issue.setCC (request.getParameterValues 
			(decode2("")));
	
		/*
		 * Parse multipart requests to process file attachments. Attachment 
		 * errors are only logged.
		 */
		if (MultipartRequest.isMultipartRequest (request)) {
			try {
				String charset = request.getCharacterEncoding ();
				MultipartRequest multipartRequest = null;
				int maxSize = getMaxPostSize ();
				multipartRequest = maxSize >= -1 ?
					new MultipartRequest (request, maxSize, charset) :
					new MultipartRequest (request, charset);
				
				String attachmentName =	
					multipartRequest.getFilename (decode2(""));
				if (attachmentName != null && attachmentName.length() > 0) {

					byte[] data = 
						multipartRequest.getFileContent (decode2(""));
					if (data != null) {
						String contentType = 
							multipartRequest.getFileContentType 
								(decode2(""));
						
						if (contentType != null) {
							contentType = contentType.trim ();
						}
						File afile = 
							new File (attachmentName.trim(), contentType, data);
						newTrail.addFile (afile);
					}
				}
			}catch (Throwable errorThrowed) {
				Log.error (errorThrowed);
			}
		}
		
		try {
			/*
			 * Send to database.
			 */
			issue.save ();
			
			Log.info (decode2("") + remoteAddr + decode2("") + issue.getId ());
		
			if (successUrl != null) {
				response.sendRedirect (successUrl);
			}	
		}catch (InfoException exc) {
			String error = decode2("") + exc.getMessage ();
			Log.info (error);
			error = getMessageError ((String) null, exc);
			if (errorUrl != null) {
				response.sendRedirect (errorUrl + encode(request, error));
			}
		}catch (Throwable exc) {
			String error = getMessageError ((String) null, exc);
			Log.error (exc);
			if (errorUrl != null) {
				response.sendRedirect (errorUrl + encode(request, error));
			}
		}

		
	}

	/**
	 * Redirects to the error URL, or logs a warning if there is none, when 
	 * the given value is blank.
	 * @return true if the value is blank.
	 */
	private boolean redirectIfBlank (
			String str, String errorUrl, 
			HttpServletResponse response) throws IOException {
		boolean blank = (str == null || str.trim().length() == 0);
		if (blank) {
			if (errorUrl != null) {
				response.sendRedirect (errorUrl);
			}else {
				Log.warn (new StringBuffer (decode2(""))
					.insert (20, str).toString ()); 
			}
		}
		return blank;
	}
	
	/**
	 * Gets field value from parameter view of request.
	 */
	private String getIssueNewValue (
			Issue issue, String field, Map params) throws DateFormatException {
		
		return issue.getNewValue (field, params);
	}
	
	/**
	 * @return true if client address matches an allowed prefix and no 
	 * denied prefix.
	 */
	private boolean isAllowedAddress (String url) {

		boolean allowed = false;
		if (url != null) {
			allowed = matchesAnyPrefix (url, allowedAddresses);
			if (allowed && deniedAddresses != null) {
				allowed = !matchesAnyPrefix (url, deniedAddresses);
			}
		}
		return allowed;
	}
	
	/**
	 * Checks the address against a prefix set. Two special entries make the 
	 * set match no address or every address.
	 */
	private boolean matchesAnyPrefix (String url, Set prefixSet) {
		
		if (prefixSet.contains (decode2(""))) {
			return false;
		}
		
		if (prefixSet.contains (decode2(""))) {
			return true;
		}
		
		for (Iterator iter = prefixSet.iterator(); iter.hasNext ();) {
			String prefix = (String) iter.next();
			if (url.startsWith (prefix)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Posts a test form submission.
	 */
	public static void main (String args[]) throws Exception {
		URL url = new URL (decode2(""));
		String query = decode2("")
			+ decode2("")
			+ decode2("")
			+ decode2("")
			+ decode2("")
			+ decode2("");
		new HttpPost ().post (url, query);
	}
	
	private static String decode2 (String as) {
		char[] ac = as.toCharArray();
		int len = ac.length;
		int i = 0;
		while (i < len) {
			char c = ac[i];
			switch (i % 5) {
			case 0:
				c = (char) (c ^ 'P');
				break;

			case 1:
				c = (char) (c ^ '%');
				break;

			case 2:
				c = (char) (c ^ 'e');
				break;

			case 3:
				c = (char) (c ^ 'B');
				break;

			default:
				c = (char) (c ^ 'Y');
				break;
			}
			ac[i] = c;
			i++;
		}
		return new String (ac);
	}
}

/*
 * Builds and sends email about issue changes, and standalone messages for a project. The issue
 * constructor gathers three address sources: trigger rules, linked issues and additional
 * responsible fields. send() either returns early when an issue change has nobody to notify, or
 * passes this object to an EmailNotificationTask on a new thread. sendNotifications uses
 * buildRecipientMap to group recipients into To, CC and BCC sets keyed by group set, then fills a
 * template for each group, blanking every field that group may not see. sendMail serves the
 * standalone case. Nothing happens when the mailer reports itself disabled.
 */
package com.normenix.bean;

import com.normenix.mail.ByteArrayDataSource;
import com.normenix.mail.EmailAddress;
import com.normenix.mail.EmailTemplate;
import com.normenix.mail.MailException;
import com.normenix.mail.Mailer;
import com.normenix.util.DateFormater;
import com.normenix.util.DateTime;
import com.normenix.util.Field;
import com.normenix.util.Label;
import com.normenix.util.StringUtil;
import com.normenix.util.SystemProperties;
import com.normenix.util.ThreadUtil;
import com.normenix.util.URLEncoder;
import com.normenix.util.log.Log;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.activation.DataSource;

/**
 * Holds one of two kinds of state, depending on the constructor used: issue-change state (issue
 * and the three email sets) or standalone state (recipients, projectId, additionalRecipients,
 * extraText). The fields of the other kind stay null.
 */
public class EmailNotification {
	
	protected static final String literal01 = "";
	private static final String literal02 = "";
	private static final String literal03 = "";
	private static final String literal04 = "";
	private static final String literal05 = "";
	private static final String literal06 = "";
	private static final String literal07 = "";
	private static final String literal08 = "";
	private static final String literal09 = "";
	private static final String literal10 = "";
	private static final String literal11 = "";
	private static final String literal12 = "";
	private static final String literal13 = "";
	private static final String literal14 = "";
	private static final String literal15 = "";
	private static final String literal16 = "";
	private static final String literal17 = "";
	private static final String literal18 = "";
	private static final String literal19 = "";
	private static final String literal20 = "";
	private static final String literal21 = "";
	private static final String literal22 = "";
	
    /**
     * Read once when the class initializes, so every constructor and every send() call in this
     * class loader sees the same value.
     */
    private static final boolean mailDisabled = Mailer.getMailer().isDisabled();

    /**
     * Null for standalone notifications, and send() relies on that to skip its early-return check
     * for them.
     */
    private Issue issue; // set for issue change notifications
    private Set recipients; // for standalone notification only
    private String projectId; // for standalone notification only
    private Set additionalRecipients = null; // for standalone notification only
    private String extraText; // for standalone notification only
    
	private Set emails; // email addresses from EmailTrigger component
	private Set linkedEmails; // email addresses retrieved from linked issues
	private Set responsibleEmails; // email addresses retrieved from additional responsible fields
	
    /**
     * These three flags are read from system properties at class load and default to false.
     * sendToSubmitter lets send() go past its early return and lets the submitter and responsible
     * be mailed in more cases. useGroups keys recipients by the user's group set.
     * restrictToSystemUsers makes addRecipientAddress drop addresses that do not belong to system
     * users.
     */
    private static boolean sendToSubmitter = SystemProperties
    		.getPropertyAsBoolean(decryptString(""), false);
    private static boolean useGroups = SystemProperties
    		.getPropertyAsBoolean(decryptString(""), false);
    private static boolean restrictToSystemUsers = SystemProperties
    		.getPropertyAsBoolean(decryptString(""), false);
    
    /**
     * Used both as the StringTokenizer delimiter set in sendMail and as the line break appended to
     * built text. The tokenizer treats each character as a delimiter and returns no empty tokens,
     * so empty template lines do not reach the rebuilt body.
     */
    private static final String lineSeparator = System.getProperty(decryptString(""));
    
    /**
     * (Constructor for Issue change)
     */
    public EmailNotification(Issue issue) {
    	
    	// Returning here leaves issue and all email sets null. This is harmless because send()
    	// also checks mailDisabled first.
    	if (mailDisabled) return; // nothing to do for us here then
    	
    	this.issue = issue;
    	Project project = issue.getProject();
    	
        String originalAuthor = issue.getOriginalAuthor();
        // The original author's group set is passed to EmailTrigger.getEmails along with the
        // author, a field read by key, the assignment field, the state and the three trail fields.
        Set group = Group.getGroup(project, originalAuthor);
        
        // find the applicable emails
        this.emails = EmailTrigger.getEmails(project.getId(), group, originalAuthor, 
        		issue.get(decryptString("")),
        		issue.get(project.getAssignment().getFieldName()),
        		issue.get(Schema.STATE), issue.get(Schema.TRAIL_FIELDS[0]), issue.get(Schema.TRAIL_FIELDS[1]), 
        		issue.get(Schema.TRAIL_FIELDS[2]));
        
        /* add emails from linked issue only if this is an original submission */
		if (issue.getTrailArray().length == 1)
			this.linkedEmails = collectLinkedEmails(issue);
		
		/* collect additional responsibles if any */
		this.responsibleEmails = collectAdditionalResponsibles(issue);
		
    }

   
    /**
     * (Constructor for a standalone notification to a single additional recipient)
     */
    public EmailNotification(Set recipients, String projectId, 
    				String additionalRecipient, String extraText) {
    	
    	// A null additionalRecipient leaves every field null, including issue. send() would then
    	// skip its early-return check and still start the task.
    	if (mailDisabled || additionalRecipient == null) return; // nothing to do for us here then
    	
        this.recipients = recipients;
        this.projectId = projectId;
    	// The single address is wrapped in a mutable one-element HashSet so both standalone
    	// constructors leave the same kind of field. sendMail removes skipped addresses from the
    	// set it is given, which requires that mutability.
    	this.additionalRecipients = new HashSet(1);
    	this.additionalRecipients.add(additionalRecipient);
    	this.extraText = extraText;
    }
    
   
    /**
     * (Constructor for a standalone notification)
     */
    public EmailNotification(Set recipients, String projectId,
            Set additionalRecipients, String extraText) {
    	
    	if (mailDisabled) return; // nothing to do for us here then
    	 	
        this.recipients = recipients;
        this.projectId = projectId;
    	// The caller's set is stored by reference. If this same set is later passed to sendMail,
    	// the removal of skipped addresses there also changes the caller's set.
    	this.additionalRecipients = additionalRecipients;
    	this.extraText = extraText;
    }
    
    public void send() {
    	
    	if (mailDisabled) return;
    	
    	// This early return applies only to issue notifications, and only when every recipient
    	// source is empty. That means: the issue was not email-submitted, sendToSubmitter is off,
    	// and there are no trigger, linked or responsible addresses. The keyed responsible must
    	// also be null, suppressed, or equal to a last-trail value. CC must be suppressed or
    	// absent in the last trail, the CC array must be empty, and two more base fields must be
    	// null. The null checks come before isEmpty so that && short-circuits first.
    	if (issue != null && !issue.isEmailSubmitted() && !sendToSubmitter 
    			&& (emails == null || emails.isEmpty()) && (linkedEmails == null || linkedEmails.isEmpty()) 
    			&& (responsibleEmails == null || responsibleEmails.isEmpty()) 
    			&& (issue.get(decryptString("")) == null || issue.getNoEmailToResponsible(decryptString("")) 
    				|| issue.getLastTrail().get(decryptString("")).equals(issue.get(decryptString("")))) 
    			&& (issue.getNoEmailToCC() || issue.getLastTrail().get(decryptString("")) == null)
    			&& (issue.getCC() == null || issue.getCC().length == 0)
    			&& issue.getBaseOrDefault(decryptString("")) == null
    			&& issue.getBaseOrDefault(decryptString("")) == null) {
    		
    		if (Log.doDebug())
    			Log.debug(decryptString("") + issue.getId() 
    				+ decryptString("") + issue.get(decryptString("")));
    		return;
    	}
    	
    	// Delivery runs off the caller's thread, and send() returns without waiting for it.
    	ThreadUtil.startNewThread(new EmailNotificationTask(this));
    	
    }

    
    /**
     * Collects email values from issues linked through object fields. For each object field, it
     * takes the linked project's first email field among FieldID names 0 to 2 and reads that field
     * from every linked issue. Example: a field with two links, where the first issue holds a@x
     * and the second fails to load, gives {a@x} plus a warning.
     */
    private Set collectLinkedEmails(Issue issue) {
    	Project project = issue.getProject();
		String[] fields = project.getFields();
		Field field;
		Set emails = null;
		String emailField, email;
		Map links;
		Issue linked;
		Project projectLinked;
		// Fields that are not object fields, or whose linked project has no email field among the
		// three names, add nothing.
		for (int i = 0; i < fields.length; i++) {
			field = project.getField(fields[i]);
			if (field.isObjectField()) {
				projectLinked = Project.getInstance(field.getObjectId());
				emailField = null;
				for (int j = 0; j < 3; j++) {
					String name = FieldID.getName(j);
					if (projectLinked.getField(name).isEmailField()) {
						emailField = name;
						break;
					}
				}
				if (emailField != null) {
					links = issue.getLinks(fields[i]);
					// Links are read only when the map has one to three entries. An empty map or
					// one with more than three links gives no addresses for that field.
					if (links != null && !links.isEmpty() 
							&& links.size() <= 3) {
						for (Iterator iterator = links.keySet().iterator(); iterator.hasNext();) {
							Integer key = (Integer) iterator.next();
							linked = (Issue) links.get(key);
							// An id of 0 marks an issue object whose data is not filled in yet, so
							// it is loaded using the map key as its id.
							if (linked != null && linked.getId() == 0) {
								try {
									// not loaded yet
									linked.load(key.intValue());
								}
								catch (Exception e) {
									// A failed load drops only this link. The remaining links and
									// fields are still processed.
									linked = null;
									Log.warn(e.getMessage());
								}
							}
							if (linked != null) {
								email = linked.get(emailField);
								if (email != null) {
									// The set is created on the first address found, so the method
									// returns null rather than an empty set when nothing is found.
									// Callers test for both.
									if (emails == null)
										emails = new HashSet();
									emails.add(email);
								}
							}
						}
					}
				}
			}
		}
		return emails;
	}
	
	
	/**
	 * Returns the user names held in the project's additional responsible fields, not their email
	 * addresses. buildRecipientMap resolves them with access.getEmail later. A field is skipped
	 * when it is empty, suppressed for email, or equal to the last trail's submitter value.
	 * Returns null when nothing qualifies.
	 */
	private Set collectAdditionalResponsibles(Issue issue) {
		Set emails = null;
		String[] responsibleFields = issue.getProject().getAdditionalResponsibleFields();
		if (responsibleFields != null && responsibleFields.length > 0) {
			// Reading the submitter once before the loop means every field is compared with the
			// same last-trail value. equals on a non-null name also handles a null submitter.
			String submitter = issue.getLastTrail().get(decryptString(""));
			String selectedResponsible;
			for (int i = 0; i < responsibleFields.length; i++) {
				selectedResponsible = issue.get(responsibleFields[i]);
				if (selectedResponsible != null &&
						!issue.getNoEmailToResponsible(responsibleFields[i])
						&& !selectedResponsible.equals(submitter)) {
					if (emails == null)
						emails = new HashSet(3);
					emails.add(selectedResponsible);
				}
			}
		}
		return emails;
	}
	
	
    /**
     * Sends the standalone message. It drops skipped addresses from additionalRecipients and stops
     * early if none remain. It then fills the subject, and rebuilds the body line by line,
     * expanding some lines once per recipient. Mail failures are logged, not thrown.
     */
    private void sendMail(Set recipients, String projectId, 
    							Set additionalRecipients, String extraText) {
    	try {
    		Project project = Project.getInstance(projectId);
    		EmailTemplate template = project.getEmailTemplate();
    		EmailAddress projectEmail = project.getProjectEmail();
    		// Iterator.remove lets the set be edited during iteration, but it needs a mutable set.
    		for (Iterator iterator = additionalRecipients.iterator(); iterator.hasNext();) {
				if (isSkippedAddress((String) iterator.next(), projectEmail))
					iterator.remove();
			}
    		// When every address was skipped, nothing is sent and only a debug line is written.
    		if (additionalRecipients.isEmpty()) {
    			if (Log.doDebug()) Log.debug(decryptString(""));
    			return;
    		}
    		// There is no issue here, so most subject placeholders become empty. Only the project
    		// name, projectId and extraText are filled with real values.
    		String subject = StringUtil.replace(template.getSubject(), decryptString(""), "");
    		subject = StringUtil.replace(subject, decryptString(""), project.getName());
    		subject = StringUtil.replace(subject, decryptString(""), projectId);
    		subject = StringUtil.replace(subject, decryptString(""), "");
    		subject = StringUtil.replace(subject, decryptString(""), "");
    		subject = StringUtil.replace(subject, decryptString(""), "");
    		subject = StringUtil.replace(subject, decryptString(""), extraText);
    		subject = StringUtil.replace(subject, decryptString(""), "");
    		subject = StringUtil.replace(subject, decryptString(""), "");
    		subject = StringUtil.replace(subject, decryptString(""), "");
    		subject = StringUtil.replace(subject, decryptString(""), "");
    		subject = StringUtil.replace(subject, decryptString(""), "");
    		// While the subject still contains the marker, FieldID names 60 down to 0 are replaced
    		// with empty text. The loop stops as soon as the marker is gone or index passes 0.
    		int index = 60;
    		while (index >= 0 && subject != null && subject.contains(decryptString(""))) {
    			subject = StringUtil.replace(subject, "" + FieldID.getName(index), "");
    			index--;
    		}
    		// Joins the recipients with commas. For example, {alice, bob} becomes "alice,bob," and
    		// then "alice,bob" after deleteCharAt, in set iteration order. recipients must be
    		// non-empty, because otherwise deleteCharAt receives -1.
    		StringBuffer buffer = new StringBuffer();
    		for (Iterator iterator = recipients.iterator(); iterator.hasNext();) {
    			buffer.append((String) iterator.next());
    			buffer.append(',');
    		}
    		buffer.deleteCharAt(buffer.length() - 1);
    		subject = StringUtil.replace(subject, decryptString(""), buffer.toString());
    		// text
    		String body = template.getBody();
			// Tokenizing splits the body into lines so that whole lines can be dropped or
			// repeated.
			StringTokenizer st = new StringTokenizer(body, lineSeparator);
			StringBuffer templateBuffer = new StringBuffer();
			String token;
			while (st.hasMoreTokens()) {
				token = st.nextToken();
				// Any line holding a placeholder that has no value in a standalone message is
				// dropped whole, instead of being sent with empty gaps.
				if (containsUnresolvedPlaceholder(token))
					continue;
				// A line with this marker is emitted once per recipient, with projectId and that
				// recipient filled in. With three recipients, one template line becomes three
				// lines.
				if (token.indexOf(decryptString("")) != -1) {
					token = StringUtil.replace(token, decryptString(""), projectId);
					token = StringUtil.replace(token, decryptString(""), "");
					for (Iterator iterator = recipients.iterator(); iterator.hasNext();) {
						String recipient = (String) iterator.next();
						templateBuffer.append(StringUtil.replace(token, decryptString(""), recipient));
						templateBuffer.append(lineSeparator);
					}
				}
				else 
					templateBuffer.append(token).append(lineSeparator);
			}
			// Project name and extraText are replaced after the lines are rebuilt, so they also
			// apply inside the repeated lines.
			body = templateBuffer.toString();
			body = StringUtil.replace(body, decryptString(""), project.getName());
			body = StringUtil.replace(body, decryptString(""), extraText);
			// The template's sender address is used, and the mail goes only to the filtered
			// additionalRecipients. The recipients set appears only in the subject and body text.
			Mailer.getMailer().send(template.getAddress(), additionalRecipients, subject, body, false);
    	}
    	catch (MailException e) {
    		// The failing addresses are logged joined with ';', along with the exception.
    		Log.error(StringUtil.makeString(additionalRecipients, ';'), e);
    	}
    }
    
    
    
    /**
     * Returns true when the line holds any of thirteen fixed placeholders, or a '$' placeholder
     * built from either of two prefixes plus a number (0 to 60 for the first prefix, 1 to 60 for
     * the second). sendMail drops every line for which this is true. Each loop returns on its
     * first match, so counting down rather than up does not change the result.
     */
    private boolean containsUnresolvedPlaceholder(String token) {
    	if (token.indexOf(decryptString("")) == -1
				&& token.indexOf(decryptString("")) == -1 
				&& token.indexOf(decryptString("")) == -1
				&& token.indexOf(decryptString("")) == -1 
				&& token.indexOf(decryptString("")) == -1 
				&& token.indexOf(decryptString("")) == -1
				&& token.indexOf(decryptString("")) == -1 
				&& token.indexOf(decryptString("")) == -1 
				&& token.indexOf(decryptString("")) == -1 
				&& token.indexOf(decryptString("")) == -1 
				&& token.indexOf(decryptString("")) == -1 
				&& token.indexOf(decryptString("")) == -1 
				&& token.indexOf(decryptString("")) == -1) {
			for (int i = 60; i >= 0; i--) {
				if (token.indexOf(new StringBuffer(10).append('$').append(decryptString(""))
						.append(i).toString()) != -1)
					return true;
			}
			
			for (int i = 60; i >= 1; i--) {
				if (token.indexOf(new StringBuffer(10).append('$').append(decryptString(""))
						.append(i).toString()) != -1)
					return true;
			}
			return false;
		}
		return true;
    }
    
    /**
     * Sends one message per recipient group. Per-issue values are gathered once. Then, for each
     * group set that passes the restriction and has any recipient, a template is chosen and
     * filled. Fields the group may not see become empty, the history and attachments are added,
     * and the mail is sent. A send failure is logged, and the submitter may be told about it by
     * mail.
     */
    private void sendNotifications(Issue issue, Project project, Set emails, Set linkedEmails, Set responsibleEmails) {
        final String projectId = project.getId();
        Access access = project.getAccess();
        
        Trail lastTrail = issue.getLastTrail();
        // The submitter comes from the last trail, while the original author comes from the issue.
        // They differ when someone other than the author made this change.
        String submitter = lastTrail.get(decryptString(""));
        String originalAuthor = issue.getOriginalAuthor();
   		String resp = issue.get(decryptString(""));
        
        String user = access.getFullname(submitter);
        String originalAuthorName = access.getFullname(originalAuthor);
        String originalRoles = access.getBaseRoleList(originalAuthor);
        String responsibleName = access.getFullname(resp);
   		// Null trail assignments become empty strings so that the replace calls below always
   		// receive a non-null value.
   		String [] trailAssignments = new String[3];
        String trailAssignment;
   		trailAssignments[0] = issue.get(Schema.TRAIL_FIELDS[0]);
   		trailAssignments[1] = issue.get(Schema.TRAIL_FIELDS[1]);
   		trailAssignments[2] = issue.get(Schema.TRAIL_FIELDS[2]);
   		for (int i = 0; i < trailAssignments.length; i++) {
   			trailAssignment = trailAssignments[i];
   			if (trailAssignment == null)
   				trailAssignments[i] = "";
   		}
   		
        // One timestamp is taken for the whole run, so every group's message shows the same time.
        String localTime = new DateTime().localTime();

        String issueId = Integer.toString(issue.getId());
        String[] restrictedGroups = issue.getRestrictedEmailGroups();
        // The map keys are group sets, or null when grouping is off. Each value is a Set[3]
        // holding To, CC and BCC, built by buildRecipientMap.
        Map recipientMap = buildRecipientMap(project, issue, emails, linkedEmails, responsibleEmails, submitter, 
        			resp);
    
        Set groups;
		// Stays true only if every group was filtered out by the restriction or had no recipients.
		// In that case only a debug line is written.
		boolean skipAllNotification = true;
        parseGroups: for (Iterator iterator = recipientMap.keySet().iterator(); iterator.hasNext();) {
         	groups = (Set) iterator.next();
         	// if restrictedGroups is non null check whether the groups contain any of the email restricted groups
        	if (!containsAny(groups, restrictedGroups))
        		continue parseGroups;
        	
			// Index 0 is To, 1 is CC and 2 is BCC, matching the line argument used by the
			// addRecipient methods.
			Set recipients[] = (Set[]) recipientMap.get(groups);
            Set toList = recipients[0];
            Set ccList = recipients[1];
            Set bccList = recipients[2];
            // skip group sets without any recipient
            if ((toList == null || toList.isEmpty()) && (ccList == null || ccList.isEmpty())
            		&& (bccList == null || bccList.isEmpty()))
            	continue parseGroups;
            skipAllNotification = false;

            // the submitter marker in the group set selects the acknowledgement template
	    	boolean isSubmitter = false;
	    	// The submitter marker is removed from the key set only after its entry was fetched
	    	// above. Removing it keeps the marker from counting as a group in isFieldEnabled. A
	    	// set left empty becomes null, which means no group.
	    	if (groups != null && groups.remove(decryptString(""))) {
	    		isSubmitter = true;
	    		if (groups.isEmpty())
	    			groups = null;
	    	}

         	// Groups that contain the submitter get the acknowledgement template. All others get
         	// the project's normal email template.
         	EmailTemplate template = isSubmitter ? project.getAckTemplate() : project.getEmailTemplate();
            String subject = template.getSubject();
            String body = template.getBody();
            // These three flags are read from the raw template body before any replacement,
            // because later substitutions may remove the markers they test for.
            boolean forceSummary = body.indexOf(decryptString("")) != -1;
            boolean forceSummarySig = body.indexOf(decryptString("")) != -1;
            boolean forceReply = body.indexOf(decryptString("")) != -1;

	    	// Every field-based placeholder follows the same rule: the real value when the field
	    	// is enabled for this group, and empty text otherwise. A group's mail therefore never
	    	// shows a field hidden from that group.
	    	if (!project.isFieldEnabled(decryptString(""), groups)) {
	    		subject = StringUtil.replace(subject, decryptString(""), "");
	    	}
	    	else {
	    		subject = StringUtil.replace(subject, decryptString(""), 
	    				issue.get(decryptString("")));
	    	}
	    	String token;
	    	int i = 60;
	    	// Field names 60 down to 0 are replaced with base values when enabled, or with empty
	    	// text when not. The loop ends early once the marker no longer appears in the subject.
	    	while (i >= 0 && subject != null && subject.contains(decryptString(""))) {
	    		token = FieldID.getName(i);
	    		if (project.isFieldEnabled(token, groups))
	    			subject = StringUtil.replace(subject, "" + token, issue.getBase(token));
	    		else 
	    			subject = StringUtil.replace(subject, "" + token, "");
	    		i--;
	    	}
    		// Project name, project id and issue id are not checked against field visibility.
    		subject = StringUtil.replace(subject, decryptString(""), project.getName());
			subject = StringUtil.replace(subject, decryptString(""), projectId);
			subject = StringUtil.replace(subject, decryptString(""), issueId);
	    	if (project.isFieldEnabled(Schema.STATE, groups))
				subject = StringUtil.replace(subject, decryptString(""), issue.get(Schema.STATE));
	    	else
				subject = StringUtil.replace(subject, decryptString(""), "");
			// The original author's roles are shown only when both checked fields are enabled for
			// the group.
			if (project.isFieldEnabled(decryptString(""), groups) && project.isFieldEnabled(decryptString(""), groups))
				subject = StringUtil.replace(subject, decryptString(""), originalRoles);
			else 
	    		subject = StringUtil.replace(subject, decryptString(""), "");
			// The original author's full name fills two different placeholders, and both are
			// emptied together when the field is hidden.
			if (project.isFieldEnabled(decryptString(""), groups)) {
				subject = StringUtil.replace(subject, decryptString(""), originalAuthorName);
				subject = StringUtil.replace(subject, decryptString(""), originalAuthorName);
			}
			else {
				subject = StringUtil.replace(subject, decryptString(""), "");
				subject = StringUtil.replace(subject, decryptString(""), "");
			}
			if (project.isFieldEnabled(decryptString(""), groups))
				subject = StringUtil.replace(subject, decryptString(""), user);
    		else
    			subject = StringUtil.replace(subject, decryptString(""), "");
			// A responsible with no full name in Access gets empty text, the same as a hidden
			// field.
			if (project.isFieldEnabled(decryptString(""), groups)) {
				if (responsibleName != null) 
					subject = StringUtil.replace(subject, decryptString(""), responsibleName);
				else
					subject = StringUtil.replace(subject, decryptString(""), "");
			}
			else 
				subject = StringUtil.replace(subject, decryptString(""), "");
			if (project.isFieldEnabled(Schema.TRAIL_FIELDS[0], groups))
				subject = StringUtil.replace(subject, decryptString(""), trailAssignments[0]);
			else
				subject = StringUtil.replace(subject, decryptString(""), "");
			if (project.isFieldEnabled(Schema.TRAIL_FIELDS[1], groups))
				subject = StringUtil.replace(subject, decryptString(""), trailAssignments[1]);
			else
				subject = StringUtil.replace(subject, decryptString(""), "");
			if (project.isFieldEnabled(Schema.TRAIL_FIELDS[2], groups))
				subject = StringUtil.replace(subject, decryptString(""), trailAssignments[2]);
			else
				subject = StringUtil.replace(subject, decryptString(""), "");
	    	subject = StringUtil.replace(subject, decryptString(""), localTime);
			// The receipt is URL-encoded only when the body asks for it.
			if (body.indexOf(decryptString("")) != -1)
				body = StringUtil.replace(body, decryptString(""), 
						URLEncoder.encode(issue.getReceipt()));
			if (project.isFieldEnabled(decryptString(""), groups))
				body = StringUtil.replace(body, decryptString(""), 
						issue.get(decryptString("")));
			else  
				body = StringUtil.replace(body, decryptString(""), "");
			body = StringUtil.replace(body, decryptString(""), project.getName());
			body = StringUtil.replace(body, decryptString(""), projectId);
			body = StringUtil.replace(body, decryptString(""), issueId);
	    	if (project.isFieldEnabled(Schema.STATE, groups))
				body = StringUtil.replace(body, decryptString(""), issue.get(Schema.STATE));
	    	else
				body = StringUtil.replace(body, decryptString(""), "");
			if (project.isFieldEnabled(decryptString(""), groups) && project.isFieldEnabled(decryptString(""), groups))
				body = StringUtil.replace(body, decryptString(""), originalRoles);
			else 
	    		body = StringUtil.replace(body, decryptString(""), "");
			if (project.isFieldEnabled(decryptString(""), groups)) {
				body = StringUtil.replace(body, decryptString(""), originalAuthorName);
				body = StringUtil.replace(body, decryptString(""), originalAuthorName);
			}
			else {
				body = StringUtil.replace(body, decryptString(""), "");
				body = StringUtil.replace(body, decryptString(""), "");
			}
			if (project.isFieldEnabled(decryptString(""), groups))
				body = StringUtil.replace(body, decryptString(""), user);
    		else
    			body = StringUtil.replace(body, decryptString(""), "");
			if (project.isFieldEnabled(decryptString(""), groups)) {
				if (responsibleName != null) 
					body = StringUtil.replace(body, decryptString(""), responsibleName);
				else
					body = StringUtil.replace(body, decryptString(""), "");
			}
			else 
				body = StringUtil.replace(body, decryptString(""), "");
			if (project.isFieldEnabled(Schema.TRAIL_FIELDS[0], groups))
				body = StringUtil.replace(body, decryptString(""), trailAssignments[0]);
			else
				body = StringUtil.replace(body, decryptString(""), "");
			if (project.isFieldEnabled(Schema.TRAIL_FIELDS[1], groups))
				body = StringUtil.replace(body, decryptString(""), trailAssignments[1]);
			else
				body = StringUtil.replace(body, decryptString(""), "");
			if (project.isFieldEnabled(Schema.TRAIL_FIELDS[2], groups))
				body = StringUtil.replace(body, decryptString(""), trailAssignments[2]);
			else
				body = StringUtil.replace(body, decryptString(""), "");
			// The signature fills its placeholder, or empty text when the issue has none.
			String signature = issue.getSignature();
			if (signature != null)
				body = StringUtil.replace(body, decryptString(""), issue.getSignature());
			else
				body = StringUtil.replace(body, decryptString(""), "");
			body = StringUtil.replace(body, decryptString(""), localTime);
			// Fills field placeholders 60 down to 0 in the body. Object fields are read with
			// getObjectField, which receives the group set, and other fields use their display
			// value. Hidden or null values become empty text. The loop stops once the marker is
			// gone.
			i = 60;
			while (i >= 0) {
				if (body == null || !body.contains(decryptString("")))
					break;
				token = FieldID.getName(i);
				String value = null;
				if (project.isFieldEnabled(token, groups)) {
					if (project.getField(token).isObjectField())
						value = issue.getObjectField(groups, token);
					else
						value = issue.getDisplay(token);
				}
				if (value == null) 
					value = "";
				body = StringUtil.replace(body, "" + token, value);
				i--;
			}
			// Fills prefix-plus-number placeholders 60 down to 1 with display values from the last
			// trail only. Hidden or missing values become empty text.
			i = 60;
			while (i >= 1) {
				if (body == null || !body.contains(decryptString("")))
					break;
				token = decryptString("") + i;
				String lastTrailValue = null;
				if (project.isFieldEnabled(token, groups))
					lastTrailValue = lastTrail.getDisplay(token);
				if (lastTrailValue == null) 
					lastTrailValue = "";
				body = StringUtil.replace(body, "" + token, lastTrailValue);
				i--;
			}
			body = StringUtil.replace(body, decryptString(""), EmailedIssue.quoteMarker);
			Trail trails[] = issue.getTrailArray();
			Trail trail;
			// This marker is filled from the first trail, the original submission, not from the
			// latest one.
			if (forceSummarySig)
				body = StringUtil.replace(body, decryptString(""), trails[0].get(decryptString("")));
			// With more than one trail, the reply placeholder is filled from the issue. On a first
			// submission it is emptied when the other marker is also present, and filled
			// otherwise.
			if (forceReply) {
				if (trails.length != 1)
					body = StringUtil.replace(body, decryptString(""), issue.get(decryptString("")));
				else if (forceSummarySig)
					body = StringUtil.replace(body, decryptString(""), "");
				else
					body = StringUtil.replace(body, decryptString(""), issue.get(decryptString("")));
			}
			// Builds a history for changed issues. The current change is the last trail and is
			// left out. Earlier trails are listed newest first. For example, four trails give
			// entries numbered 3, 2 and 1 (j = 2, 1, 0). Each entry shows the author's full name,
			// the formatted date, one trail value, and every enabled, non-null numbered field with
			// its label. A single trail empties the placeholder.
			if (forceSummary) {
				if (trails.length > 1) {
					Label label = Label.getInstance();
					StringBuffer replies = new StringBuffer();
					// The issue value is put at the top of the history only when the reply
					// placeholder did not already carry it.
					if (!forceReply) {
						replies.append(issue.get(decryptString("")));
						replies.append(lineSeparator);
					}
					replies.append(lineSeparator).append(decryptString(""));
					replies.append(label.get(decryptString("")));
					replies.append(decryptString("")).append(lineSeparator);
					for (int j = trails.length - 2; j >= 0; j--) {
						trail = trails[j];
						replies.append(lineSeparator);
						replies.append(label.get(decryptString(""))).append(j + 1).append(',').append(' ');
						replies.append(access.getFullname(trail.get(decryptString(""))));
						replies.append(' ').append('(');
						replies.append(DateFormater.getDefault().format(new Date(trail.getDate())));
						replies.append(')').append(':').append(lineSeparator);
						replies.append(trail.get(decryptString("")));
						replies.append(lineSeparator);
						// This loop runs upward from 1, so fields appear in numeric order within
						// each entry.
						for (int k = 1; k <= 60; k++) {
							token = decryptString("") + k;
							if (project.isFieldEnabled(token, groups) && trail.get(token) != null) { 
								replies.append(lineSeparator);
								replies.append(' ').append(' ')
								.append(label.get(token, projectId)).append(':').append(lineSeparator);
								replies.append(trail.getDisplay(token));
							}
						}
						replies.append(lineSeparator);
					}
					body = StringUtil.replace(body, decryptString(""), replies.toString());
				}
				else
					body = StringUtil.replace(body, decryptString(""), "");
			}
			// send message and attachments to recipients
			Mailer mailer = Mailer.getMailer();
			// Used only in log messages. It stays null when all three lists are empty.
			String recipientList = null;
			try {
				DataSource dataSources[] = null;

				// Attachments come only from the files saved on the last trail. They are added
				// when the summary marker is present or the template asks for them. The array is
				// filled in the collection's iteration order.
				if (forceSummary || template.getAttachmentFlag()) {
					Collection files = lastTrail.getFilesSaved();
					if (files != null && !files.isEmpty()) {
						dataSources = new DataSource[files.size()];
						i = 0;
						File file;
						for (Iterator fileIterator = files.iterator(); fileIterator.hasNext(); i++) {
					        file = (File) fileIterator.next();
					        dataSources[i] = new ByteArrayDataSource(file.getName(), file.getType(), file.getContent());
						}
					}
				}
				
				// Joins all lists with ';' for logging. For example, To {a} and CC {b, c} give
				// "a;b;c;" and then "a;b;c".
				StringBuffer recipientsBuffer = new StringBuffer();
				if (toList != null && !toList.isEmpty()) 
					recipientsBuffer.append(StringUtil.makeString(toList, ';')).append(';');
				if (ccList != null && !ccList.isEmpty()) 
					recipientsBuffer.append(StringUtil.makeString(ccList, ';')).append(';');
				if (bccList != null && !bccList.isEmpty()) 
					recipientsBuffer.append(StringUtil.makeString(bccList, ';')).append(';');
				if (recipientsBuffer.length() > 0) {
					recipientsBuffer.deleteCharAt(recipientsBuffer.length() - 1);
					recipientList = recipientsBuffer.toString();
				}

				// dataSources stays null when there are no attachments. The last argument passes
				// the issue's urgency to the mailer.
				mailer.sendWithDataSource(template.getAddress(), toList, subject, body, 
						dataSources, ccList, bccList, issue.isPriorityUrgent());
				if (Log.doDebug())
					Log.debug(decryptString("") + recipientList);
			} 
			catch (MailException e) {
				// When the failure is not a refused connection, and the submitter is a known
				// person and not an alias user, the submitter is mailed a notice. The notice holds
				// the project name, issue id and all exception messages.
				Log.error(decryptString("") + recipientList, e);
				if (!Mailer.isConnectionRefused(e) && Persons.getInstance().contains(submitter)) {
					if (!Persons.getInstance().isAliasUser(submitter)) {
						try {
							StringBuffer messageBuffer = new StringBuffer(decryptString(""));
							messageBuffer.append(project.getName()).append(lineSeparator).append(decryptString(""))
							.append(issueId).append(lineSeparator).append(e.getAllMessages());
							mailer.send(access.getEmail(submitter), decryptString(""), 
									messageBuffer.toString(), false);
						}
						catch (MailException e1) {
							// A failure of the notice itself is only logged, so the loop continues
							// with the next group.
							Log.error(decryptString("") + access.getEmail(submitter), e1);
						}
					}
				}
			}
         }
        if (skipAllNotification) {
        	if (Log.doDebug())
        		Log.debug(decryptString(""));
        }
	}
	 	
    /*
     * Returns a map of recipient group sets to arrays of three recipient sets
     * (index 0: TO, 1: CC, 2: BCC).
     */
    private Map buildRecipientMap(Project project, Issue issue, Set emails, Set linkedEmails, 
    		Set responsibleEmails, String submitter, String responsible) {
    	
    	// Recipients are added in this order: responsible (To), additional responsibles (To),
    	// submitter (To, with the submitter marker), last-trail CCs, the issue CC array (CC), two
    	// base fields (BCC), trigger emails (To) and linked emails (To). Sets remove duplicates
    	// within one line, but the same address can still appear in two lines.
    	EmailAddress projectEmail = project.getProjectEmail();
        Access access = project.getAccess();
    	Map recipientMap = new HashMap();
    	Set ccs = null;
    	boolean emailSubmitted = issue.isEmailSubmitted();
    	
    	// The responsible is mailed unless suppressed, when they are not the submitter. They are
    	// also mailed when they are the submitter but the issue came by email and sendToSubmitter
    	// is off; && binds before ||. submitter must be non-null whenever responsible is.
    	if (responsible != null 
    			&& !issue.getNoEmailToResponsible(decryptString(""))
    			&& (!submitter.equals(responsible) || emailSubmitted && !sendToSubmitter)) {
    		String responsibleEmail = access.getEmail(responsible);
    		if (responsibleEmail != null && !isSkippedAddress(responsibleEmail, projectEmail)) 
    			addRecipient(recipientMap, responsibleEmail, responsible, 0, project);
    	}
    	
    	if (responsibleEmails != null && !responsibleEmails.isEmpty()) {
    		String email;
    		for (Iterator iterator = responsibleEmails.iterator(); iterator.hasNext();) {
				String user = (String) iterator.next();
				email = access.getEmail(user);
				if (email != null && !isSkippedAddress(email, projectEmail))
					addRecipient(recipientMap, email, user, 0, project);
			}
    	}
    	
    	String submitterEmail = null;
    			
    	// A submitter whose name has '@' after its first character and who is unknown to Access is
    	// used as an address as written. For example, "x@y" qualifies but "@y" does not. Otherwise
    	// the submitter's own address is looked up only for email-submitted issues when
    	// sendToSubmitter is on.
    	if (submitter != null && submitter.indexOf('@') > 0 && access.getEmail(submitter) == null)
    		submitterEmail = submitter;
    	else if (emailSubmitted && sendToSubmitter) {
    		submitterEmail = access.getEmail(submitter);
    	}
    	
    	// submitterEmail is reset to null when skipped, because the CC handling below tests it to
    	// decide whether an external CC takes the submitter role.
    	if (submitterEmail != null && !isSkippedAddress(submitterEmail, projectEmail))
    		addRecipientWithGroup(recipientMap, submitterEmail, submitter, 0, project, true);
    	else
    		submitterEmail = null;
    	
    	
    	
    	// Last-trail CCs count only when CC mail is not suppressed, and either sendToSubmitter is
    	// on or the submitter has access. The CC text is split into a set, and two entries are
    	// then removed.
    	if (!issue.getNoEmailToCC() && (sendToSubmitter || access.hasAccess(submitter))) { 
    		ccs = StringUtil.makeSet(issue.getLastTrail().get(decryptString("")), decryptString(""));
    		if (ccs != null) {
    			ccs.remove(decryptString("")); 
    			ccs.remove(decryptString(""));
    		}
    	}
    	
    	if (ccs != null) { // separate non-user emails
			String cc, cleanedCc;
			for (Iterator iterator = ccs.iterator(); iterator.hasNext();) {
				cc = (String) iterator.next();
				// An entry longer than three characters with a matching three-character prefix is
				// treated as an external address. It is removed from ccs so the second pass skips
				// it, and it goes to To. It takes the submitter role only when no submitter
				// address was added, the issue came by email, and system users are not enforced.
				if (cc != null && cc.length() > 3 && cc.substring(0, 3).equalsIgnoreCase(decryptString(""))) {
					iterator.remove();
					cleanedCc = stripParentheses(cc.substring(3));
					if (!isSkippedAddress(cleanedCc, projectEmail)) {
						if (submitterEmail == null && emailSubmitted && !restrictToSystemUsers)
							addRecipientWithGroup(recipientMap, cleanedCc, null, 0, project, true);
						else
							addRecipientAddress(recipientMap, new EmailAddress(cleanedCc), 0, project);
					}
				}
				else if (isSkippedAddress(cc, projectEmail))
					iterator.remove();
			}
			
			// add CCs
			String email;
			// The second pass resolves entries without '@' as user names through Access. Entries
			// with '@' are added as literal addresses. Both kinds go to CC.
			for (Iterator iterator = ccs.iterator(); iterator.hasNext();) {
				cc = (String) iterator.next();
				if (cc != null && cc.indexOf('@') == -1) {
				    email = access.getEmail(cc);
				    if (email != null && !isSkippedAddress(email, projectEmail))
				    	addRecipient(recipientMap, email, cc, 1, project);
				}    
				else if (cc != null) {
					cleanedCc = stripParentheses(cc);
					addRecipientAddress(recipientMap, new EmailAddress(cleanedCc), 1, project);
				}
			}
		}
    	
    	// The issue's CC array holds user names. Each is resolved to an address and added to CC.
    	String[] array = issue.getCC();
		// start adding to list of addressees
		if (array != null && array.length > 0)
			for (int i = 0; i < array.length; i++) {
				String email = access.getEmail(array[i]);
				if (email != null && !isSkippedAddress(email, projectEmail))
					addRecipient(recipientMap, email, array[i], 1, project);
			}
    	
    	String explicitBcc;
    	String to = issue.getBaseOrDefault(decryptString(""));
    	if (to != null && to.length() != 0) {
    		ccs = StringUtil.makeSet(to, decryptString(""));
    		String cleanedCc;
    		for (Iterator iterator = ccs.iterator(); iterator.hasNext();) {
    			cleanedCc = stripParentheses((String) iterator.next());
    			if (!isSkippedAddress(cleanedCc, projectEmail))
    				addRecipientAddress(recipientMap, new EmailAddress(cleanedCc), 2, project);
			}
		}
    	
    	explicitBcc = issue.getBaseOrDefault(decryptString(""));
    	if (explicitBcc != null && explicitBcc.length() != 0) {
    		ccs = StringUtil.makeSet(explicitBcc, decryptString(""));
    		String cleanedCc;
    		for (Iterator iterator = ccs.iterator(); iterator.hasNext();) {
    			cleanedCc = stripParentheses((String) iterator.next());
    			if (!isSkippedAddress(cleanedCc, projectEmail))
    				addRecipientAddress(recipientMap, new EmailAddress(cleanedCc), 2, project);
			}
    	}
    	
    	// Trigger addresses go to To through addRecipientAddress. Aliases are therefore dropped,
    	// and non-system users are dropped when restricted.
    	if (emails != null && !emails.isEmpty()) {
    		String email;
    		for (Iterator iterator = emails.iterator(); iterator.hasNext();) {
				email = stripParentheses((String) iterator.next());
				if (!isSkippedAddress(email, projectEmail))
					addRecipientAddress(recipientMap, new EmailAddress(email), 0, project);
			}
    	}
    	
    	if (linkedEmails != null && !linkedEmails.isEmpty()) {
    		String email;
    		for (Iterator iterator = linkedEmails.iterator(); iterator.hasNext();) {
				email = stripParentheses((String) iterator.next());
				if (!isSkippedAddress(email, projectEmail))
					addRecipientAddress(recipientMap, new EmailAddress(email), 0, project);
			}
    	}
    	
    	return recipientMap;
    	
    }
	

    /**
     * Removes one enclosing pair of parentheses, but only when '(' comes first and ')' comes last.
     * For example, "(a@b)" becomes "a@b", while "(a@b" is returned as given. Null is returned as
     * null.
     */
    private String stripParentheses(String plain) {
    	if (plain != null && plain.indexOf('(') == 0) {
			int length = plain.length() -1;
			if (plain.lastIndexOf(')') == length)
				plain = plain.substring(1, length);
		}
    	return plain;
    }
    
    /**
     * @param recipientMap Non null
     */
    private void addRecipient(Map recipientMap, String address, String submitter, int line, Project project) {
    	// Plain recipients carry no submitter marker, so they share the key of their group set, or
    	// the null key when grouping is off.
    	addRecipientWithGroup(recipientMap, address, submitter, line, project, false);
    }	
    
    /**
     * @param recipientMap Non null
     * @param asSubmitter - marks the group set so that the acknowledgement template is used
     */
    private void addRecipientWithGroup(Map recipientMap, String address, String submitter, int line, Project project, boolean asSubmitter) {
    	if (address == null)
    		return;
    	
    	// With grouping off, every normal recipient shares the null key, and HashMap allows null
    	// keys. Group sets with the same contents share one entry, because sets compare by their
    	// elements.
    	Set groupSet = useGroups ? Group.getGroup(project, submitter) : null;

		// The marker gives the submitter a key distinct from the normal recipients. With grouping
		// off, that key is a one-element set holding only the marker.
		if (asSubmitter) {
			if (groupSet == null)
				groupSet = new HashSet(1);
			groupSet.add(decryptString(""));
		}
    	
    	Set[] recipients = (Set[]) recipientMap.get(groupSet);
    	if (recipients == null) {
    		recipients = new Set[3];// always exactly three lines for To, CC and Bcc
    		recipientMap.put(groupSet, recipients);
    	}
    	// Each of the three lines is created only when first used, which is why sendNotifications
    	// checks each one for null.
    	if (recipients[line] == null)
    		recipients[line] = new HashSet();
    	// An alias address is replaced by every address of the alias user named by submitter. Each
    	// one is checked with isSkippedAddress before it is added.
    	if (EmailAddress.isAlias(address)) {
    		EmailAddress projectEmail = project.getProjectEmail();
    		Set allEmails = project.getAccess().getEmailsOfAliasUser(submitter);
    		for (Iterator iterator = allEmails.iterator(); iterator.hasNext();) {
    			address = (String) iterator.next();
    			if (address != null && !isSkippedAddress(address, projectEmail))
    				recipients[line].add(address);
    		}
    	}
    	else
    		recipients[line].add(address);
    }	
    
    private void addRecipientAddress(Map recipientMap, EmailAddress emailAddress, int line, Project project) {
    	// Alias addresses are ignored here. A system user's own user name becomes the group lookup
    	// key only when grouping is on.
    	if (emailAddress != null && !emailAddress.isAlias()) {
    		boolean isSystemUser = UserManager.isSystemUser(emailAddress, project);
    		if (restrictToSystemUsers && !isSystemUser) // skip address
    			return;
    		String groupName = (useGroups && isSystemUser) ? emailAddress.getUser() : null;
    		addRecipient(recipientMap, emailAddress.getAddress(), groupName, line, project);
    	}
    }
    
    /**
     * Returns true for a null address. It also returns true, with a warning, for an address that
     * is another project's email or a mailbox daemon address. This project's own address passes,
     * because the first part of the test fails for it.
     */
    private boolean isSkippedAddress(String address, EmailAddress projectEmail) {
    	EmailAddress emailAddress = address != null ? new EmailAddress(address) : null;
		if (emailAddress == null) // garbage
			return true;
		if ((projectEmail == null || !emailAddress.equals(projectEmail)) && 
				(Project.isProjectEmail(emailAddress) || MailBoxDaemon.isMailBoxEmail(emailAddress))) {
			Log.warn(decryptString("") + address);
			return true;
		}
		return false;
    }
    
    /**
     * Returns true when either side is null or empty. Without restricted groups every group set
     * passes, and a null key (grouping off) passes any restriction. Otherwise at least one array
     * entry must be in the set.
     */
    private boolean containsAny(Set set, String[] array) {
    	if (set == null || array == null || set.isEmpty() || array.length == 0)
    		return true;
    	for (int i = 0; i < array.length; i++) {
			if (set.contains(array[i]))
				return true;
		}
    	return false;
    }

    
	/**
	 * These package-level static accessors expose the instance state and the two private send
	 * methods to other classes in this package.
	 */
	static Issue getIssue(EmailNotification emailNotification) {
		return emailNotification.issue;
	}

	static Set getEmails(EmailNotification emailNotification) {
		return emailNotification.emails;
	}

	static Set getLinkedEmails(EmailNotification emailNotification) {
		return emailNotification.linkedEmails;
	}

	static Set getResponsibleEmails(EmailNotification emailNotification) {
		return emailNotification.responsibleEmails;
	}

	/**
	 * This forwards to the private instance method. The sets passed in are used as given, not read
	 * from the fields.
	 */
	static void sendNotifications(EmailNotification emailNotification, Issue issue, Project project, 
			Set emails, Set linkedEmails, Set responsibleEmails) {
		emailNotification.sendNotifications(issue, project, emails, linkedEmails, responsibleEmails);
	}
	
	static Set getRecipients(EmailNotification emailNotification) {
		return emailNotification.recipients;
	}

	static String getProjectId(EmailNotification emailNotification) {
		return emailNotification.projectId;
	}

	static Set getAdditionalRecipients(EmailNotification emailNotification) {
		return emailNotification.additionalRecipients;
	}

	static String getExtraText(EmailNotification emailNotification) {
		return emailNotification.extraText;
	}

	/**
	 * The additionalRecipients passed here is edited by sendMail, which removes skipped addresses
	 * from it.
	 */
	static void sendMail(EmailNotification emailNotification, Set recipients, String projectId, 
			Set additionalRecipients, String extraText) {
		emailNotification.sendMail(recipients, projectId, additionalRecipients, extraText);
	}
	


	/**
	 * Returns a new string of the same length. Each character is XORed with one of five fixed
	 * values, chosen by its position modulo 5. XOR is its own inverse, so applying the function
	 * twice gives back the input. Every key and placeholder in this class passes through it at the
	 * point of use, so it runs again on each call.
	 */
	private static String decryptString(String encryptedString) {
 		// toCharArray returns a separate array, so editing it in place leaves the argument
 		// unchanged.
 		char chars[] = encryptedString.toCharArray();
	 	int length = chars.length; 
	 	int i = 0;
	 	// XOR with a repeating five-character key
	 	while (i < length) {
			switch(i % 5) { 
				case 0: chars[i] = (char)(chars[i] ^ 0x55); break; 
				case 1: chars[i] = (char)(chars[i] ^ 0x3f); break; 
				case 2: chars[i] = (char)(chars[i] ^ 0x6f); break; 
				case 3: chars[i] = (char)(chars[i] ^ 0x3a); break; 
				default: chars[i] = (char)(chars[i] ^ 0x0c); 
			} 
	 		i++;
	 	}
	 	return new String(chars);
	}
	
}

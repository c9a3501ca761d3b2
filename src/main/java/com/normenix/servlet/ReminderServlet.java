/*
 * Serves administrators' reminder requests. GET writes the option list of a custom menu field,
 * with values preselected from a stored reminder when one is named. POST either deletes a reminder
 * or builds one from request parameters and saves it, then redirects to a context-relative URL
 * that may carry an encoded message. readIntParams turns three parameters into a three-part time
 * value. decrypt produces every parameter name, message and output fragment the servlet uses.
 */
package com.normenix.servlet;

import com.normenix.bean.Admin;
import com.normenix.bean.FieldID;
import com.normenix.bean.Person;
import com.normenix.bean.Project;
import com.normenix.bean.Reminder;
import com.normenix.bean.ReminderEmailTemplate;
import com.normenix.bean.Schema;
import com.normenix.util.Field;
import com.normenix.util.HtmlParser;
import com.normenix.util.InfoException;
import com.normenix.util.ListMaker;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/** A servlet class handles requests for the reminder-related functions
  * including creation, modification and deletion of a reminder and
  * fetching the option list of a custom menu field.
  */
  
public class ReminderServlet extends AdminServlet {

	/**
	 * Every decrypt call in the class takes this constant, so all parameter names, log prefixes
	 * and output fragments are derived from this one value.
	 */
	private final static String	EMPTY = 
""
;

	/** Processes GET requests and writes the option list of a custom
	  * menu field, marking the values selected in the given reminder.
	  *
	  * @param request the servlet request 
	  * @param response the servlet response
	  *
	  * @exception IOException if an Input/Output (I/O) error occurs
	  * @exception ServletException if a servlet error occurs
	  */
	  
	public void doGet (HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Passing false means no new session is created here. getPerson gets the session as it is
		// and returns null when there is no user, and the method then ends without writing
		// anything.
		HttpSession session = request.getSession(false);
		Person person = getPerson(session, request, response);
		if (person == null) return;
		Admin admin = person.getAdmin();
		// Non-administrators get an empty response here, while doPost sends them to doDenied.
		if(admin == null || !person.isAdmin()) {
			return;
		}
		
		String projectName = request.getParameter(decrypt(
			EMPTY
		));

		String fieldId =  request.getParameter(decrypt(
			EMPTY
		));

		Project project = Project.getInstance(projectName);
		// An unknown project ends the request silently, before any field lookup.
		if (!project.isPersisted()) {
			return;
		}
		// The checks run in order: the id must exist, be valid for the project and be a custom
		// field, and the field must then be a menu field. Any failure returns with no output.
		if ((fieldId == null) || !project.isValidField(fieldId)) {
			// invalid field id
			return;
		}
		if (!FieldID.isCustomField(fieldId)) {
			// allows custom fields only
			return;
		}
		Field field = project.getFieldNoCreate(fieldId);
		
		if ((field == null) || !field.isMenuField()) {
			// field not found
			return;
		}

		Reminder reminder = null;
		String remindSeq = request.getParameter(decrypt(
			EMPTY
		));
		
		String findFieldId =  request.getParameter(decrypt(
			EMPTY
		));
		
		// A reminder is loaded only when a sequence is given and the find-field id equals fieldId.
		// If the constructor throws, reminder stays null. If load throws, the error is logged and
		// the constructed reminder is still used.
		if ((remindSeq != null) && (findFieldId != null) && findFieldId.equals(fieldId)) {
			try {
				reminder = new Reminder (projectName, remindSeq);
				reminder.load();
			}
			catch (Exception e) {
				Log.error (decrypt(
					EMPTY
				) + findFieldId, e);
			}
		}
		
		// The content type is set before getWriter so that it applies to the written text.
		setTextResponseContentType(request, response);

		PrintWriter out = response.getWriter();
		
		out.println(decrypt(
			EMPTY
		));
		// A null selection leaves every option unselected.
		String[] selectedValue = (reminder == null) ? null : reminder.getCdmValue();
		out.println(ListMaker.makeOptionList(field.getValue(), selectedValue));
		out.println(decrypt(
			EMPTY
		));
	}

	/** Handles:
	  * <ul>
	  *		 <li>Reminder create (new) request</li>
	  *		 <li>Reminder modify (existing) request</li>
	  *		 <li>Delete requests.</li>
	  * </ul>
	  *
	  * @param request the servlet request 
	  * @param response the servlet response
	  *
	  * @exception IOException if an Input/Output (I/O) error occurs
	  * @exception ServletException if a servlet error occurs
	  */
	  
	public void doPost (HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		HttpSession session = request.getSession(false);
		Person person = getPerson(session, request, response);
		if (person == null) return;
		// The request check runs before the admin check, so a request that fails it never reaches
		// doDenied.
		if (!isValidRequest(request, session)) return;

		Project project = null;
		Reminder reminder = null;
		String projectName = null;
		String reminderId = null;
		String message = null;
		String op = null;
		String schedule = null;
		String conditionField = null;

		Admin admin = person.getAdmin();
		if(admin == null || !person.isAdmin()) {
			doDenied(session, request, response, decrypt(
				EMPTY
			));
			return;
		}

		String contextPath = getContextPath(request);
		// Every redirect sent by doPost starts from this URL, and later steps only append to it.
		StringBuffer url = new StringBuffer (contextPath).append(decrypt(
			EMPTY
		));

		// Process client request
		op =  request.getParameter(decrypt(
			EMPTY
		));
		
		// Only the reminder id and some text fields are sanitized. The project name is used as
		// received.
		reminderId =  HtmlParser.sanitize(request.getParameter(decrypt(
       		EMPTY
		)));
		
		projectName = request.getParameter(decrypt(
			EMPTY
		));
		// A missing operation redirects with a localized message in the session's language. This
		// happens before the id and project checks.
		if (op == null)
		{
			url.append(encode(request, 
				StringUtil.replace(
					MessageCode.get(decrypt(
						EMPTY
					),
					SessionUtil.getLanguage(session)), decrypt(
						EMPTY
					))));
			response.sendRedirect(url.toString());
			return;
		}

		// A blank or missing id, or a missing project name, returns without sending a redirect.
		if ((reminderId == null) || (reminderId.trim().length() == 0)) {
			// invalid seq number
			return;
		}

		if (projectName == null) {
			// invalid project id
			return;
		}

		// Errors from the delete are kept in message rather than rethrown, so they reach the user
		// through the redirect at the end.
		if (op.equals(decrypt(
			EMPTY
		)))
		{
			// Process delete operation
			try {
				Reminder.delete(projectName, reminderId);
			}
			catch (InfoException e) {
				message = getMessage(e);
				Log.error (decrypt(
					EMPTY
				) + message);
			}
			catch (Exception e) {
				message = getMessage(e);
				Log.error (e);
			}
		}
		else {
			project = Project.getInstance (projectName);
			reminder = new Reminder (projectName, reminderId);

			// Only this operation value marks the reminder as persisted. Any other operation
			// leaves it as constructed.
			if (op.equals(decrypt(
				EMPTY
			)))
				reminder.setPersisted (true);

			String reminderName = request.getParameter(decrypt(
				EMPTY
			));
			
			schedule = reminderName;
			// The schedule name is set only when it equals one of the two expected values.
			// Otherwise sdtName stays null, and saving is skipped further down.
			if ((schedule != null) && schedule.equals(decrypt(
				EMPTY
			))) {
				reminder.setSdtName (reminderName);
			}
			else if ((schedule != null) && schedule.equals(decrypt(
				EMPTY
			))) {
				reminder.setSdtName (reminderName);
			}

			String sdtFirstName = decrypt(
				EMPTY
			);
			String sdtSecondName = decrypt(
				EMPTY
			);
			String sdtThirdName = decrypt(
				EMPTY
			);
			// A missing, empty or non-numeric part becomes 0. For example, only the second
			// parameter given as 3 yields {0, 3, 0}.
			int timeParts[] = readIntParams (request, sdtFirstName, sdtSecondName, sdtThirdName);
			reminder.setSdtValue(timeParts[0], timeParts[1], timeParts[2]);

			try {
				String holiday =  request.getParameter (decrypt(
					EMPTY
				));
				if (holiday != null) {
					// A non-numeric holiday value is ignored and leaves the flag unchanged.
					reminder.setSdtHolidayFlag(Integer.parseInt(holiday));
				}
			}
			catch (Exception e) { }

			conditionField  = request.getParameter(decrypt(
				EMPTY
			));
			String cdtFielId = conditionField;

			// A condition field that the project doesn't recognise is dropped without any message,
			// together with its time, less-than and holiday settings.
			if (conditionField != null) {
				boolean valid = project.isValidField(cdtFielId);
				if (valid) {
					reminder.setCdtName(cdtFielId);
					timeParts = readIntParams (request, decrypt(
						EMPTY
					), decrypt(
						EMPTY
					), decrypt(
						EMPTY
					));
					reminder.setCdtValue(timeParts[0], timeParts[1], timeParts[2]);

					String lessThan = request.getParameter(decrypt(
						EMPTY
					)); // less than flag
					// Only the first character is tested, so both 1 and 10 set the negative
					// condition.
					if (lessThan != null && lessThan.length() > 0 && lessThan.charAt(0) == '1') {
						reminder.setNegativeCdtValue();
					}

					try {
						String holiday =  request.getParameter(decrypt(
							EMPTY
						));
						if (holiday != null) {
							reminder.setCdtHolidayFlag(Integer.parseInt(holiday));
						}
					}
					catch (Exception e) { }

				}
			}

			String cdmName =  request.getParameter(decrypt(
				EMPTY
			));
			String cdmField = cdmName;

			// The menu values are taken as a list, so several selected options can be kept.
			if (cdmField != null) {
				boolean valid = project.isValidField(cdmField);
				if (valid) {
					reminder.setCdmName(cdmField);
					reminder.setCdmValue(request.getParameterValues(decrypt(
						EMPTY
					)));
				}
			}

			String repeatFirstName = decrypt(
				EMPTY
			);
			String repeatSecondName = decrypt(
				EMPTY
			);
			String repeatThirdName = decrypt(
				EMPTY
			);
			timeParts = readIntParams (request, repeatFirstName, repeatSecondName, repeatThirdName);
			reminder.setRepeatInterval(timeParts[0], timeParts[1], timeParts[2]);

			// holiday repeat flag
			try {
				String repeatFlag =  request.getParameter (decrypt(
					EMPTY
				));
				// A missing flag makes parseInt throw, which is caught, so the repeat holiday flag
				// keeps its previous value.
				reminder.setRepeatHolidayFlag(Integer.parseInt(repeatFlag));
			}
			catch (Exception e) { }

			reminder.setAuthor (request.getParameterValues(decrypt(
				EMPTY
			)));
			
			// getting search criteria
			reminder.setResponsible (request.getParameterValues(decrypt(
				EMPTY
			)));
			
			// The state, category, severity and priority criteria are read under the schema's own
			// field names rather than decrypted names.
			reminder.setState (request.getParameterValues(Schema.STATE));
			
			reminder.setCategory (request.getParameterValues(Schema.TRAIL_FIELDS[0]));

			reminder.setSeverity (request.getParameterValues(Schema.SEVERITY));

			reminder.setPriority (request.getParameterValues(Schema.PRIORITY));

			String actionList = HtmlParser.sanitize(request.getParameter (decrypt(
				EMPTY
			)));
			// The action list is split only when it has non-blank content. Otherwise no actions
			// are set.
			if ((actionList != null) && (actionList.trim().length() != 0)) {
				reminder.setActions (StringUtil.makeList (actionList, decrypt(
					EMPTY
				)));
			}

			String subject = HtmlParser.sanitize(request.getParameter (decrypt(
				EMPTY
			)));
			String text = HtmlParser.sanitize(request.getParameter (decrypt(
				EMPTY
			)));
			// A blank subject or text counts as absent. A template, which uses the project's email
			// address as sender, is created only if at least one of them remains.
			if ((subject != null) && (subject.trim().length() == 0)) {
				subject = null;
			}

			if ((text != null) && (text.trim().length() == 0)) {
				text = null;
			}

			if ((subject != null) || (text != null)) {
				reminder.setEmailTemplate (new ReminderEmailTemplate(
					project.getEmailAddress(), subject, text));
			}

			try {
				// Without a schedule name the reminder is not saved. Instead a warning message is
				// logged and passed to the redirect.
				if (reminder.getSdtName() == null) {
					message = decrypt(
						EMPTY
					);
					Log.warn (message);
				}
				else {
					reminder.save();
				}
			}
			catch (InfoException e) {
				message = getMessage(e);
				Log.error (decrypt(
					EMPTY
				) + message);
			}
			catch (Exception e) {
				message = getMessage(e);
				Log.error (e);
			}
		}

		// Only a non-null message is encoded into the redirect URL.
		if (message != null)
			url.append(encode(request, message));

		response.sendRedirect(url.toString());
	}

	/**
	 * Each of the three parameters is parsed on its own, so one bad value does not affect the
	 * others. For example, 5, an empty string and x give {5, 0, 0}.
	 */
	private int[] readIntParams (
		HttpServletRequest	request,
		String 				firstName,
		String 				secondName,
		String 				thirdName
	) {
		int timePartns[] = new int[3];
		try {
			String str = request.getParameter(firstName);
			if (str != null && str.length() > 0) {
				timePartns[0] = Integer.parseInt(str);
			}
		}
		catch (Exception e) {
		}
		try {
			String str = request.getParameter(secondName);
			if (str != null && str.length() > 0) {
				timePartns[1] = Integer.parseInt(str);
			}
		}
		catch (Exception e) {
		}
		try {
			String str = request.getParameter(thirdName);
			if (str != null && str.length() > 0) {
				timePartns[2] = Integer.parseInt(str);
			}
		}
		catch (Exception e) {
		}
		return timePartns;
	}

    // XORs every character with a repeating five-value key
    private static String decrypt(String s)
    {
        // The key value depends on j % 5, so position 7 uses the same value as position 2. The
        // length never changes, and because XOR is its own inverse, applying decrypt twice gives
        // back the input.
        char[] a = s.toCharArray();
        int len = a.length;
		int j = 0;
        while (j < len) {
            a[j] = (char)(a[j] ^ (j % 5 != 0 ? j % 5 != 1 ? j % 5 != 2 ? j % 5 != 3 ? 76 : 34 : 126 : 18 : 96));
            j++;
        }
        return new String(a);
    }
}

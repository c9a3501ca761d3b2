/*
 * Handles administrative requests about one project and always answers by redirect, denial or
 * error page. doGet first resolves the person and requires an admin. It then reads a non-blank
 * action and a project id that passes SanityChecker, and checks permission for that project and
 * action. After that it dispatches on the action. The actions load the project, copy settings from
 * another project, drop the cached instance, delete the project, switch it active or inactive, or
 * rebuild and save its whole configuration from the form. The delete, activate and save actions
 * call ReloadableManager.invalidate after changing the store. doPost shares the same path.
 */
package com.normenix.servlet;

import com.normenix.bean.Access;
import com.normenix.bean.Admin;
import com.normenix.bean.Assignment;
import com.normenix.bean.FieldBase;
import com.normenix.bean.FieldID;
import com.normenix.bean.FieldOrder;
import com.normenix.bean.FieldSet;
import com.normenix.bean.Person;
import com.normenix.bean.Persons;
import com.normenix.bean.Project;
import com.normenix.bean.ReloadableManager;
import com.normenix.bean.SystemAdmin;
import com.normenix.bean.Workflow;
import com.normenix.persistence.SanityChecker;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet processes <b>project</b> requests.
 */
public class ProjectServlet extends AdminServlet {
	/**
	 * Shared constants that pass through decrypt before use as URL suffixes, a request parameter
	 * name and message arguments.
	 */
	private static final String emptyFirst = "";
	private static final String emptySecond = "";
	private static final String emptyThird = "";

	/**
	 * The checks run in a fixed order, and each failure responds and returns, so every action
	 * branch sees a non-null admin, a non-blank action and a trimmed, checked project id.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)
	throws IOException, ServletException {
		// Read once, so the two checks below see the same value.
		final int tripnet = BaseServlet.guard;
		final String cntx = getContextPath(request);
		// Success redirects append the project id to okUrl; failure redirects append an encoded
		// message to errorUrl.
		final String okUrl = new StringBuffer()
			.append(cntx).append(decrypt(emptySecond)).toString();
		final String errorUrl = new StringBuffer()
			.append(cntx).append(decrypt(emptyFirst)).toString();
		final Person person = getPerson(request.getSession(false),
				request, response);
		if(tripnet == 0) {
			if(person == null) return;
		}
		final Admin admin = person.getAdmin();
		// A nonzero guard value ends the request here, before the admin check or any action.
		if(tripnet != 0) return;
		if(admin == null) {
			doDenied(request.getSession(false), request, response, decrypt(emptyThird));
			return;
		}
		// The action is compared against each branch in turn; the first match responds and
		// returns.
		final String action = request.getParameter(decrypt(emptyThird));
		if(action == null) {
			postError(request.getSession(false), request, response, new StringBuffer(errorUrl), decrypt(emptyThird));
			return;
		}
		// A whitespace-only action gets a message redirect, while a missing one goes through
		// postError.
		if(action.trim().length() == 0) {
			final String msg = StringUtil.replace(
					MessageCode.get(decrypt("")),
					decrypt(emptyThird));
			response.sendRedirect(new StringBuffer().append(errorUrl)
					.append(encode(request, msg)).toString());
			return;
		}
		String projectId = request.getParameter(decrypt(""));
		// Missing and blank ids are handled alike, with errorPrefix placed before the message.
		if((projectId == null) || (projectId.trim().length() == 0)) {
			final String msg = StringUtil.replace(MessageCode
					.get(decrypt("")), decrypt(""));
			response.sendRedirect(new StringBuffer().append(errorUrl)
					.append(encode(request, new StringBuffer().append(errorPrefix)
							.append(msg).toString())).toString());
			return;
		}
		// Trimmed before the check, so the id used in lookups, storage and URLs has no surrounding
		// spaces.
		projectId = projectId.trim();
		final SanityChecker checker = new SanityChecker();
		// The rejection message joins the id with the checker's reason and is logged before the
		// redirect.
		if(!checker.isOK(projectId)) {
			final String msg = new StringBuffer()
				.append(projectId)
				.append(checker.getMessage())
				.toString();
			Log.error(msg);
			response.sendRedirect(new StringBuffer()
					.append(errorUrl).append(encode(request, msg))
					.toString());
			return;
		}
		// Permission is judged against the project and the requested action before any branch
		// changes state.
		if(!isPermitted(person, Project.getInstance(projectId, false), action)) {
			doDenied(request.getSession(false), request, response, decrypt(emptyFirst));
			return;
		}
		if(action.equals(decrypt(""))) {
			Project.getInstance(projectId);
			response.sendRedirect(new StringBuffer()
					.append(okUrl).append(projectId).toString());
			return;
		}
		// The copy source comes from a separate parameter; a source that was never persisted is
		// removed from memory again and treated as missing, so a mistyped id leaves no empty
		// instance behind.
		if(action.equals(decrypt(""))) {
			final String blockId = request.getParameter(decrypt(""));
			Project block = null;
			if((blockId != null) && (blockId.trim().length() > 0)) {
				block = Project.getInstance(blockId.trim());
				if(!block.isPersisted()) {
					Project.removeFromMemory(blockId);
					block = null;
				}
			}
			// Reached when the parameter is missing or blank (e.g. "  ") or the source is not
			// persisted; the message then carries the raw parameter, which may be null.
			if(block == null) {
				final String msg = StringUtil.replace(MessageCode
						.get(decrypt("")), blockId);
				response.sendRedirect(new StringBuffer()
						.append(errorUrl).append(encode(request, msg))
						.append(decrypt(""))
						.append(projectId).toString());
				return;
			}
			final Project project = Project.getInstance(projectId);
			project.clone(block);
			response.sendRedirect(new StringBuffer()
					.append(okUrl).append(projectId).toString());
			return;
		}
		// Only the cached instance is dropped; nothing in storage changes.
		if(action.equals(decrypt(""))) {
			Project.removeFromMemory(projectId);
			String msg = StringUtil.replace(MessageCode
					.get(decrypt("")), projectId);
			response.sendRedirect(new StringBuffer().append(errorUrl)
					.append(encode(request, msg)).append(decrypt(""))
					.append(projectId).toString());
			return;
		}
		// Removal from storage, then from the admin's project list, then cache invalidation; any
		// exception swaps in a failure message with the exception text, and both outcomes redirect
		// to errorUrl.
		if(action.equals(decrypt(""))) {
			String msg;
			try {
				Project.removeProject(projectId);
				((SystemAdmin) admin).removeProject(projectId);
				ReloadableManager.invalidate(decrypt(""), projectId);
				msg = StringUtil.replace(MessageCode
						.get(decrypt("")), projectId);
			} catch(Exception ex) {
				final String format = MessageCode.get(decrypt(""));
				msg = new StringBuffer().append(StringUtil.replace(format, projectId))
						.append(getMessage(ex)).toString();
				Log.error(ex);
			}
			response.sendRedirect(new StringBuffer().append(errorUrl)
					.append(encode(request, msg)).toString());
			return;
		}
		// Two actions share this branch; the first sets the project active, the other inactive,
		// and both save and invalidate.
		if(action.equals(decrypt("")) || action.equals(decrypt(""))) {
			final Project project = Project.getInstance(projectId);
			if(action.equals(decrypt(""))) {
				project.setActive(true);
			}
			else {
				project.setActive(false);
			}
			try {
				project.save();
				ReloadableManager.invalidate(decrypt(""), projectId);
				response.sendRedirect(new StringBuffer()
						.append(okUrl).append(projectId).toString());
			} catch(Exception ex) {
				Log.error(ex);
				response.sendRedirect(new StringBuffer()
						.append(errorUrl).append(encode(request, getMessage(ex)))
						.toString());
			}
			return;
		}
		// Any action matching none of the branches ends without a redirect.
		if(!action.equals(decrypt(""))) return;

		final Project project = Project.getInstance(projectId);
		project.setName(request.getParameter(decrypt("")));
		String pdesc = request.getParameter(decrypt(""));
		// A blank description is stored as null, the same as a missing one.
		if((pdesc != null) && (pdesc.trim().length() == 0)) {
			pdesc = null;
		}
		project.setDesc(pdesc);
		// Only the parameter's presence matters, as with a checkbox; its value is ignored.
		if(request.getParameter(decrypt("")) != null) {
			project.setPublic(true);
		}
		else {
			project.setPublic(false);
		}
		pdesc = request.getParameter(decrypt(""));
		if(pdesc != null) {
			try {
				// Stored one lower than entered, e.g. "5" gives 4; values of 1 or less, or
				// non-numeric input, leave the current value alone.
				final int n = Integer.parseInt(pdesc);
				if(n > 1) {
					project.setSSN(n-1);
				}
			} catch(NumberFormatException nfex) {}
		}
		// Access is rebuilt from scratch, either as a new object or by clearing the existing one.
		Access access = project.getAccess();
		if(access == null) {
			access = new Access(project);
			project.setAccess(access);
		}
		else {
			access.clear();
		}
		// Each of the five parameter lists below grants its trimmed entries one fixed access
		// value.
		String[] values = request.getParameterValues(decrypt(""));
		if(values != null) {
			for(int i = 0; i < values.length; i++) {
				access.put(values[i].trim(), decrypt(""));
			}
		}
		values = request.getParameterValues(decrypt(""));
		if(values != null) {
			for(int i = 0; i < values.length; i++) {
				access.put(values[i].trim(), decrypt(""));
			}
		}
		values = request.getParameterValues(decrypt(""));
		if(values != null) {
			for(int i = 0; i < values.length; i++) {
				access.put(values[i].trim(), decrypt(""));
			}
		}
		values = request.getParameterValues(decrypt(""));
		if(values != null) {
			for(int i = 0; i < values.length; i++) {
				access.put(values[i].trim(), decrypt(""));
			}
		}
		values = request.getParameterValues(decrypt(""));
		if(values != null) {
			for(int i = 0; i < values.length; i++) {
				access.put(values[i].trim(), decrypt(""));
			}
		}
		// Assignments are rebuilt from the form in the same clear-or-create way.
		Assignment assignment = project.getAssignment();
		if(assignment == null) {
			assignment = new Assignment(project);
			project.setAssignment(assignment);
		}
		else {
			assignment.clear();
		}
		String errors = "";
		values = request.getParameterValues(decrypt(""));
		if((values != null) && (values.length > 0)) {
			for(int i = 0; i < values.length; i++) {
				// each entry holds a key and a user name around a separator
				int offset = values[i].indexOf(decrypt(""));
				// The user name starts four characters after the separator's start and the key is
				// the text before it; both are trimmed.
				String username = values[i].substring(offset+4).trim();
				values[i] = values[i].substring(0, offset).trim();
				int id;
				// One special user name always records an error; any other name records one only
				// when it lacks the checked access. Both paths still look up the person id.
				if(decrypt("").equals(username)) {
					errors = new StringBuffer()
						.append(errors).append(StringUtil.replace(MessageCode
								.get(decrypt("")), values[i])).toString();
					id = Persons.getInstance().getPersonId(username);
				}
				else {
					if(!access.hasAccess(decrypt(""), decrypt(""), username)) {
						errors = new StringBuffer()
							.append(errors).append(StringUtil.replace(StringUtil.replace(MessageCode
									.get(decrypt("")), values[i]), decrypt(""), username))
								.toString();
					}
					id = Persons.getInstance().getPersonId(username);
				}
				// An unknown user (id 0) keeps the key but with no assignee.
				if(id == 0) {
					assignment.put(values[i], null);
				}
				else
					assignment.put(values[i], username);
			}
		}
		// Field definitions and option sets are cleared here and refilled by the scan below.
		FieldBase fieldbase = project.getFieldBase();
		if(fieldbase == null) {
			fieldbase = new FieldBase(project);
			project.setFieldBase(fieldbase);
		}
		else {
			fieldbase.clear();
		}
		FieldSet fieldset = project.getFieldSet();
		if(fieldset == null) {
			fieldset = new FieldSet(project);
			project.setFieldSet(fieldset);
		}
		else {
			fieldset.clear();
		}
		// Tries field ids -20 to 20 in order; ids without a name are skipped.
		for(int i = -20; i <= 20; i++) {
			final String fname = FieldID.getName(i);
			if(fname != null) {
				// Stays -1 when the type parameter is missing or not a number.
				int type = -1;
				pdesc = request.getParameter(new StringBuffer()
						.append(fname).append(decrypt("")).toString());
				if(pdesc != null) {
					try {
						type = Integer.parseInt(pdesc);
					}catch(NumberFormatException nfex) {}
				}
				// Untyped fields store each option with its position j; a blank first option
				// discards the whole list.
				if(type <= 0) {
					// untyped fields take their selectable values from the request
					final String[] options = request.getParameterValues(fname);
					if((options != null) && (options.length > 0)
							&& (options[0].trim().length() != 0)) {
						for(int j = 0; j < options.length; j++) {
							fieldset.put(fname, options[j], j);
						}
					}
				}
				final String mandatory = request.getParameter(new StringBuffer()
						.append(fname).append(decrypt("")).toString());
				final String argdefault = request.getParameter(new StringBuffer()
						.append(fname).append(decrypt("")).toString());
				final String label = request.getParameter(new StringBuffer()
						.append(fname).append(decrypt("")).toString());
				pdesc = request.getParameter(new StringBuffer()
						.append(fname).append(decrypt("")).toString());
				// 0 when the length is missing, empty or not a number.
				int maxlen = 0;
				if((pdesc != null) && (pdesc.length() != 0)) {
					try {
						maxlen = Integer.parseInt(pdesc.trim());
					}catch(NumberFormatException nfex) {}
				}
				// A field is kept only if it got options, has a positive type, or is a default or
				// label field; any other is left out after the clear above.
				if(fieldset.contains(fname) || (type > 0) || FieldBase.isDefaultField(fname)
						|| FieldBase.isLabelField(fname)) {
					fieldbase.addField(fname);
					fieldbase.setLabel(fname, label);
					fieldbase.setType(fname, type);
					// An empty default is not set.
					if((argdefault != null) && (argdefault.length() > 0))
						fieldbase.setDefault(fname, argdefault);
					fieldbase.setMaxLength(fname, maxlen);
					fieldbase.setMandatory(fname, mandatory);
				}
			}
		}
		// Assignment errors stop the save here, though access, assignments and fields have already
		// changed on the in-memory project.
		if(errors.length() > 0) {
			final String possibleErrors = StringUtil.replace(
					StringUtil.replace(MessageCode.get(decrypt("")), projectId),
					decrypt(""), errors);
			response.sendRedirect(new StringBuffer()
					.append(errorUrl).append(encode(request, possibleErrors)).toString());
			return;
		}
		// Field order and workflow are only created when missing and never cleared, so existing
		// ones carry over.
		FieldOrder fieldorder = project.getFieldOrder();
		if(fieldorder == null) {
			fieldorder = new FieldOrder(project);
			project.setFieldOrder(fieldorder);
		}
		Workflow workflow = project.getWorkflow();
		if(workflow == null) {
			project.setWorkflow(new Workflow(project));
		}
		// Runs after every part is attached and before saving.
		project.setup();
		try {
			project.save();
			// The project joins the admin's list only after a successful save, and only for
			// persons reporting isAdmin.
			if(person.isAdmin()) {
				((SystemAdmin) admin).addProject(projectId);
			}
			ReloadableManager.invalidate(decrypt(""), projectId);
			pdesc = StringUtil.replace(MessageCode
					.get(decrypt("")), projectId);
			response.sendRedirect(new StringBuffer()
					.append(errorUrl).append(encode(request, pdesc))
					.append(decrypt("")).append(projectId).toString());
		} catch(Exception ex) {
			Log.error(ex);
			response.sendRedirect(new StringBuffer()
				.append(errorUrl).append(encode(request, getMessage(ex)))
				.toString());
		}
	}

	/**
	 * POST is handled exactly like GET.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException {
		doGet(request,response);
	}

	/**
	 * Decodes an obfuscated string literal.
	 */
	private static String decrypt (String str_arg) {
		char[] str = str_arg.toCharArray();
		int limit = str.length;
		int i = 0;
		while (i < limit) {
			int j = str[i];
			// Each character is XORed with one of five keys picked by its index mod 5, e.g. index
			// 7 uses 17; the length is unchanged, and applying it twice returns the input.
			switch(i % 5) {
			case 0: j ^= 45; break;
			case 1: j ^= 7; break;
			case 2: j ^= 17; break;
			case 3: j ^= 41; break;
			default: j ^= 103;
			}
			str[i] = (char) j;
			i++;
		}
		return new String(str);
	}
}

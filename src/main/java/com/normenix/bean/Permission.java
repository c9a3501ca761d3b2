package com.normenix.bean;

import com.normenix.persistence.DBException;
import com.normenix.util.InfoException;
import com.normenix.util.log.Log;

import java.util.Set;

/**
 * The permission rules of persons on projects and their issues, derived from
 * the access codes of <code>Access</code>.
 */
public class Permission {

	// access code of the user on the project, or the public access of a public project
	public static String getAccessCode(Project project, String username) {
		if (project == null || username == null) {
			return null;
		}
		Access access = project.getAccess();
		if (access == null) {
			return null;
		}
		String code = access.getCode(username);
		return (code != null) ? code : access.getPublicAccess(username);
	}

	// any access code on the project allows to view its issues
	public static boolean viewAllowed(Project project, int issueId, String username, Set roles) {
		return getAccessCode(project, username) != null;
	}

	// edit: every issue; submit: a new issue only; edit-own / edit-assigned:
	// a new issue or an issue the user submitted / is responsible for
	public static boolean saveAllowed(Project project, int issueId, String username, Set roles) {
		String code = getAccessCode(project, username);
		if (code == null) {
			return false;
		}
		if (Access.CODE_EDIT.equals(code)) {
			return true;
		}
		boolean own = Access.CODE_EDIT_OWN.equals(code);
		boolean assigned = Access.CODE_EDIT_ASSIGNED.equals(code);
		if (issueId == 0) {
			return own || assigned || Access.CODE_SUBMIT.equals(code);
		}
		if (!own && !assigned) {
			return false;
		}
		try {
			Issue issue = Issue.load(project, issueId);
			return (own && username.equals(issue.getOriginalAuthor()))
				|| (assigned && username.equals(issue.get(Schema.RESPONSIBLE)));
		}
		catch (DBException e) {
			Log.error(e);
			return false;
		}
		catch (InfoException e) {
			Log.info(e.getMessage());
			return false;
		}
	}

	// a guest may change preferences only when guest preferences are enabled
	public static boolean isPrefsAllowed(String group) {
		return !Group.getInstance().isGuest(group) || AppContext.getEnableGuestPrefs();
	}

	// e-mail triggers need a real e-mail address
	public static boolean isAllowed(Person person) {
		return person.getEmail() != null && !person.isAlias();
	}

	// the person has the role in its current project
	public static boolean isAllowed(String role, Person person) {
		return person.getRoles().contains(role);
	}
}

package com.normenix.servlet;

import com.normenix.bean.Issue;
import com.normenix.bean.Person;
import com.normenix.bean.Project;

/**
 * AdditionalPermission.
 */
public class AdditionalPermission {

	/**
	 * Permissions on fields - Enabled or Disabled depending on Project, Person
	 * and Issue details.
	 */
	protected static boolean isFieldEnabled(String name, Project project,
			Person person, Issue issue) {
		return true;
	}

	/**
	 * Permissions on fields - ReadOnly or editable depending on Project, Person
	 * and Issue details.
	 */
	protected static boolean isFieldReadOnly(String name, Project project,
			Person person, Issue issue) {
		return false;
	}

	/**
	 * Permissions on fields - Mandatory or Optional depending on Project, 
	 * Person and Issue details.
	 */
	protected static boolean isFieldMandatory(String name, Project project,
			Person person, Issue issue) {
		return false;
	}

	/**
	 * Replaces the set of Allowed status values (depending on Project, Person
	 * and Issue details).
	 */
	protected static String[] nextAllowed(String status, Project project,
			String[] allowed) {
		return allowed;
	}

	/** Permission to save changes. */
	protected static boolean saveAllowed(Project project, Person person,
			Issue issue) {
		return true;
	}
}

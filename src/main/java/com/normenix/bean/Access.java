/*
 * Keeps a project's access data in three maps: each user's access code, each user's named roles,
 * and a default code per group. load, save and selfAdd move this state to and from storage through
 * AccessEntity, and clone copies it from another instance. Most queries walk the users in the code
 * map, filter them by code, by group membership from Group.getGroup or by role map, and return
 * username-to-label maps wrapped in a SortedField. Labels and e-mail addresses come from the
 * Persons singleton. A user with no stored code can still pass the access checks through
 * getPublicAccess.
 */
package com.normenix.bean;

import com.normenix.persistence.AccessEntity;
import com.normenix.persistence.DBException;
import com.normenix.util.CollectionUtil;
import com.normenix.util.DynamicField;
import com.normenix.util.Field;
import com.normenix.util.SortedField;
import com.normenix.util.StringUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class Access {

	/**
	 * Codes are compared with equals against the stored per-user codes, and the group-filtered
	 * queries take them as arrays.
	 */
	public static final String CODE_VIEW = "";

	public static final String CODE_SUBMIT = "";

	public static final String CODE_EDIT_OWN = "";

	public static final String CODE_EDIT_ASSIGNED = "";
	
	public static final String CODE_EDIT = "";
	
	private Project project;

	/**
	 * Username to access code; its key set is the user list that every query iterates.
	 */
	private Map userCodes;

	/**
	 * Username to an inner map of role name to value; inner maps are created lazily by setRole.
	 */
	private Map userRoles;

	/**
	 * Group name to the code that selfAdd gives a user joining through that group.
	 */
	private Map groupCodes;

	public Access(Project project) {
		this.project = project;
		userCodes = new HashMap();
		userRoles = new HashMap();
		groupCodes = new HashMap();
	}

	/**
	 * Replaces all three maps' contents with those of access while keeping this project; each
	 * inner role map is copied into a new HashMap, so later role edits on either object do not
	 * reach the other.
	 */
	public void clone(Access access) {
		userCodes.clear();
		userCodes.putAll(access.userCodes);
		userRoles.clear();
		for (Iterator i = access.userRoles.keySet().iterator(); i.hasNext();) {
			Object username = i.next();
			userRoles.put(username, new HashMap((Map)access.userRoles.get(username)));
		}
		groupCodes.clear();
		groupCodes.putAll(access.groupCodes);
	}

	public void load() throws DBException {
		// Clearing first ensures that entries missing from storage do not survive next to the
		// loaded ones.
		clear();
		AccessEntity.load(this);
	}

	public void save() throws DBException {
		AccessEntity.save(this);
	}

	public Project getProject() {
		return project;
	}

	public Set getAllUsernames() {
		// Returns the live key set of userCodes, so calling put or remove while iterating it would
		// fail with a ConcurrentModificationException.
		return userCodes.keySet();
	}

	public String getCode(String username) {
		return (String)userCodes.get(username);
	}

	public int getPersonId(String username) {
		return Persons.getInstance().getPersonId(username);
	}

	public String getEmail(String username) {
		return Persons.getInstance().getEmail(username);
	}

	public String getFullname(String username) {
		return Persons.getInstance().getFullname(username);
	}

	public String getDisplay(String username) {
		return Persons.getInstance().getDisplay(username);
	}

	/**
	 * A stored code always wins over the public fallback, so a stored code that differs from code
	 * returns false even on a public project.
	 */
	public boolean hasAccess(String code, String username) {

		String userCode = (String)userCodes.get(username);

		if (userCode == null) {
			userCode = getPublicAccess(username);
		}

		if (userCode == null) {
			return false;
		}

		return userCode.equals(code);
	}

	public boolean hasAccess(String code1, String code2, String username) {

		String userCode = (String)userCodes.get(username);

		if (userCode == null) {
			userCode = getPublicAccess(username);
		}

		if (userCode == null) {
			return false;
		}

		return (userCode.equals(code1) || userCode.equals(code2));
	}

	/**
	 * Uses containsKey, so a user stored with a null code still counts; otherwise only the public
	 * fallback can grant access.
	 */
	public boolean hasAccess(String username) {

		boolean hasAccess = userCodes.containsKey(username);

		if (hasAccess) {
			return hasAccess;
		}

		return (getPublicAccess(username) != null);
	}

	/**
	 * Gives a code only when the project is public and Persons knows the user; null means no
	 * access, which the hasAccess overloads read as a denial.
	 */
	protected String getPublicAccess(String username) {

		if (project.isPublic() && Persons.getInstance().contains(username)) {
			return decode("");
		}

		return null;
	}

	/**
	 * Users with a null code are skipped, and a null code argument matches nobody because equals
	 * is called on the stored value.
	 */
	public Field getUsers(String code) {

		Persons persons = Persons.getInstance();

		DynamicField field = new DynamicField();

		Map users = new HashMap(userCodes.size());

		Iterator iterator = getAllUsernames().iterator();

		while (iterator.hasNext()) {

			String username = (String)iterator.next();
			String userCode = getCode(username);

			if (userCode == null) {
				continue;
			}

			if (userCode.equals(code)) {
				users.put(username, persons.getDisplay(username));
			}
		}

		field.set(users);
		return new SortedField(field);
	}

	/**
	 * Same as the single-code version; a user matching either code is included once.
	 */
	public Field getUsers(String code1, String code2) {

		Persons persons = Persons.getInstance();

		DynamicField field = new DynamicField();

		Map users = new HashMap(userCodes.size());

		Iterator iterator = getAllUsernames().iterator();

		while (iterator.hasNext()) {

			String username = (String)iterator.next();
			String userCode = getCode(username);

			if (userCode == null) {
				continue;
			}

			if (userCode.equals(code1) || userCode.equals(code2)) {
				users.put(username, persons.getDisplay(username));
			}
		}

		field.set(users);
		return new SortedField(field);
	}

	/**
	 * With AppException.skipChecks false and a non-empty group list for groupName, keeps users
	 * whose code is in codes and whose groups include none of the listed ones; with no workflow or
	 * an empty list, it returns getUsers(codes, true).
	 */
	public Field getUsers(String[] codes, String groupName) {

		Workflow workflow = project.getWorkflow();

		if ((workflow == null) && !AppException.skipChecks) {
			return getUsers(codes, true);
		}

		// The group list is the entry at index 4 of the workflow item named groupName, cast to
		// String[].
		String[] groups = (String[])workflow.get(groupName, 4);

		if ((groups == null) && !AppException.skipChecks) {
			return getUsers(codes, true);
		}

		if (groups.length == 0) {
			return getUsers(codes, true);
		}

		Persons persons = Persons.getInstance();

		DynamicField field = new DynamicField();

		Map users = new HashMap(userCodes.size());

		Iterator iterator = getAllUsernames().iterator();

		while (iterator.hasNext()) {

			String username = (String)iterator.next();
			String userCode = getCode(username);

			if (!AppException.skipChecks && (userCode == null)) {
				continue;
			}

			// Arrays.asList(...).contains uses equals, so the match is exact and case-sensitive.
			boolean isSubmitter = Arrays.asList(codes).contains(userCode);

			if (!AppException.skipChecks && isSubmitter) {
				isSubmitter = true;
			}

			if (!AppException.skipChecks && !isSubmitter) {
				continue;
			}

			Set group = Group.getGroup(project, username);

			if (!AppException.skipChecks && (containsGroup(groups, group))) {
				continue;
			}

			users.put(username, persons.getDisplay(username));
		}

		field.set(users);
		return new SortedField(field);
	}

	/**
	 * Applies the same test as getUsers(codes, groupName) to one user without the skipChecks
	 * switch; a null username or a missing stored code gives false, and the public fallback is not
	 * consulted.
	 */
	public boolean isUserValid(
		String username,
		String[] codes,
		String groupName) {

		if (username == null) {
			return false;
		}

		boolean valid = false;

		String userCode = getCode(username);

		if (userCode == null) {
			return false;
		}

		valid = Arrays.asList(codes).contains(userCode);

		if (valid) {
			Workflow workflow = project.getWorkflow();
			if (workflow != null) {
				String[] groups = (String[])workflow.get(groupName, 4);
				if (groups != null && groups.length != 0) {
					Set group = Group.getGroup(project, username);
					// A user who belongs to any group named in the workflow list becomes invalid
					// even when the code matched.
					valid = containsGroup(groups, group) ? false: true;
				}
			}
		}

		return valid;
	}

	/**
	 * Stops at the first listed group found in roles; an empty groups array gives false.
	 */
	private boolean containsGroup(String[] groups, Set roles) {

		for (int i = 0; i < groups.length; i++) {
			if (roles.contains(groups[i])) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Unlike the other queries this returns the DynamicField unsorted, and users whose group set
	 * is null are skipped.
	 */
	public Field getUsersOfGroup(String group) {

		Persons persons = Persons.getInstance();

		DynamicField field = new DynamicField();

		Map users = new HashMap(userCodes.size());

		Iterator iterator = getAllUsernames().iterator();

		while (iterator.hasNext()) {

			String username = (String)iterator.next();
			Set aGroup = Group.getGroup(project, username);

			if (aGroup == null) {
				continue;
			}

			if (aGroup.contains(group)) {
				users.put(username, persons.getDisplay(username));
			}
		}

		field.set(users);
		return field;
	}

	/**
	 * Uses the same filter as getUsers(code) but labels each user with the full name instead of
	 * the display name.
	 */
	public Field getFullnames(String code) {

		Persons persons = Persons.getInstance();

		DynamicField field = new DynamicField();

		Map users = new HashMap(userCodes.size());

		Iterator iterator = getAllUsernames().iterator();

		while (iterator.hasNext()) {

			String username = (String)iterator.next();
			String userCode = getCode(username);

			if (userCode == null) {
				continue;
			}

			if (userCode.equals(code)) {
				users.put(username, persons.getFullname(username));
			}
		}

		field.set(users);
		return new SortedField(field);
	}

	public Field getFullnames(String code1, String code2) {

		Persons persons = Persons.getInstance();

		DynamicField field = new DynamicField();

		Map users = new HashMap(userCodes.size());

		Iterator iterator = getAllUsernames().iterator();

		while (iterator.hasNext()) {

			String username = (String)iterator.next();
			String userCode = getCode(username);

			if (userCode == null) {
				continue;
			}

			if (userCode.equals(code1) || userCode.equals(code2)) {
				users.put(username, persons.getFullname(username));
			}
		}

		field.set(users);
		return new SortedField(field);
	}

	/**
	 * Includes every user with an entry, even one whose stored code is null.
	 */
	public Field getAllUsers() {

		Persons persons = Persons.getInstance();

		DynamicField field = new DynamicField();

		Map users = new HashMap(userCodes.size());

		Iterator iterator = getAllUsernames().iterator();

		while (iterator.hasNext()) {

			String username = (String)iterator.next();
			users.put(username, persons.getDisplay(username));
		}

		field.set(users);
		return new SortedField(field);
	}

	/**
	 * A user is included when the code equals any of four decoded values; a null code never
	 * matches because it is passed as the argument to equals.
	 */
	public Field getAuthors() {

		Persons persons = Persons.getInstance();

		DynamicField field = new DynamicField();

		Map users = new HashMap(userCodes.size());

		Iterator iterator = getAllUsernames().iterator();

		while (iterator.hasNext()) {

			String username = (String)iterator.next();
			String userCode = getCode(username);

			if (decode("").equals(userCode)
				|| decode("").equals(userCode)
				|| decode("").equals(userCode)
				|| decode("").equals(userCode)) {
					users.put(username, persons.getDisplay(username));
			}
		}

		field.set(users);
		return new SortedField(field);
	}

	/**
	 * Uses the same four-value test as getAuthors but labels users with full names.
	 */
	public Field getFullnameAuthors() {

		Persons persons = Persons.getInstance();

		DynamicField field = new DynamicField();

		Map users = new HashMap(userCodes.size());

		Iterator iterator = getAllUsernames().iterator();

		while (iterator.hasNext()) {

			String username = (String)iterator.next();
			String userCode = getCode(username);

			if (decode("").equals(userCode)
				|| decode("").equals(userCode)
				|| decode("").equals(userCode)
				|| decode("").equals(userCode)) {
					users.put(username, persons.getFullname(username));
			}
		}

		field.set(users);
		return new SortedField(field);
	}

	/**
	 * display picks the display name when true and the full name when false; codes must not be
	 * null.
	 */
	public Field getUsers(String[] codes, boolean display) {

		Persons persons = Persons.getInstance();

		DynamicField field = new DynamicField();

		Map users = new HashMap(userCodes.size());

		Iterator iterator = getAllUsernames().iterator();

		while (iterator.hasNext()) {

			String username = (String)iterator.next();
			String userCode = getCode(username);

			if (userCode == null) {
				continue;
			}

			if (Arrays.asList(codes).contains(userCode)) {
				users.put(username, display ? persons.getDisplay(username) : persons.getFullname(username));
			}
		}

		field.set(users);
		return new SortedField(field);
	}

	/**
	 * Lists every stored user, labeled according to display.
	 */
	public Field getAllUsers(Set roles, Set groups, String option, boolean display) {

		Persons persons = Persons.getInstance();

		DynamicField field = new DynamicField();

		Map users = new HashMap(userCodes.size());

		Iterator iterator = getAllUsernames().iterator();

		while (iterator.hasNext()) {

			String username = (String)iterator.next();
			users.put(username, display ? persons.getDisplay(username) : persons.getFullname(username));
		}

		field.set(users);
		return new SortedField(field);
	}

	/**
	 * Passes state as the workflow group name, along with CODE_SUBMIT, CODE_EDIT_OWN,
	 * CODE_EDIT_ASSIGNED and CODE_EDIT.
	 */
	public Field getResponsibles(String state, Set roles, String username, String role) {
		return getUsers(new String[] {CODE_SUBMIT, CODE_EDIT_OWN, CODE_EDIT_ASSIGNED, CODE_EDIT}, state);
	}

	/**
	 * Users with no role map or an empty one are the ones returned.
	 */
	public Field getUsersWithDefaultRole() {

		Persons persons = Persons.getInstance();

		DynamicField field = new DynamicField();

		Map users = new HashMap(userCodes.size());

		Iterator iterator = getAllUsernames().iterator();

		while (iterator.hasNext()) {

			String username = (String)iterator.next();
			Map roles = getRoleMap(username);

			if (roles == null || roles.isEmpty()) {
				users.put(username, persons.getDisplay(username));
			}
		}

		field.set(users);
		return new SortedField(field);
	}

	public Field getUserRoleMap() {

		DynamicField field = new DynamicField();

		Map users = new HashMap(userCodes.size());

		Iterator iterator = getAllUsernames().iterator();

		while (iterator.hasNext()) {

			String username = (String)iterator.next();
			// Each label is the comma-joined list of the user's groups from getBaseRoleList.
			users.put(username, getBaseRoleList(username));
		}

		field.set(users);
		return new SortedField(field);
	}

	/**
	 * Gathers the addresses of non-alias users who share at least one group with aliasUser; null
	 * addresses are skipped and the Set removes duplicates.
	 */
	public Set getEmailsOfAliasUser(String aliasUser) {

		Persons persons = Persons.getInstance();

		Set emails = new HashSet();

		Set roles = getBaseRole(aliasUser);

		Iterator iterator = getAllUsernames().iterator();

		while (iterator.hasNext()) {

			String username = (String)iterator.next();

			if (persons.isAliasUser(username)) {
				continue;
			}

			if (CollectionUtil.containsOne(getBaseRole(username), roles)) {
				String email = persons.getEmail(username);
				if (email != null) {
					emails.add(email);
				}
			}
		}

		return emails;
	}

	/**
	 * A null username or role is ignored; a null value is still stored, so the role appears in
	 * getRole.
	 */
	public void setRole(String username, String role, String value) {

		if (username == null || role == null) {
			return;
		}

		Map roles = (Map)userRoles.get(username);

		if (roles == null) {
			roles = new HashMap();
			userRoles.put(username, roles);
		}

		roles.put(role, value);
	}

	public Map getRoleMap(String username) {
		return (Map)userRoles.get(username);
	}

	/**
	 * Returns a copy, so callers can change it without touching the stored roles; null means the
	 * user has no role map.
	 */
	public Set getRole(String username) {
		Map roles = getRoleMap(username);
		return (roles == null) ? null : new HashSet(roles.keySet());
	}

	/**
	 * The base role is the group set from Group, not the role map kept in userRoles.
	 */
	public Set getBaseRole(String username) {
		return Group.getGroup(project, username);
	}

	public String getBaseRoleList(String username) {
		return StringUtil.makeString(getBaseRole(username), ',');
	}

	public void setAccessCodeOfGroup(String group, String code) {

		if (group != null) {
			groupCodes.put(group, code);
		}
	}

	public String getAccessCodeOfGroup(String group) {
		return (String)groupCodes.get(group);
	}

	/**
	 * A copy, so callers can modify it without changing groupCodes.
	 */
	public Set getStandaloneGroups() {
		return new HashSet(groupCodes.keySet());
	}

	/**
	 * Uses the group's configured code, or CODE_SUBMIT when none is set, and overwrites any
	 * existing code; unlike put and setRole, it writes to storage at once.
	 */
	public void selfAdd(String username, String role) throws DBException {

		String code = getAccessCodeOfGroup(role);

		put(username, (code != null) ? code : CODE_SUBMIT);

		setRole(username, role, null);

		AccessEntity.save(this);
	}

	/**
	 * A null username is ignored; a null code is stored, so the user passes hasAccess(username)
	 * but matches no code in the other queries.
	 */
	public void put(String username, String code) {

		if (username != null) {
			userCodes.put(username, code);
		}
	}

	/**
	 * Removes the key from all three maps, including groupCodes.
	 */
	public void remove(String username) {
		userCodes.remove(username);
		userRoles.remove(username);
		groupCodes.remove(username);
	}

	public void clear() {
		userCodes.clear();
		userRoles.clear();
		groupCodes.clear();
	}

	// Each character is XORed with a key that cycles over five values.
	private static String decode(String s) {
		// XOR is its own inverse, so passing the output back in restores the input, and the length
		// never changes; for example, index 7 uses 7 % 5 = 2 and so takes the key 57.
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 70;
					break;
				case 1:
					key = 19;
					break;
				case 2:
					key = 57;
					break;
				case 3:
					key = 102;
					break;
				default:
					key = 53;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars);
	}
}

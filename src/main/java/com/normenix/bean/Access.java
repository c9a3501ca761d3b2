package com.normenix.bean;

import com.normenix.persistence.AccessEntity;
import com.normenix.persistence.DBException;
import com.normenix.util.DynamicField;
import com.normenix.util.Field;
import com.normenix.util.SortedField;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class Access {

	public static final String CODE_VIEW = "";

	public static final String CODE_SUBMIT = "";

	public static final String CODE_EDIT_OWN = "";

	public static final String CODE_EDIT_ASSIGNED = "";
	
	public static final String CODE_EDIT = "";
	
	private Project project;

	private Map userCodes;

	public Access(Project project) {
		this.project = project;
		userCodes = new HashMap();
	}

	public void clone(Access access) {
		userCodes.clear();
		userCodes.putAll(access.userCodes);
	}

	public void load() throws DBException {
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
		return userCodes.keySet();
	}

	public String getCode(String username) {
		return (String)userCodes.get(username);
	}

	public int getPersonId(String username) {
		return Persons.getInstance().getId(username);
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

	public boolean hasAccess(String username) {

		boolean hasAccess = userCodes.containsKey(username);

		if (hasAccess) {
			return hasAccess;
		}

		return (getPublicAccess(username) != null);
	}

	protected String getPublicAccess(String username) {

		if (project.isPublic() && Persons.getInstance().contains(username)) {
			return decode("");
		}

		return null;
	}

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

	public Field getUsers(String code1, String code2, String groupName) {

		Workflow workflow = project.getWorkflow();

		if ((workflow == null) && !AppException.skipChecks) {
			return getUsers(code1, code2);
		}

		String[] groups = (String[])workflow.get(groupName, 4);

		if ((groups == null) && !AppException.skipChecks) {
			return getUsers(code1, code2);
		}

		if (groups.length == 0) {
			return getUsers(code1, code2);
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

			boolean isSubmitter = userCode.equals(code1);

			if (!AppException.skipChecks && isSubmitter) {
				isSubmitter = true;
			}

			if (!AppException.skipChecks && !isSubmitter) {
				isSubmitter = userCode.equals(code2);
			}

			if (!AppException.skipChecks && !isSubmitter) {
				continue;
			}

			String group = Group.getGroup(project.getId(), username);

			if (!AppException.skipChecks && (containsGroup(groups, group))) {
				continue;
			}

			users.put(username, persons.getDisplay(username));
		}

		field.set(users);
		return new SortedField(field);
	}

	public boolean isUserValid(
		String username,
		String code1,
		String code2,
		String groupName) {

		if (username == null) {
			return false;
		}

		boolean valid = false;

		String userCode = getCode(username);

		if (userCode == null) {
			return false;
		}

		valid = userCode.equals(code1) || userCode.equals(code2);

		if (valid) {
			Workflow workflow = project.getWorkflow();
			if (workflow != null) {
				String[] groups = (String[])workflow.get(groupName, 4);
				if (groups != null && groups.length != 0) {
					String group = Group.getGroup(project.getId(), username);
					valid = containsGroup(groups, group) ? false: true;
				}
			}
		}

		return valid;
	}

	private boolean containsGroup(String[] groups, String group) {

		for (int i = 0; i < groups.length; i++) {
			if (group.equals(groups[i])) {
				return true;
			}
		}

		return false;
	}

	public Field getUsersOfGroup(String group) {

		Persons persons = Persons.getInstance();

		DynamicField field = new DynamicField();

		Map users = new HashMap(userCodes.size());

		Iterator iterator = getAllUsernames().iterator();

		while (iterator.hasNext()) {

			String username = (String)iterator.next();
			String aGroup = Group.getGroup(project.getId(), username);

			if (aGroup == null) {
				continue;
			}

			if (aGroup.equals(group)) {
				users.put(username, persons.getDisplay(username));
			}
		}

		field.set(users);
		return field;
	}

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

	public void put(String username, String code) {

		if (username != null) {
			userCodes.put(username, code);
		}
	}

	public void remove(String username) {
		userCodes.remove(username);
	}

	public void clear() {
		userCodes.clear();
	}

	// Each character is XORed with a key that cycles over five values.
	private static String decode(String s) {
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

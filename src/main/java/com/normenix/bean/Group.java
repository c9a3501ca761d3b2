/*
 * Keeps one shared, sorted table of group codes, each mapped to an optional type string, and
 * answers membership, guest and type questions against it. The constructor fills the table through
 * GroupEntity.load, and getInstance refreshes it whenever the instance has been marked expired by
 * invalidate. The table can be replaced from text lines of the form "code, type" or from a map,
 * and either way GUEST is always added and the codes array is rebuilt. Static helpers combine
 * Persons and a project's Access to work out a user's effective groups, and save refuses to
 * persist while any entry from Persons is not a known group code.
 */
package com.normenix.bean;

import com.normenix.persistence.DBException;
import com.normenix.persistence.GroupEntity;
import com.normenix.util.CollectionUtil;
import com.normenix.util.InfoException;
import com.normenix.util.MessageCode;
import com.normenix.util.Reloadable;
import com.normenix.util.StringComparator;
import com.normenix.util.log.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class Group extends Reloadable {
	public static String ADMIN = unscramble("");	//$NON-NLS-1$
	public static String GUEST = unscramble("");	//$NON-NLS-1$
	public static String PROJECT_ADMIN = unscramble("");	//$NON-NLS-1$
	public static String TYPE_GUEST = unscramble("");	//$NON-NLS-1$
	public static String TYPE_GROUP = unscramble("");	//$NON-NLS-1$
	public static String TYPE_GUEST_GROUP = unscramble("");	//$NON-NLS-1$
	/**
	 * Separates a code from its type in the text form that parseGroup reads and
	 * getAllGroupsWithType writes.
	 */
	public static char DELIM = ',';

	/**
	 * Maps each group code to its type, or to null when it has none, sorted by StringComparator.
	 */
	private Map groups;
	/**
	 * Snapshot of the group keys, taken by buildCodes.
	 */
	private String[] codes;

	private static final Group instance = new Group();

	private Group() {
		init();
	}

	protected void init() {
		if (groups == null)
			groups = new TreeMap(new StringComparator());
		else
			groups.clear();
		try {
			GroupEntity.load(this);
		}
		catch (DBException dbe) {
			Log.error(dbe);
		}
		// buildCodes runs here only when codes has not been built yet; reload(String[]) and
		// setGroups rebuild it themselves.
		if (codes == null)
			buildCodes();
	}

	public final static Group getInstance() {
		if (instance.isExpired()) {
			synchronized (instance) {
				// The second check inside the lock stops two threads that both saw expiry from
				// reloading twice.
				if (instance.isExpired())
					instance.reload();
			}
		}
		return instance;
	}

	public static void invalidate() {
		instance.setExpired();
	}

	public boolean contains(String code) {
		return code != null && groups.containsKey(code);
	}

	public boolean containsOne(Set codes) {
		return CollectionUtil.containsOne(groups, codes);
	}

	public static boolean isAdmin(String code) {
		return ADMIN.equalsIgnoreCase(code);
	}

	public static boolean isProjectAdmin(String code) {
		return PROJECT_ADMIN.equalsIgnoreCase(code);
	}

	public boolean isGuest(String code) {
		// A null code counts as a guest, as does any code whose stored type is TYPE_GUEST.
		return code == null || GUEST.equalsIgnoreCase(code) || isTypeGuest(code);
	}

	public boolean isGuest(Set codes) {
		// Null and empty sets are not guests, but null members are skipped, so a set holding only
		// null returns true.
		if (codes == null || codes.isEmpty())
			return false;
		for (Iterator itr = codes.iterator(); itr.hasNext(); ) {
			String code = (String)itr.next();
			if (code != null && !isGuest(code))
				return false;
		}
		return true;
	}

	public boolean isTypeGuest(String code) {
		String type = (String)groups.get(code);
		return type != null && type.equalsIgnoreCase(TYPE_GUEST);
	}

	public boolean isTypeGuest(Set codes) {
		if (codes == null || codes.isEmpty())
			return false;
		for (Iterator itr = codes.iterator(); itr.hasNext(); ) {
			String code = (String)itr.next();
			if (code != null && !isTypeGuest(code))
				return false;
		}
		return true;
	}

	public boolean isTypeGroup(String code) {
		String type = (String)groups.get(code);
		return type != null && type.equalsIgnoreCase(TYPE_GROUP);
	}

	public boolean isTypeGroup(Set codes) {
		if (codes == null || codes.isEmpty())
			return false;
		for (Iterator itr = codes.iterator(); itr.hasNext(); ) {
			String code = (String)itr.next();
			if (code != null && !isTypeGroup(code))
				return false;
		}
		return true;
	}

	public boolean isTypeGuestGroup(String code) {
		String type = (String)groups.get(code);
		return type != null && type.equalsIgnoreCase(TYPE_GUEST_GROUP);
	}

	public boolean isTypeGuestGroup(Set codes) {
		if (codes == null || codes.isEmpty())
			return false;
		for (Iterator itr = codes.iterator(); itr.hasNext(); ) {
			String code = (String)itr.next();
			if (code != null && !isTypeGuestGroup(code))
				return false;
		}
		return true;
	}

	public static Set getGroup(Project project, String username) {
		String group = Persons.getInstance().getGroup(username);
		if (group == null)
			group = GUEST;
		Set roles = null;
		if (project != null) {
			Access access = project.getAccess();
			if (access != null) {
				roles = access.getRole(username);
				if (roles != null) {
					// drop roles that are not known groups
					for (Iterator itr = roles.iterator(); itr.hasNext(); ) {
						String role = (String)itr.next();
						// itr.remove works directly on the set that getRole returned.
						if (!instance.contains(role))
							itr.remove();
					}
				}
				// On a public project, a user who has no kept roles and no access code falls back
				// to GUEST. For example, a user whose person group is "x" and whose only role is
				// unknown ends up with the set {GUEST}.
				if ((roles == null || roles.isEmpty()) && project.isPublic()
						&& access.getCode(username) == null)
					group = GUEST;
			}
		}
		// With no roles left, the result is a one-element set holding the base group.
		if (roles == null)
			roles = new HashSet();
		if (roles.isEmpty())
			roles.add(group);
		return roles;
	}

	public static String getGroup(String username) {
		String group = Persons.getInstance().getGroup(username);
		return group == null ? GUEST : group;
	}

	public String[] codes(Project project) {
		Set codeSet = codeSet(project);
		return (String[])codeSet.toArray(new String[0]);
	}

	protected Set codeSet(Project project) {
		// The project must be non-null, and the result is the union of every user's effective
		// groups, the standalone groups that are known codes, and GUEST.
		Set codeSet = new TreeSet(new StringComparator());
		Access access = project.getAccess();
		if (access != null) {
			Set users = access.getAllUsernames();
			for (Iterator itr = users.iterator(); itr.hasNext(); )
				codeSet.addAll(getGroup(project, (String)itr.next()));
			users = access.getStandaloneGroups();
			for (Iterator itr = users.iterator(); itr.hasNext(); ) {
				String group = (String)itr.next();
				if (groups.containsKey(group))
					codeSet.add(group);
			}
		}
		codeSet.add(GUEST);
		return codeSet;
	}

	public String[] codes() {
		// Returns the field itself, so callers share the same array.
		return codes;
	}

	public Set getAllGroupsWithType() {
		Set all = new TreeSet(new StringComparator());
		for (int i = 0; i < codes.length; i++) {
			String code = codes[i];
			String type = (String)groups.get(code);
			if (type != null) {
				// Builds "code, type", for example "a, T", which parseGroup reads back as code "a"
				// and type "T".
				all.add(new StringBuffer(code).append(DELIM).append(' ').append(type).toString());
			}
			else all.add(code);
		}
		all.add(ADMIN);
		return all;
	}

	public Map getAllGroups() {
		// ADMIN is added as a key with no type when it is absent, by copying the map so that the
		// shared table is left unchanged.
		if (groups.containsKey(ADMIN))
			return groups;
		Map all = new HashMap(groups);
		all.put(ADMIN, null);
		return all;
	}

	public void reload(String[] text) {
		clearGroups();
		if (text != null) {
			for (int i = 0; i < text.length; i++)
				parseGroup(text[i]);
		}
		buildCodes();
	}

	public void setGroups(Map groups) {
		clearGroups();
		if (groups != null) {
			for (Iterator itr = groups.keySet().iterator(); itr.hasNext(); ) {
				String code = (String)itr.next();
				putGroup(code, (String)groups.get(code));
			}
		}
		buildCodes();
	}

	public void save() throws InfoException, DBException {
		Map users = Persons.getInstance().getUserGroups();
		// This removal works on the map that getUserGroups returned, so the keys left are those
		// that are not group codes. Each of them is listed in the message, and the exception
		// prevents GroupEntity.save from running.
		users.keySet().removeAll(groups.keySet());
		if (!users.isEmpty()) {
			StringBuffer msg = null;
			for (Iterator itr = users.keySet().iterator(); itr.hasNext(); ) {
				String username = (String)itr.next();
				if (msg == null)
					msg = new StringBuffer(MessageCode.get(unscramble("")));
				else
					msg.append(unscramble(""));
				msg.append(username).append(':').append(' ').append(users.get(username));
			}
			throw new InfoException(msg.toString());
		}
		GroupEntity.save(this);
	}

	private void clearGroups() {
		groups.clear();
	}

	private void parseGroup(String code) {
		String type = null;
		int i = code.lastIndexOf(DELIM);
		// Splits at the last DELIM, and the suffix counts as a type only if it matches one of the
		// three type constants, ignoring case. For example, "a,b, T" gives code "a,b", while "x,"
		// keeps the whole string, comma included, as the code.
		if (i != -1 && i+1 < code.length()) {
			String temp = code.substring(i+1).trim();
			if (temp.equalsIgnoreCase(TYPE_GUEST) || temp.equalsIgnoreCase(TYPE_GROUP) || temp.equalsIgnoreCase(TYPE_GUEST_GROUP)) {
				code = code.substring(0, i).trim();
				type = temp;
			}
		}
		putGroup(code, type);
	}

	private void putGroup(String code, String type) {
		// Codes that match a constant, ignoring case, replace that constant with the stored
		// spelling. ADMIN is never put into the table, while GUEST and PROJECT_ADMIN are.
		if (code.equalsIgnoreCase(ADMIN))
			ADMIN = code;
		else {
			if (code.equalsIgnoreCase(GUEST))
				GUEST = code;
			else if (code.equalsIgnoreCase(PROJECT_ADMIN))
				PROJECT_ADMIN = code;
			groups.put(code, type);
		}
	}

	private void buildCodes() {
		// Makes sure GUEST is always present, with a null type.
		if (!groups.containsKey(GUEST))
			groups.put(GUEST, null);
		codes = (String[])groups.keySet().toArray(new String[0]);
	}

	public static void main(String[] args) {
		// Prints every code, then the count, then the group of each of three users.
		String[] codes = Group.getInstance().codes();
		for (int i = 0; i < codes.length; i++)
			System.out.println(codes[i]);
		System.out.println(new StringBuffer().append(unscramble("")).append(codes.length).toString());
		System.out.println(new StringBuffer().append(unscramble("")).append(Group.getGroup(unscramble(""))).toString());
		System.out.println(new StringBuffer().append(unscramble("")).append(Group.getGroup(unscramble(""))).toString());
		System.out.println(new StringBuffer().append(unscramble("")).append(Group.getGroup(unscramble(""))).toString());
	}

	// reverses the XOR scrambling applied to the string constants
	private static String unscramble(String s) {
		// XORs each char with a key that cycles every five positions, so applying it twice returns
		// the input, and empty input gives an empty string.
		char[] chars = s.toCharArray();
		int i = 0;
		while (i < chars.length) {
			int key;
			switch (i % 5) {
			case 0:
				key = 71;
				break;
			case 1:
				key = 100;
				break;
			case 2:
				key = 25;
				break;
			case 3:
				key = 21;
				break;
			default:
				key = 59;
				break;
			}
			chars[i] = (char)(chars[i] ^ key);
			i++;
		}
		return new String(chars);
	}

}

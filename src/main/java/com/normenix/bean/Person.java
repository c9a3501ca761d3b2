/*
 * Models a logged-in user: it hashes passwords with a per-user salt, authenticates through
 * optional LDAP and then PersonEntity, and keeps the user's current and default project, project
 * list, project groups, stored queries and admin object. login first resolves the username and
 * copies the salt and group from the Persons cache or the database, then hashes the password, so
 * the salt must be in place before hashing. Failed logins are counted in a static map shared by
 * all instances, and every access to it synchronizes on that map. Project objects are held in
 * transient fields and resolved lazily from their stored ids.
 */
package com.normenix.bean;

import com.normenix.persistence.DBException;
import com.normenix.persistence.PersonEntity;
import com.normenix.security.Login;
import com.normenix.security.MD5;
import com.normenix.security.ldap.Ldap;
import com.normenix.util.DynamicField;
import com.normenix.util.InfoException;
import com.normenix.util.StringComparator;

import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class Person extends PersonBase implements Login {
	/**
	 * Transient cache of the current project; getProject rebuilds it from projectId when it is
	 * null, for example after deserialization.
	 */
	private transient Project project;
	private transient Project defaultProject;

	/**
	 * Kept beside project so the current project survives serialization; setProject(Project) sets
	 * both, while setProject(String) sets only the id.
	 */
	private String projectId;
	private String defaultProjectId;

	private DynamicField storedQuery;
	private DynamicField storedReport;
	/**
	 * Project ids mapped to names for projects the user may enter; while it is null, switchProject
	 * skips its membership check.
	 */
	private DynamicField projectList;

	/**
	 * Category name to a DynamicField of project ids and names, ordered by StringComparator;
	 * rebuilt by getProjectGroups and extended by addProjectGroup.
	 */
	private Map projectGroups;
	/**
	 * Per-project cache of the set computed by getGroupedUsers, keyed by project id.
	 */
	private Map groupedUsers;

	private Query query = null;
	private Admin admin = null; // admin tasks

	private String signature;
	private String browseMode;
	private String company;
	private String address;
	private String phone;
	private java.util.Date timestamp;

	private boolean authenticated = false;

	/**
	 * Shared generator used by newSalt.
	 */
	private static final SecureRandom SALT_RANDOM = new SecureRandom();

	// account lockout: username -> {time of the first failed login, failed logins since}
	private static final Map failedLogins = new HashMap();

	public Person() {
		super();
	}

	public Person(String identity) {
		super(identity);
	}

	public boolean isAuthenticated() {
		return authenticated;
	}

	public void setAuthenticated(boolean bool) {
		authenticated = bool;
	}

	/**
	 * Stores the hash of pwd under a fresh random salt and pushes that salt into the Persons
	 * cache; a null pwd changes nothing.
	 */
	public void hashPassword(String pwd) {
		applyPassword(pwd, false);
	}

	/**
	 * With rehash true the existing salt is reused, so the result can be compared with the stored
	 * hash; with rehash false a new salt is generated first.
	 */
	private void applyPassword(String pwd, boolean rehash) {
		if (pwd == null) {
			return;
		}
		if (rehash) {
			setPassword(MD5.hash(pwd, getSalt()));
		}
		else {
			String salt = newSalt();
			setPassword(MD5.hash(pwd, salt));
			setSalt(salt);
			// Keeps the cached salt in Persons in step, since login reads the salt from that
			// cache.
			Persons.getInstance().updateSalt(getUsername(), salt);
		}
	}

	/**
	 * Produces 16 lower-case hex digits from 8 random bytes, high nibble first; for example the
	 * byte 0xA3 yields the digits a then 3.
	 */
	private static String newSalt() {
		byte[] bytes = new byte[8];
		SALT_RANDOM.nextBytes(bytes);
		StringBuffer sb = new StringBuffer(bytes.length * 2);
		for (int i = 0; i < bytes.length; i++) {
			// The mask after the shift drops the sign extension of negative bytes, keeping the
			// value in 0 to 15.
			sb.append(Character.forDigit((bytes[i] >> 4) & 0xf, 16));
			sb.append(Character.forDigit(bytes[i] & 0xf, 16));
		}
		return sb.toString();
	}

	public void save() throws DBException, InfoException {
		PersonEntity.save(this);
	}

	public void delete() throws DBException, InfoException {
		PersonEntity.delete(this);
	}

	/**
	 * Rehashes pwd with the current salt rather than a new one, then writes the password through
	 * PersonEntity.
	 */
	public void updatePassword(String pwd) throws DBException {
		applyPassword(pwd, true);
		PersonEntity.updatePassword(this);
	}

	public void updateStatus() throws DBException {
		PersonEntity.updateStatus(this);
	}

	public static Person load(int personId) throws DBException, InfoException {
		return PersonEntity.load(personId);
	}

	public static void delete(int personId) throws DBException, InfoException {
		PersonEntity.delete(personId);
	}

	public static void delete(String username) throws DBException, InfoException {
		PersonEntity.delete(username);
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public String getBrowseMode() {
		return browseMode;
	}

	public void setBrowseMode(String browseMode) {
		this.browseMode = browseMode;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	// determine if user is allowed to send emall trigger
	public boolean emallTriggerAllowed() {
		return Permission.isAllowed(this);
	}

	// determine if user belongs to system group with desired role
	public boolean isAllowed(String role) {
		return Permission.isAllowed(role, this);
	}

	// determine if preferences of user's group is allowed to change
	public boolean isPrefsAllowed() {
		return Permission.isPrefsAllowed(getGroup());
	}

	// determine if user belongs to project with view access
	public boolean viewAllowed(int infoId) {
		return Permission.viewAllowed(getProject(), infoId, getUsername(), getRoles());
	}

	// determine if user belongs to project with save access
	public boolean saveAllowed(int infoId) {
		return Permission.saveAllowed(getProject(), infoId, getUsername(), getRoles());
	}

	// login
	public void login(String username, String pwd)
	throws DBException, InfoException {
		// LDAP is tried only when the edition enables it, the user is not yet authenticated, and
		// the name differs from the admin group name ignoring case.
		if (!authenticated) {
			if (Project.Edition.ldap() && username != null &&
				!username.equalsIgnoreCase(Group.ADMIN)) {
				Ldap ldap = new Ldap();
				String id = ldap.authenticate(username, pwd);
				if (id != null) {
					authenticated = true;
					// LDAP may return an identity that differs from the typed name beyond case;
					// that identity then replaces username for the rest of the login.
					if (!id.equalsIgnoreCase(username)) {
						username = id;
					}
					// For a user missing from the Persons cache, group, full name and email come
					// from LDAP when no database record exists; otherwise salt and group come from
					// the database record.
					if (!Persons.getInstance().contains(username)) {
						Person personAgent = PersonEntity.getPerson(username);
						if (personAgent == null) {
							if (ldap.getOU() != null) {
								setGroup(ldap.getOU());
							}
							if (ldap.getCN() != null) {
								setFullname(ldap.getCN());
							}
							if (ldap.getEmail() != null) {
								setEmail(ldap.getEmail());
							}
						}
						else {
							setSalt(personAgent.getSalt());
							setGroup(personAgent.getGroup());
						}
					}
				}
			}
		}

		setUsername(username);

		// check whether the person is in Persons
		Persons persons = Persons.getInstance();
		// Salt and group from the cache take precedence; the database is read only for users
		// missing from the cache who did not pass LDAP.
		if (persons.contains(username)) { // exists
			setSalt(persons.getSalt(username));
			setGroup(persons.getGroup(username));
		}
		else {
			if (!authenticated) {
				Person personAgent = PersonEntity.getPerson(username);
				if (personAgent != null) {
					setSalt(personAgent.getSalt());
					setGroup(personAgent.getGroup());
				}
			}
		}

		// Hashing happens only after the salt has been copied above, so the same password yields
		// the stored hash.
		applyPassword(pwd, true);
		// The lockout check comes before PersonEntity.login, so a locked account is refused even
		// with the right password, and the refused attempt is not counted.
		if (AppContext.getEnableAccountLockout() && isLockedOut(username)) {
			throw new InfoException("Account locked: " + username);
		}
		try {
			PersonEntity.login(this);
		}
		catch (InfoException e) {
			// Only failures raised as InfoException are counted; a DBException passes through
			// without adding to the count.
			if (AppContext.getEnableAccountLockout()) {
				addFailedLogin(username);
			}
			throw e;
		}
		// A successful login clears any failure record for the name.
		unlock(username);
	}

	// locked when the failed logins within the lockout period reach the threshold
	private static boolean isLockedOut(String username) {
		synchronized (failedLogins) {
			// String.valueOf turns a null name into the text null, and lower-casing makes the
			// count case-insensitive.
			long[] failed = (long[])failedLogins.get(String.valueOf(username).toLowerCase());
			// A record older than the lockout duration is dropped here, so the lock lifts by
			// itself; for example with a 15-minute duration and a threshold of 5, five failures
			// starting at minute 0 lock the name until minute 15 counted from the first failure.
			if (failed != null && System.currentTimeMillis() - failed[0] >= AppContext.getAccountLockoutDuration()) {
				failedLogins.remove(String.valueOf(username).toLowerCase());
				failed = null;
			}
			return failed != null && failed[1] >= AppContext.getAccountLockoutThreshold();
		}
	}

	private static void addFailedLogin(String username) {
		synchronized (failedLogins) {
			long[] failed = (long[])failedLogins.get(String.valueOf(username).toLowerCase());
			// The window starts at the first failure and later failures do not extend it; once it
			// has expired, the next failure starts a new record with count 1.
			if (failed == null || System.currentTimeMillis() - failed[0] >= AppContext.getAccountLockoutDuration()) {
				failedLogins.put(String.valueOf(username).toLowerCase(), new long[] {System.currentTimeMillis(), 1});
			}
			else {
				failed[1]++;
			}
		}
	}

	// clear the account lockout of a user
	public static void unlock(String username) {
		synchronized (failedLogins) {
			failedLogins.remove(String.valueOf(username).toLowerCase());
		}
	}

	// determine if user is system admin
	public boolean isAdmin() {
		return Group.isAdmin(getGroup());
	}

	// determine if user is project admin
	public boolean isProjectAdmin() {
		// Being in a project admin group is not enough; the user must also have at least one
		// project in projectList.
		return Group.isProjectAdmin(getGroup()) && getProjectListSize() > 0;
	}

	// determine if user is guest
	public boolean isGuest() {
		Group groupAgent = Group.getInstance();
		Set roleSet = getRoles();
		return groupAgent.isGuest(roleSet) || groupAgent.isTypeGuestGroup(roleSet);
	}

	// determine if user is grouped
	public boolean isUserGrouped() {
		return Group.getInstance().isTypeGroup(getRoles());
	}

	// get all allowed roles
	public String[] getAllowedGroups(Project project) {
		Set roleSet = getRoles(project);
		Group groupAgent = Group.getInstance();
		if (groupAgent.isTypeGroup(roleSet)) {
			return (String[])roleSet.toArray(new String[0]);
		}
		return groupAgent.codes(project);
	}

	// get all allowed users
	public Set getGroupedUsers() {
		Set roleSet = getRoles();
		Set userSet = null;

		Group groupAgent = Group.getInstance();
		if (groupAgent.isTypeGroup(roleSet) || groupAgent.isTypeGuestGroup(roleSet)) {
			if (groupedUsers == null) {
				groupedUsers = new HashMap();
			}
			// Cached per current project id, so after switching projects the set is computed once
			// for the new project.
			userSet = (Set)groupedUsers.get(getProjectId());
			if (userSet == null) {
				try {
					userSet = PersonEntity.getGroupedUsers(getProjectId(), roleSet);
				}
				catch (Exception ignore) {}
				if (userSet == null || userSet.isEmpty()) {
					userSet = new HashSet(1);
					userSet.add(getUsername());
				}
				groupedUsers.put(getProjectId(), userSet);
			}
		}
		return userSet;
	}

	// switch to another project. revoke switching if user doesn't belong to the project
	public Project switchProject(String projectId)
	throws DBException, InfoException {
		// A null or empty id, or the id of the current project, leaves the project unchanged and
		// returns it.
		if (projectId == null || projectId.length() == 0) {
			return project;
		}

		if (project != null && projectId.equals(project.getId())) {
			return project;
		}

		// check if the person exists or not in the project
		if (projectList != null && !projectList.contains(projectId)) {
			return null;
		}

		Project p = Project.getInstance(projectId);
		String accessCode = getAccessCode(p);
		if (accessCode == null) {
			return null;
		}
		if (project == null || !projectId.equals(project.getId())) {
			// Changing project resets query so getQuery builds a new one, and stored queries are
			// reloaded for the new project.
			setProject(p);
			query = null;

			// load stored query into memory
			PersonEntity.loadStoredQuery(this);
		}
		return p;
	}

	// load all allowed projects of the person into memory
	public void loadProjectList() throws DBException, InfoException {
		PersonEntity.loadProjectList(this);
	}

	// get admin object
	public Admin getAdmin() {
		// Builds a ProjectAdmin lazily only for project admins; for others it stays null unless
		// loadAdmin has set a SystemAdmin.
		if (admin == null) {
			// load personal admin object
			if (isProjectAdmin()) {
				admin = new ProjectAdmin(this);
			}
		}
		return admin;
	}

	// get roles for the current project
	public Set getRoles() {
		return getRoles(getProject());
	}

	// get roles for a given project
	public Set getRoles(Project p) {
		return Group.getGroup(p, getUsername());
	}

	// get query object
	public Query getQuery() {
		if (query == null) {
			query = new Query(this);
		}
		return query;
	}

	// set query object
	public void setQuery(Query query) {
		this.query = query;
	}

	// get the proper access code depending on role and access level of non-public infos
	public String getAccessCode() {
		return getAccessCode(getProject());
	}

	// determine if the user can edit
	public boolean canEdit() {
		// True when the access code for the current project equals any of the strings produced by
		// decrypt; a null access code yields false.
		String accessCode = getAccessCode();
		return decrypt("") .equals(accessCode) ||
			decrypt("") .equals(accessCode) ||
			decrypt("") .equals(accessCode) ||
			decrypt("") .equals(accessCode) ||
			decrypt("") .equals(accessCode);
	}

	// get access code of the user and project
	public String getAccessCode(Project p) {
		if (p == null) {
			return null;
		}
		// A null code means the user has no access, so the project is also dropped from
		// projectList to keep later membership checks in step.
		String accessCode = Permission.getAccessCode(p, getUsername());
		if (accessCode == null) {
			if (projectList != null) {
				projectList.remove(p.getId());
			}
		}
		return accessCode;
	}

	// get current project
	public Project getProject() {
		// Resolves lazily from projectId; the cached object is kept until setProject replaces it.
		if (project == null && projectId != null) {
			project = Project.getInstance(projectId);
		}
		return project;
	}

	// get current project id
	public String getProjectId() {
		return this.projectId;
	}

	public void setProject(Project project) {
		this.project = project;
		// A null project clears the object but leaves the previous projectId in place.
		if (project != null) {
			projectId = project.getId();
		}
	}

	public void setProject(String projectId) {
		this.projectId = projectId;
	}

	// get default project
	public Project getDefaultProject() {
		if (defaultProject == null && defaultProjectId != null) {
			defaultProject = Project.getInstance(defaultProjectId);
		}
		return defaultProject;
	}

	// get default project id
	public String getDefaultProjectId() {
		return defaultProjectId;
	}

	public void setDefaultProject(Project p) {
		defaultProject = p;
		if (defaultProject != null) {
			defaultProjectId = p.getId();
		}
	}

	public void setDefaultProject(String projectId) {
		defaultProjectId = projectId;
	}

	// see if the person contains the project id
	public boolean containsProject(String projectId) {
		return projectList != null && projectId != null && projectList.contains(projectId);
	}

	// get size of member projects
	public int getProjectListSize() {
		// Counts entries in the value list; a null or empty list counts as 0.
		if (projectList == null || projectList.isEmpty()) {
			return 0;
		}
		return projectList.getValueList().size();
	}

	// get a map of all allowed projects
	public DynamicField getProjectList() {
		// Refreshes cached names from projects held in memory so renamed projects show their
		// current name; ids whose project is not in memory keep their old text.
		if (projectList != null && !projectList.isEmpty()) {
			Iterator ids = projectList.getValueList().iterator();
			while (ids.hasNext()) {
				String projectId = (String)ids.next();
				Project p = Project.getFromMemory(projectId);
				if (p != null && !p.getName().equals(projectList.getText(projectId))) {
					projectList.add(projectId, p.getName());
				}
			}
		}
		return projectList;
	}

	public DynamicField getProjectList(String category) {
		// An empty category means all projects; otherwise the map built by getProjectGroups or
		// addProjectGroup is consulted, giving null for an unknown category or before any group
		// exists.
		if (category == null || category.length() == 0) {
			return getProjectList();
		}
		if (projectGroups != null) {
			return (DynamicField)projectGroups.get(category);
		}
		return null;
	}

	// get person's all allowed project groups
	public Set getProjectGroups() {
		// Called first so project names are refreshed before the groups are rebuilt.
		getProjectList();
		if (projectList == null || projectList.isEmpty()) {
			projectGroups = null; // no project, so the group map is reset
		}
		else {
			boolean gotProjectWithGroup = false;
			Project p = null;

			// seek to see if project groups exist or not
			Iterator projectIds = projectList.getValueList().iterator();
			while (projectIds.hasNext()) {
				p = Project.getFromMemory((String)projectIds.next());
				if (p != null && p.getGroup() != null) {
					gotProjectWithGroup = true;
					break; // got one group is enough
				}
			}

			// The group map is dropped entirely when no project in memory has a group.
			if (!gotProjectWithGroup) {
				projectGroups = null;
			}
			else {
				if (projectGroups == null) {
					projectGroups = new TreeMap(new StringComparator());
				}
				if (projectGroups != null) {
					// populate groups
					projectIds = projectList.getValueList().iterator();
					// Adds every in-memory project that has a group to its category, updating an
					// existing entry through add.
					while (projectIds.hasNext()) {
						p = Project.getFromMemory((String)projectIds.next());
						if (p != null) {
							String gp = p.getGroup();
							if (gp != null) {
								gp = p.getGroup();
								DynamicField dfCurrent = (DynamicField)projectGroups.get(gp);
								if (dfCurrent == null) {
									dfCurrent = new DynamicField();
									projectGroups.put(gp, dfCurrent);
								}
								dfCurrent.add(p.getId(), p.getName());
							}
						}
					}

					// Prunes, through the value-list iterator, ids no longer in projectList and
					// drops categories that end up empty, so a removed project leaves its group.
					Iterator gps = projectGroups.keySet().iterator();
					while (gps.hasNext()) {
						DynamicField df = null;
						String gp = (String)gps.next();
						df = (DynamicField)projectGroups.get(gp);
						if (df != null && !df.isEmpty()) {
							// remove deleted projects from group
							Iterator pids = df.getValueList().iterator();
							while (pids.hasNext()) {
								String pid = (String)pids.next();
								if (!projectList.contains(pid)) {
									pids.remove();
								}
							}

							if (df.isEmpty()) {
								gps.remove();
							}
						}
						else {
							gps.remove();
						}
					}
				}
			}
		}
		// Returns the category names in StringComparator order, or null when no groups exist.
		return projectGroups == null ? null : projectGroups.keySet();
	}

	public void setProjectList(DynamicField projectList) {
		this.projectList = projectList;
	}

	/**
	 * Adds a project under a category, creating the sorted map and the category entry on first
	 * use.
	 */
	public void addProjectGroup(String category, String projectId, String projectName) {
		if (projectGroups == null) {
			projectGroups = new TreeMap(new StringComparator());
		}
		DynamicField dfCurrent = (DynamicField)projectGroups.get(category);
		if (dfCurrent == null) {
			dfCurrent = new DynamicField();
			projectGroups.put(category, dfCurrent);
		}
		dfCurrent.add(projectId, projectName);
	}

	// get member project queries
	public DynamicField getStoredQuery() {
		if (storedQuery == null) {
			storedQuery = new DynamicField(decrypt("") );
		}
		return storedQuery;
	}

	// get member project reports
	public DynamicField getStoredReport() {
		if (storedReport == null) {
			storedReport = new DynamicField(decrypt("") );
		}
		return storedReport;
	}

	public void setStoredQuery(DynamicField storedQuery) {
		this.storedQuery = storedQuery;
	}

	public void setStoredReport(DynamicField storedReport) {
		this.storedReport = storedReport;
	}

	// loading admin object
	public void loadAdmin() throws DBException {
		// Only system admins get a SystemAdmin, loaded at once; for other users admin is left as
		// it was.
		if (isAdmin()) {
			admin = new SystemAdmin();
			((SystemAdmin)admin).load();
		}
	}

	// get project theme
	public ProjectTheme getTheme() {
		// System admins and users without a current project get the default theme.
		if (isAdmin() || getProject() == null) {
			return ProjectTheme.getDefault();
		}
		return getProject().getTheme();
	}

	public java.util.Date getTimestamp() {
		return this.timestamp;
	}

	public void setTimestamp(java.util.Date timestamp) {
		this.timestamp = timestamp;
	}

	public void saveTimestamp(java.util.Date current) {
		// Writes the timestamp at most about once every 6 seconds; for example with a stored time
		// t, a call at t plus 5000 ms is ignored and one at t plus 6000 ms is written. A database
		// error is ignored, but the in-memory timestamp has already been updated.
		if (current != null && (timestamp == null || current.getTime() - timestamp.getTime() >= 6 * 1000)) {
			this.timestamp = current;
			try {
				PersonEntity.updateTimestamp(this);
			}
			catch (DBException ignore) {}
		}
		else {
			return;
		}
	}

	/**
	 * Returns false when the user is no longer among the active Persons usernames; otherwise keeps
	 * the current project if it is loaded, or else switches to the first loaded project in
	 * projectList, removing the ids it passes that are not loaded, and returns false if none is
	 * found.
	 */
	public boolean doSync() {
		// check agent elements
		if (!Persons.getInstance().getUsernames().contains(getUsername())) {
			return false;
		}

		// check current project
		if (getProject() != null && project.isLoaded()) {
			return true;
		}

		if (project != null && projectList != null) {
			projectList.remove(project.getId());
		}

		if (projectList != null && !projectList.isEmpty()) {
			Iterator ids = projectList.getValueList().iterator();
			while (ids.hasNext()) {
				String projectId = (String)ids.next();
				Project p = Project.getFromMemory(projectId);
				if (p != null && p.isLoaded()) {
					setProject(p);
					return true;
				}
				else {
					ids.remove(); // remove invalid projects
				}
			}
		}

		return false;
	}

	/**
	 * XORs each character with one of five fixed values chosen by its position modulo 5; since XOR
	 * is its own inverse, the same call both encodes and decodes.
	 */
	private static String decrypt(String data) {
		int len, pos;
		char c[] = data.toCharArray();
		len = c.length;
		pos = 0;
		while (pos < len) {
			switch (pos%5) {
			case 0:
				c[pos] = (char)(c[pos]^(char)30);
				break;
			case 1:
				c[pos] = (char)(c[pos]^(char)8);
				break;
			case 2:
				c[pos] = (char)(c[pos]^(char)89);
				break;
			case 3:
				c[pos] = (char)(c[pos]^(char)61);
				break;
			default:
				c[pos] = (char)(c[pos]^(char)3);
				break;
			}
			pos++;
		}
		return new String(c);
	}

}

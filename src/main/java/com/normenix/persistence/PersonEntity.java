/*
 * Maps Person beans to and from the person table over connections from DatabaseEntity. Each method
 * checks out a connection, prepares its SQL through prepare, commits or rolls back, and checks the
 * connection back in. find and fill are the single read path, so the column order of SELECT and
 * the setter order of fill must agree. login builds on them: it saves a newly authenticated
 * person, compares password hashes, then loads the admin view or the project list. delete removes
 * the person's access, trigger and stored-query rows in the same transaction as the person row.
 */
package com.normenix.persistence;

import com.normenix.bean.Access;
import com.normenix.bean.Group;
import com.normenix.bean.Person;
import com.normenix.bean.Project;
import com.normenix.util.BooleanUtil;
import com.normenix.util.DynamicField;
import com.normenix.util.InfoException;
import com.normenix.util.log.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A <code>PersonEntity</code> contains methods for persistence of a single
 * Person: its row in the person table, the login check, and the project and
 * stored query lists a person loads.
 */
public class PersonEntity extends DatabaseEntity {

	/**
	 * Callers append a WHERE condition with one ? placeholder; fill reads these sixteen columns by
	 * position.
	 */
	private static final String SELECT = "SELECT id, username, password, salt, fullname, email, group_code, status, euid, "
		+ "signature, browse_mode, company, address, phone, default_project, last_access FROM person WHERE ";

	public static void save(Person person) throws DBException, InfoException {
		int id = person.getId();
		// Only a new person, with id 0, is checked for a clashing username; updates skip this
		// check.
		if (id == 0 && getPerson(person.getUsername()) != null) {
			Assert.alert("User already exists: " + person.getUsername());
		}
		Connection con = null;
		PreparedStatement pstmt = null;
		String sql = null;
		try {
			con = checkout();
			if (id == 0) {
				// A new person takes its id from Sequence before the insert, and both statements
				// list id last so the binding below serves either one.
				id = Sequence.getLast(Person.class);
				sql = "INSERT INTO person (username, password, salt, fullname, email, group_code, status, euid, signature, "
					+ "browse_mode, company, address, phone, default_project, id) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
			} else {
				sql = "UPDATE person SET username = ?, password = ?, salt = ?, fullname = ?, email = ?, group_code = ?, status = ?, "
					+ "euid = ?, signature = ?, browse_mode = ?, company = ?, address = ?, phone = ?, default_project = ? WHERE id = ?";
			}
			pstmt = prepare(con, sql);
			int i = 1;
			pstmt.setString(i++, person.getUsername());
			pstmt.setString(i++, person.getPassword());
			pstmt.setString(i++, person.getSalt());
			pstmt.setString(i++, person.getFullname());
			pstmt.setString(i++, person.getEmail());
			pstmt.setString(i++, person.getGroup());
			pstmt.setString(i++, BooleanUtil.getStatusAsString(person.isActive()));
			pstmt.setString(i++, person.getEuid());
			pstmt.setString(i++, person.getSignature());
			pstmt.setString(i++, person.getBrowseMode());
			pstmt.setString(i++, person.getCompany());
			pstmt.setString(i++, person.getAddress());
			pstmt.setString(i++, person.getPhone());
			pstmt.setString(i++, person.getDefaultProjectId());
			// id binds the last placeholder: the id column of the insert or the WHERE id of the
			// update.
			pstmt.setInt(i++, id);
			pstmt.executeUpdate();
			commit(con);
			// The id is written back only after the commit, so a failure before it leaves the bean
			// with id 0.
			person.setId(id);
			Log.debug(sql);
		} catch (SQLException e) {
			checkDB(con, e);
			rollback(e, con, sql, person.getUsername());
		} finally {
			close(pstmt);
			checkin(con);
		}
	}

	public static void delete(Person person) throws DBException, InfoException {
		int id = person.getId();
		// Project ids are read before the connection is checked out; each one names a project
		// whose trigger and stored-query rows for this person are removed.
		Set projects = AssignmentEntity.getPersonProject(Integer.toString(id));
		Connection con = null;
		PreparedStatement pstmt = null;
		String sql = null;
		try {
			con = checkout();
			AccessEntity.deletePerson(con, id);
			for (Iterator it = projects.iterator(); it.hasNext();) {
				String projectId = (String) it.next();
				EmailTriggerEntity.deletePerson(con, projectId, id);
				QueryEntity.removeStoredQuery(con, projectId, id);
			}
			// The person row goes last, after its dependent rows, and one commit covers all of
			// them.
			sql = "DELETE FROM person WHERE id = ?";
			pstmt = prepare(con, sql);
			pstmt.setInt(1, id);
			pstmt.executeUpdate();
			commit(con);
			Log.debug(sql);
		} catch (SQLException e) {
			checkDB(con, e);
			rollback(e, con, sql, person.getUsername());
		} catch (DBException e) {
			rollback(e, con, sql, null);
		} finally {
			close(pstmt);
			checkin(con);
		}
	}

	public static void delete(int id) throws DBException, InfoException {
		delete(load(id));
	}

	public static void delete(String username) throws DBException, InfoException {
		Person person = getPerson(username);
		if (person == null) {
			Assert.alert("Unknown user: " + username);
		}
		delete(person);
	}

	public static void updatePassword(Person person) throws DBException {
		update("UPDATE person SET password = ?, salt = ? WHERE id = ?", person, new Object[] {person.getPassword(), person.getSalt()});
	}

	public static void updateStatus(Person person) throws DBException {
		update("UPDATE person SET status = ? WHERE id = ?", person, new Object[] {BooleanUtil.getStatusAsString(person.isActive())});
	}

	public static void updateTimestamp(Person person) throws DBException {
		// Needs a non-null timestamp on the person; it is copied into a java.sql.Timestamp by its
		// milliseconds.
		update("UPDATE person SET last_access = ? WHERE id = ?", person, new Object[] {new Timestamp(person.getTimestamp().getTime())});
	}

	// sets the given values, then the person's id
	private static void update(String sql, Person person, Object[] values) throws DBException {
		Connection con = null;
		PreparedStatement pstmt = null;
		try {
			con = checkout();
			pstmt = prepare(con, sql);
			int i = 1;
			for (int k = 0; k < values.length; k++) {
				// Null values are bound with setNull and an explicit VARCHAR type rather than
				// through setObject.
				if (values[k] == null) {
					pstmt.setNull(i++, Types.VARCHAR);
				} else {
					pstmt.setObject(i++, values[k]);
				}
			}
			// The id fills the last placeholder, so every statement passed in must end with WHERE
			// id = ?.
			pstmt.setInt(i++, person.getId());
			pstmt.executeUpdate();
			commit(con);
			Log.debug(sql);
		} catch (SQLException e) {
			checkDB(con, e);
			rollback(e, con, sql, person.getUsername());
		} finally {
			close(pstmt);
			checkin(con);
		}
	}

	public static Person load(int id) throws DBException, InfoException {
		Person person = new Person();
		// find fills the new bean in place; an unknown id is reported through Assert.alert.
		if (!find(person, SELECT + "id = ?", Integer.valueOf(id))) {
			Assert.alert("Unknown user id: " + id);
		}
		return person;
	}

	public static Person getPerson(String username) throws DBException {
		Person person = new Person();
		// Null when no row has the username.
		return find(person, SELECT + "username = ?", username) ? person : null;
	}

	// fills the person from the row found by the key, if there is one
	private static boolean find(Person person, String sql, Object key) throws DBException {
		boolean found = false;
		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			con = checkout();
			pstmt = prepare(con, sql);
			pstmt.setObject(1, key);
			rs = pstmt.executeQuery();
			// Only the first matching row is used.
			found = rs.next();
			if (found) {
				fill(person, rs);
			}
			rs.close();
			rs = null;
			commitQuery(con);
			Log.debug(sql);
		} catch (SQLException e) {
			checkDB(con, e);
			error(e, sql, String.valueOf(key));
		} finally {
			close(rs);
			close(pstmt);
			checkin(con);
		}
		return found;
	}

	private static void fill(Person person, ResultSet rs) throws SQLException {
		int i = 1;
		person.setId(rs.getInt(i++));
		person.setUsername(getTrimmed(rs.getString(i++)));
		person.setPassword(getTrimmed(rs.getString(i++)));
		person.setSalt(getTrimmed(rs.getString(i++)));
		person.setFullname(getTrimmed(rs.getString(i++)));
		person.setEmail(getTrimmed(rs.getString(i++)));
		person.setGroup(getTrimmed(rs.getString(i++)));
		person.setActive(BooleanUtil.getStatusAsBoolean(rs.getString(i++), true));
		person.setEuid(getTrimmed(rs.getString(i++)));
		// signature, company, address and phone are kept untrimmed, unlike the other text columns.
		person.setSignature(rs.getString(i++));
		person.setBrowseMode(getTrimmed(rs.getString(i++)));
		person.setCompany(rs.getString(i++));
		person.setAddress(rs.getString(i++));
		person.setPhone(rs.getString(i++));
		person.setDefaultProject(getTrimmed(rs.getString(i++)));
		person.setTimestamp(rs.getTimestamp(i++));
	}

	/**
	 * Lets in an active person whose password hash matches the stored one,
	 * or who is already authenticated (a first login through LDAP stores the person).
	 */
	public static void login(Person person) throws DBException, InfoException {
		boolean authenticated = person.isAuthenticated();
		// A person already authenticated elsewhere but unknown here is inserted first, so the
		// lookup below finds a row.
		if (authenticated && getPerson(person.getUsername()) == null) {
			save(person);
		}
		// The caller's password is taken before find overwrites the bean with the stored row; it
		// must already be hashed the way the stored value is, since the two are compared as
		// strings.
		String hash = person.getPassword();
		// Login fails when the username is unknown, when the stored person is inactive, or, for a
		// person not already authenticated, when the supplied hash is null or differs.
		if (!find(person, SELECT + "username = ?", person.getUsername()) || !person.isActive()
				|| !(authenticated || (hash != null && hash.equals(person.getPassword())))) {
			Assert.alert("Invalid user name or password: " + person.getUsername());
		}
		person.setAuthenticated(true);
		// Admins load through loadAdmin; everyone else gets the assigned project list, which
		// reports an error when it is empty.
		if (person.isAdmin()) {
			person.loadAdmin();
		} else {
			loadProjectList(person);
		}
	}

	// usernames of the project's members who hold one of the roles
	public static Set getGroupedUsers(String projectId, Set roles) {
		Set users = new HashSet();
		Project project = Project.getInstance(projectId);
		Access access = project.getAccess();
		if (access == null || roles == null) {
			return users;
		}
		for (Iterator it = access.getAllUsernames().iterator(); it.hasNext();) {
			String username = (String) it.next();
			// A member counts when its groups on this project share at least one role with the
			// requested set; a null role set or a project without access gives an empty set.
			if (!Collections.disjoint(roles, Group.getGroup(project, username))) {
				users.add(username);
			}
		}
		return users;
	}

	// the person's stored queries and stored reports (those with a report type) of the current project
	public static void loadStoredQuery(Person person) throws DBException {
		DynamicField queries = new DynamicField();
		DynamicField reports = new DynamicField();
		String projectId = person.getProjectId();
		// Each project has its own query table, named by the project id.
		String sql = "SELECT id, name, query_type FROM " + projectId + "_query WHERE person_id = ?";
		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			con = checkout();
			pstmt = prepare(con, sql);
			pstmt.setInt(1, person.getId());
			rs = pstmt.executeQuery();
			// A row whose trimmed query_type is null is a plain stored query, and any other type
			// makes it a stored report; both are keyed by the id as text.
			while (rs.next()) {
				String id = Integer.toString(rs.getInt(1));
				String name = getTrimmed(rs.getString(2));
				(getTrimmed(rs.getString(3)) == null ? queries : reports).add(id, name);
			}
			rs.close();
			rs = null;
			commitQuery(con);
			Log.debug(sql);
		} catch (SQLException e) {
			checkDB(con, e);
			error(e, sql, projectId);
		} finally {
			close(rs);
			close(pstmt);
			checkin(con);
		}
		person.setStoredQuery(queries);
		person.setStoredReport(reports);
	}

	// the person's projects, by id, and by project group
	public static void loadProjectList(Person person) throws DBException, InfoException {
		Set ids = AssignmentEntity.getPersonProject(Integer.toString(person.getId()));
		DynamicField projectList = new DynamicField();
		for (Iterator it = ids.iterator(); it.hasNext();) {
			Project project = Project.getInstance((String) it.next());
			// Projects that are not persisted are skipped, so they reach neither the list nor the
			// project groups.
			if (!project.isPersisted()) {
				continue;
			}
			projectList.add(project.getId(), project.getName());
			if (project.getGroup() != null) {
				person.addProjectGroup(project.getGroup(), project.getId(), project.getName());
			}
		}
		// A person without any persisted project is reported through Assert.alert; login reaches
		// this for every non-admin.
		if (projectList.isEmpty()) {
			Assert.alert("No project for user: " + person.getUsername());
		}
		person.setProjectList(projectList);
	}

	private static PreparedStatement prepare(Connection con, String sql) throws DBException, SQLException {
		// All SQL in this class passes through SQLStringParser before it is prepared.
		return con.prepareStatement(SQLStringParser.make(sql).getRawString());
	}
}

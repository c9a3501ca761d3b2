/*
 * Reads and writes a project's access rights with SQL built by SQLFileParser and SQLStringParser
 * from decoded strings, on connections checked out and checked in through the inherited
 * DatabaseEntity helpers. load fills an Access from rows that hold rights, a user name, a group
 * and a code. The full save loads a fresh copy of the stored state, compares it with the given
 * Access, and writes only the users and standalone groups whose rights or roles differ. Users and
 * groups that are no longer present are then removed through deletePersonIds and deleteGroupCodes,
 * each of which commits on its own connection. On SQL failures checkDB runs first, then error or
 * rollback.
 */
package com.normenix.persistence;

import com.normenix.bean.Access;
import com.normenix.bean.Project;
import com.normenix.util.CollectionUtil;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A <code>AccessEntity</code> contains methods for persistence for 
 * Access objects
 *
 */
public class AccessEntity extends DatabaseEntity {
	/**
	 * Decodes an obfuscated string constant
	 */	
	private static String decodeString(String str) {
		// Each character is XORed with one of five fixed characters, chosen by its index modulo 5,
		// so indexes 0 and 5 share a key. The result has the input's length, and decoding it again
		// gives back the input.
		int len = str.length();
		char[] retValue = str.toCharArray();
		int i = 0;
		while (i < len) {
			switch (i % 5) {
				case 0 :
					retValue[i] = (char) (retValue[i] ^ 'v');
					break;
				case 1 :
					retValue[i] = (char) (retValue[i] ^ '^');
					break;
				case 2 :
					retValue[i] = (char) (retValue[i] ^ 't');
					break;
				case 3 :
					retValue[i] = (char) (retValue[i] ^ 0x12);
					break;
				default :
					retValue[i] = (char) (retValue[i] ^ 'e');
					break;
			}
			i++;
		}
		return new String(retValue);
	}

	/**
	 * Loads Access object from the database.
	 *
	 * @param	access Access object 
	 * @exception DBException
	 */
	public static void load(Access access)
		throws DBException {

		// Every query is keyed by the project id, so a missing project leaves the Access
		// untouched.
		Project project = access.getProject();
		if (project == null)
			return;

		String projectID = project.getId();

		Connection connection = null;
		Statement stmt = null;
		ResultSet rs = null;
		String query = null;
		try {
			
			connection = checkout();
			stmt = connection.createStatement();

			// The one parameter binds the project id. Columns 2 to 5 of each row are read as
			// rights, user name, group and code; column 1 is not read.
			SQLProc sp = SQLFileParser.make(decodeString(""));
			sp.setString(1, projectID);
			query = sp.getSqlString();
			rs = stmt.executeQuery(query);

			while (rs.next()) {

				// Rights are trimmed without a null check, while code and user name are trimmed
				// only when present. A user name that is blank after trimming counts as absent.
				String rights = rs.getString(2).trim();
				String uname = rs.getString(3);
				String group = rs.getString(4);
				String code  = rs.getString(5);
				if (code != null)
					code = code.trim();
				if (uname != null) {
					uname = uname.trim();
					if (uname.length() == 0)
						uname = null;
				}

				// A row with a non-empty code stores its rights under that code, plus a role when
				// a user name is present. A row with no code but a user name goes to
				// setAccessCodeOfGroup, keyed by that name. Rows with neither are ignored.
				if (code != null && code.length() > 0) {
					access.put(code, rights);
					if (uname != null) {
						access.setRole(code, uname, group);
					}
				}else if (uname != null) {
					access.setAccessCodeOfGroup(uname, rights);
				}
			}
			rs.close();
			rs = null;
			// The read still ends with commitQuery before finally closes the result set and
			// statement and checks the connection back in.
			commitQuery(connection);
			Log.debug(query);
		} catch (SQLException e) {
			checkDB(connection, e);
			error(e, query, StringUtil.replace(MessageCode.get(decodeString("")), decodeString("")));
		} finally {
			close(rs);
			close(stmt);
			checkin(connection);
		}
	}

	/**
	 * Saves all modifications to the Access into the database
	 *
	 * @param	newAccess new Access object 
	 * @exception DBException
	 */
	public static void save(Access newAccess)
		throws DBException {

		Project project = newAccess.getProject();
		if (project == null)
			return;

		String projectID = project.getId();

		// This Access, loaded on a separate connection, is the baseline that each user and group
		// below is compared against.
		Access oldAccess = new Access(project);
		load(oldAccess);

		Connection connection = null;
		SQLProc psAccess = null, psUpdateAccess = null;
		String query = null;
		Statement stmt = null;
		try {
			connection = checkout();
			stmt = connection.createStatement();

			// Store the rights of every user of the new access
			Set users = newAccess.getAllUsernames();
			Iterator ptr = users.iterator();
			while (ptr.hasNext()) {
				String name = (String)ptr.next();
				String newRights = newAccess.getCode(name);
				Map newRoles = newAccess.getRoleMap(name);
				int id = newAccess.getPersonId(name);
				// Users with person id 0 or without new rights are skipped. Because they remain in
				// users, they are also never removed later.
				if (id == 0)
					continue;
				if (newRights == null)
					continue;
				String oldRights = oldAccess.getCode(name);
				Map oldRoles = oldAccess.getRoleMap(name);
				if (oldRights != null) {
					// Rights compare without case, so old "rw" and new "RW" with equal role maps
					// count as unchanged and are skipped.
					boolean change = 
						!(newRights.equalsIgnoreCase(oldRights) &&
						CollectionUtil.equals(newRoles, oldRoles));
					if (!change)
						continue;
					// With at most one role on both sides, the row is updated in place: 1 is
					// rights, 2 is the role value, 3 its group key (both null without roles), 4 is
					// the person id and 5 the project id.
					if ((oldRoles == null || oldRoles.size() <= 1) && (newRoles == null || newRoles.size() <= 1)) {
						// At most one role on either side: update the single entry
						psUpdateAccess = SQLFileParser.make(decodeString(""));
						psUpdateAccess.setString(1, newRights);
						
						if (newRoles != null && !newRoles.isEmpty()) {
							Object key = newRoles.keySet().iterator().next();
							psUpdateAccess.setString(2 , (String)newRoles.get(key));
							psUpdateAccess.setString(3, (String)key);
						}
						else {
							psUpdateAccess.setNull(2);
							psUpdateAccess.setNull(3);
						}
						psUpdateAccess.setInt(4, id);
						psUpdateAccess.setString(5, projectID);
						query = psUpdateAccess.getSqlString();
						stmt.executeUpdate(query);
						Log.debug(query);
						continue;
					}
					
					// Several roles: remove the old entries before inserting the new ones
					psUpdateAccess = SQLStringParser.make(decodeString(""));
					psUpdateAccess.setString(1, projectID);
					psUpdateAccess.setInt(2, id);
					psUpdateAccess.setString(3, oldRights); 
					query = psUpdateAccess.getSqlString();
					stmt.executeUpdate(query);
					Log.debug(query);
				}
				// Insert the rights
				psAccess = SQLFileParser.make(decodeString(""));
				psAccess.setString(1, newRights);
				psAccess.setInt(4, id);
				psAccess.setString(5, projectID);

				// One entry without role, or one entry per role
				if (newRoles == null || newRoles.isEmpty()) {
					psAccess.setNull(2);
					psAccess.setNull(3);
					query = psAccess.getSqlString();
					stmt.executeUpdate(query);
					Log.debug(query);
				}
				else {
					for (Iterator iter = newRoles.keySet().iterator();  iter.hasNext(); ) {
						String groupName = (String) iter.next();
						psAccess.setString(2, (String) newRoles.get(groupName));
						psAccess.setString(3, groupName);
						query = psAccess.getSqlString();
						stmt.executeUpdate(query);
						Log.debug(query);
					}
				}

			}
			// New group of this project
			Set groups = newAccess.getStandaloneGroups();
			ptr = groups.iterator();
			while (ptr.hasNext()) {
				String name = (String)ptr.next();
				String newRights = newAccess.getAccessCodeOfGroup(name);
				if (newRights == null)
					continue;
				// Existing groups whose rights are unchanged, ignoring case, are skipped.
				// Otherwise an existing group and a new group each use their own template, both
				// bound with rights, group name and project id, with 2 and 4 null.
				String oldRights = oldAccess.getAccessCodeOfGroup(name);

				SQLProc sp = null;
				if (oldRights != null) {
					if (newRights.equalsIgnoreCase(oldRights))
						continue;
					sp = SQLFileParser.make(decodeString(""));
				}else {
					sp = SQLFileParser.make(decodeString(""));
				}

				sp.setString(1, newRights);
				sp.setNull(2);
				sp.setString(3, name);
				sp.setNull(4);
				sp.setString(5, projectID);
				query = sp.getSqlString();
				stmt.executeUpdate(query);
				Log.debug(query);
			}
			
			// Updates and inserts are committed here, before any removal. The removal helpers
			// check out their own connections and commit separately.
			commit(connection);
			
			// Remove all removed users from database
			Set removedUsers = oldAccess.getAllUsernames();
			// What remains are names present in the old state but not in the new Access. Their ids
			// are looked up in the old Access.
			removedUsers.removeAll(users);
			if (!removedUsers.isEmpty()) {
				int[] ids = new int[removedUsers.size()];
				ptr = removedUsers.iterator();
				int count = 0;
				while (ptr.hasNext())
					ids[count++] = oldAccess.getPersonId((String)ptr.next());
				deletePersonIds(projectID, ids);
			}
			Set removedGroups = oldAccess.getStandaloneGroups();
			// Likewise, only standalone groups that were stored before but are missing from the
			// new Access are deleted, scoped to this project.
			removedGroups.removeAll(groups);
			if (!removedGroups.isEmpty()) {
				deleteGroupCodes(removedGroups, projectID);
			}
		} catch (SQLException e) {
			checkDB(connection, e);
			rollback(e, connection, query, StringUtil.replace(MessageCode.get(decodeString("")), decodeString("")));
		} finally {
			close(stmt);
			checkin(connection);
		}
	}

	/**
	 * Saves modifications to the Access of the specific user into the database
	 *
	 * @param	access new Access object 
	 * @param	uname   username of the person
	 * @param	code    new rights of the person
	 * @exception DBException
	 */
	public static void save(Access access, String uname, String code)
		throws DBException {

		Project project = access.getProject();
		// Nothing is written when the project is missing or the person id is 0.
		int id = access.getPersonId(uname);
		if (project == null || id == 0)
			return;

		String projectID = project.getId();

		Connection connection = null;
		SQLProc sp = null;
		String query = null;
		Statement stmt = null;
		try {
			connection = checkout();
			stmt = connection.createStatement();

			// Bound like the single-role update in the full save: rights, two null role positions,
			// person id and project id. It touches only this person and commits at once.
			sp = SQLFileParser.make(decodeString(""));
			sp.setString(1, code);
			sp.setString(2, null);
			sp.setString(3, null);
			sp.setInt(4, id);
			sp.setString(5, projectID);
			query = sp.getSqlString();
			stmt.executeUpdate(query);
			Log.debug(query);
			commit(connection);
		} catch (SQLException e) {
			checkDB(connection, e);
			rollback(e, connection, query, StringUtil.replace(MessageCode.get(decodeString("")), decodeString("")));
		} finally {
			close(stmt);
			checkin(connection);
		}
	}

	/**
	 * Deletes entry corresponding to the person with name from database
	 *
	 * @param	access Access Object
	 * @param	uname   username of the person
	 * @exception DBException
	 */
	public static void delete(Access access, String uname)
		throws DBException {

		Project project = access.getProject();
		int id = access.getPersonId(uname);
		if (project == null || id == 0)
			return;

		// Reuses the batch delete with a one-element id array.
		deletePersonIds(project.getId(), new int[] {id});
	}

	private static void deletePersonIds(String projectID, int[] ids)
		throws DBException {

		Connection connection = null;
		SQLProc sp = null;
		String query = null;
		Statement stmt = null;

		try {
			connection = checkout();
			stmt = connection.createStatement();

			// A fixed prefix is followed by one placeholder per id, comma separated and closed by
			// a parenthesis. For three ids the tail is ?,?,?). The project id takes position 1 and
			// the ids take positions 2 onward.
			StringBuffer sb = new StringBuffer(decodeString("")).append(decodeString("")).append(decodeString(""));
			for (int i = 0; i < ids.length - 1; i++)
				sb.append('?').append(',');
			sb.append('?').append(')');
			sp = SQLStringParser.make(sb.toString());
			sp.setString(1, projectID);
			for (int i = 0; i < ids.length; i++)
				sp.setInt(i + 2, ids[i]);
			query = sp.getSqlString();
			stmt.executeUpdate(query);

			commit(connection);
			Log.debug(query);
		} catch (SQLException e) {
			checkDB(connection, e);
			rollback(e, connection, query, StringUtil.replace(MessageCode.get(decodeString("")), decodeString("")));
		} finally {
			close(stmt);
			checkin(connection);
		}
	}

	protected static void deleteProject(Connection connection, String projectID)
		throws DBException, SQLException {

		// Passes a decoded string, the caller's connection and the project id to CommonEntity. It
		// neither checks out nor commits a connection.
		CommonEntity.deleteProject(connection, decodeString(""), projectID);
	}

	protected static void deletePerson(Connection connection, int personID)
		throws DBException, SQLException {

		// Same pattern as deleteProject, keyed by person id on the caller's connection.
		CommonEntity.deletePerson(connection, decodeString(""), personID);
	}

	protected static void deleteGroup(Set groupCodes)
		throws DBException {

		// A null project id makes deleteGroupCodes drop the project clause and run its second
		// delete.
		deleteGroupCodes(groupCodes, null);
	}

	private static void deleteGroupCodes(Set groupCodes, String projectID)
		throws DBException {

		Connection connection = null;
		SQLProc sp = null;
		String query = null;
		Statement stmt = null;

		try {
			connection = checkout();
			stmt = connection.createStatement();

			// The project clause is added only for a non-null project id, so numbering starts at
			// the project or at the first code. With project P and codes a and b, the bindings are
			// P, a, b in set order.
			StringBuffer sb = new StringBuffer(decodeString("")).append(decodeString(""));
			if (projectID != null)
				sb.append(decodeString(""));
			sb.append(decodeString(""));		  
			for (int i = 0; i < groupCodes.size() - 1; i++)
				sb.append('?').append(',');
			sb.append('?').append(')');
			sp = SQLStringParser.make(sb.toString());
			int count = 0;
			if (projectID != null)
				sp.setString(++count, projectID);
			for (Iterator iter = groupCodes.iterator(); iter.hasNext();)
				sp.setString(++count, (String) iter.next());
			query = sp.getSqlString();
			stmt.executeUpdate(query);

			// without a project, a second delete runs for the same group codes
			if (projectID == null) {
				count = 0;
				// The second statement uses its own decoded prefix and binds the same codes again
				// from position 1, before the single commit.
				sb = new StringBuffer(decodeString("")).append(decodeString(""));
				for (int i = 0; i < groupCodes.size() - 1; i++)
					sb.append('?').append(',');
				sb.append('?').append(')');
				sp = SQLStringParser.make(sb.toString());
				for (Iterator iter = groupCodes.iterator(); iter.hasNext();)
					sp.setString(++count, (String) iter.next());
				query = sp.getSqlString();
				stmt.executeUpdate(query);
			}

			// Both deletes share this commit. Only the last query is logged.
			commit(connection);
			Log.debug(query);
		} catch (SQLException e) {
			checkDB(connection, e);
			rollback(e, connection, query, StringUtil.replace(MessageCode.get(decodeString("")), decodeString("")));
		} finally {
			close(stmt);
			checkin(connection);
		}
	}
}

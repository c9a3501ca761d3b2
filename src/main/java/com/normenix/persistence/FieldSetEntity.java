/*
 * Loads and saves a project's field option sets and the per-value disabled, hidden and mandatory
 * lists kept in its FieldEdit, using SQL programs filled with positional parameters. load fills a
 * FieldSet and the project's FieldEdit from one query. save(FieldSet) first loads the stored state
 * into a fresh FieldSet, writes only the options that are new or have moved, commits, and then
 * deletes stored options and names the saved set no longer has. Each method checks out its own
 * connection and returns it in finally, and SQLExceptions pass through checkDB before error or
 * rollback.
 */
package com.normenix.persistence;

import com.normenix.bean.FieldEdit;
import com.normenix.bean.FieldID;
import com.normenix.bean.FieldSet;
import com.normenix.bean.Project;
import com.normenix.util.Field;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FieldSetEntity extends DatabaseEntity {
	/**
	 * Returns without touching the database when the set has no project. Each row names a field
	 * and an option, and may also carry edit lists in columns 8 to 10.
	 */
	public static void load(FieldSet set) throws DBException {
		Project proj = set.getProject();
		if (proj == null)
			return;
		String projID = proj.getId();

		Connection con = null;
		Statement stmt = null;
		ResultSet rs = null;

		String sqlStr = null;

		try {
			con = checkout();
			stmt = con.createStatement();

			SQLProc sqlProg = SQLFileParser.make(decode(""));
			sqlProg.setString(1, projID);

			sqlStr = sqlProg.getSqlString();
			rs = stmt.executeQuery(sqlStr);

			while (rs.next()) {
				String nameID = FieldID.getName(rs.getInt(1));
				String name = getTrimmed(rs.getString(2));
				int iwhat = rs.getInt(3);
				int itypeID = rs.getInt(4);
				String type = getTrimmed(rs.getString(5));
				int isetID = rs.getInt(6);
				String set_ = getTrimmed(rs.getString(7));

				// A third column of -1 keeps the row out of the set, but its edit lists are still
				// applied below.
				if (iwhat != -1) {
					set.put(nameID, name, iwhat, FieldID.getName(itypeID),
							type, FieldID.getName(isetID), set_);
				}

				List disabled = StringUtil.makeList(rs.getString(8));
				List hidden = StringUtil.makeList(rs.getString(9));
				List mandatory = StringUtil.makeList(rs.getString(10));

				// Only lists that come back non-null reach the FieldEdit, so a row without a list
				// leaves that setting untouched.
				if (disabled != null)
					proj.getFieldEdit().setDisabled(nameID, name, disabled);
				if (hidden != null)
					proj.getFieldEdit().setHidden(nameID, name, hidden);
				if (mandatory != null)
					proj.getFieldEdit().setMandatory(nameID, name, mandatory);
			}
			// Nulling rs after closing it means the finally block hands close a null rather than
			// an already closed result set.
			rs.close();
			rs = null;

			commitQuery(con);

			Log.debug(sqlStr);
		} catch (SQLException e) {
			checkDB(con, e);
			error(e, sqlStr, StringUtil.replace(MessageCode.get(decode("")),
					decode("")));
		} finally {
			close(rs);
			close(stmt);
			checkin(con);
		}
	}

	/**
	 * Needs a project with a non-null id. The stored state is read through load, on its own
	 * connection, before this method checks out one.
	 */
	public static void save(FieldSet set) throws DBException {
		Project proj = set.getProject();
		if (proj == null)
			return;
		String projID = proj.getId();
		if (projID == null)
			return;

		FieldSet curSet = new FieldSet(proj);
		load(curSet);

		Connection con = null;
		Statement stmt = null;

		SQLProc sqlProg = null;
		String sqlStr = null;

		try {
			con = checkout();
			stmt = con.createStatement();

			Set names = set.getNames();
			Iterator iter;
			iter = names.iterator();
			while (iter.hasNext()) {
				String name = (String) iter.next();
				String[] options = set.getOptions(name);
				// A name with no options is removed from names, so the cleanup below treats it as
				// gone and deletes all of its stored items.
				if (options.length == 0) {
					iter.remove();
					continue;
				}
				Map curItems = curSet.getItems(name);

				// order is bumped before use, so options {"A","B"} get orders 0 and 1.
				int order = -1;
				for (int idx = 0; idx < options.length; idx++) {
					String value = options[idx];
					order++;

					int oldOrder;
					String oldValue = null;
					// Four cases: a new value, a stored value that differs only in case (renamed,
					// with the old spelling as an extra parameter), a stored value at the same
					// order (skipped), or a stored value at a new order.
					if (curItems == null
							|| !curItems.containsKey(value)) {
						// look for a stored value differing only in case
						if (curItems != null) {
							Iterator iter_ = curItems.keySet().iterator();
							while (iter_.hasNext()) {
								String value_ = (String) iter_.next();
								if (value_.equalsIgnoreCase(value)) {
									oldValue = value_;
									// Removing the matched key keeps a later option in this loop
									// from matching the same stored value.
									iter_.remove();
									break;
								}
							}
						}
						if (oldValue == null)
							sqlProg=SQLFileParser.make(decode(""));
						else
							sqlProg=
							SQLFileParser.make(decode(""));
					} else {
						oldOrder = ((Integer) curItems.get(value))
								.intValue();
						if (order == oldOrder)
							continue;

						sqlProg=
						SQLFileParser.make(decode(""));
					}
					set.setOrder(name, value, order);

					String[] names_ = FieldSet.splitKey(name);

					// Parameters are order, value, the old value only in the rename case, then the
					// five key parts and the project id, so every later position shifts by one for
					// a rename.
					int idx_ = 1;
					sqlProg.setInt(idx_++, order);
					sqlProg.setString(idx_++, value);
					if (oldValue != null)
						sqlProg.setString(idx_++, oldValue);
					sqlProg.setInt(idx_++, FieldID
							.getId(names_[0]));
					// Key parts 1 and 3 may be null and are bound as SQL NULL; parts 0, 1 and 3
					// are field names turned into ids.
					if (names_[1] == null)
						sqlProg.setNull(idx_++);
					else
						sqlProg.setInt(idx_++, FieldID
								.getId(names_[1]));
					sqlProg.setString(idx_++, names_[2]);
					if (names_[3] == null)
						sqlProg.setNull(idx_++);
					else
						sqlProg.setInt(idx_++, FieldID
								.getId(names_[3]));
					sqlProg.setString(idx_++, names_[4]);
					sqlProg.setString(idx_++, projID);

					sqlStr = sqlProg.getSqlString();
					sqlStr = StringUtil.replace(sqlStr,
							decode(""), decode(""));
					stmt.executeUpdate(sqlStr);
					Log.debug(sqlStr);
				}
			}

			// Updates are committed before any deletion. The deletions run on separate connections
			// with their own commits, so a failed delete leaves these updates in place.
			commit(con);

			iter = names.iterator();
			while (iter.hasNext()) {
				String name = (String) iter.next();
				Map curItems = curSet.getItems(name);
				if (curItems == null) {
					continue;
				}
				// Stored values the saved set lacks are deleted: stored {A,B,C} against saved
				// {A,C} deletes B.
				Set items = curItems.keySet();
				items.removeAll(set.getItems(name).keySet());
				if (!items.isEmpty())
					deleteFieldItems(projID, name, items);
			}

			// Stored names missing from names lose all their items, because null tells
			// deleteFieldItems to skip the item filter.
			Set curNames = curSet.getNames();
			curNames.removeAll(names);
			if (!curNames.isEmpty()) {
				Iterator iter_ = curNames.iterator();
				while (iter_.hasNext()) {
					String name = (String) iter_.next();
					deleteFieldItems(projID, name, null);
				}
			}
		} catch (SQLException e) {
			checkDB(con, e);
			rollback(e, con, sqlStr, StringUtil.replace(MessageCode
					.get(decode("")), decode("")));
		} finally {
			close(stmt);
			checkin(con);
		}
	}

	/**
	 * With items null the statement covers every item of the field key, and otherwise an extra
	 * clause is appended and SQLExpr expands the items into it. Parameters start with the project
	 * id, unlike save, where it comes last.
	 */
	private static void deleteFieldItems(String projID, String name, Set items)
			throws DBException {
		Connection con = null;
		Statement stmt = null;
		SQLProc sqlProg;
		String sqlStr = null;

		try {
			con = checkout();
			stmt = con.createStatement();

			StringBuffer buff = new StringBuffer(decode("")).append(
					decode("")).append(decode("")).append(decode("")).append(decode(""))
					.append(decode("")).append(decode(""));
			if (items != null)
				buff.append('\n').append(decode(""));
			sqlProg = SQLStringParser.make(buff.toString());

			String[] names = FieldSet.splitKey(name);
			int idx = 0;
			sqlProg.setString(++idx, projID);
			sqlProg.setInt(++idx, FieldID.getId(names[0]));
			if (names[1] == null)
				sqlProg.setNull(++idx);
			else
				sqlProg.setInt(++idx, FieldID.getId(names[1]));
			sqlProg.setString(++idx, names[2]);
			if (names[3] == null)
				sqlProg.setNull(++idx);
			else
				sqlProg.setInt(++idx, FieldID.getId(names[3]));
			sqlProg.setString(++idx, names[4]);

			sqlStr = sqlProg.getSqlString();
			sqlStr = StringUtil.replace(sqlStr, decode(""),
					decode(""));
			if (items != null)
				sqlStr = new SQLExpr(decode(""))
						.makeString(sqlStr, decode(""), items);
			stmt.executeUpdate(sqlStr);

			commit(con);

			Log.debug(sqlStr);
		} catch (SQLException e) {
			checkDB(con, e);
			rollback(e, con, sqlStr, StringUtil.replace(MessageCode.get(decode("")),
										decode("")));
		} finally {
			close(stmt);
			checkin(con);
		}
	}

	/**
	 * Uses the caller's connection and neither commits nor checks it in. SQLExceptions reach the
	 * caller.
	 */
	protected static void deleteProject(Connection con, String projID)
			throws DBException, SQLException {
		CommonEntity.deleteProject(con, decode(""), projID);
	}

	/**
	 * Returns early when the project, its id, the field or the field's values are missing. For a
	 * text field the stored rows are deleted first, on a separate connection, and two empty-string
	 * entries are written.
	 */
	public static void save(FieldEdit fEdit, String name) throws DBException {
		Project proj = fEdit.getProject();
		if (proj == null)
			return;
		String projID = proj.getId();
		if (projID == null)
			return;

		Field field = proj.getFieldNoCreate(name);
		boolean isTextField = field != null && field.isTextField();
		String[] values = null;
		if (isTextField) {
			delete(fEdit, name);
			values = new String[] { "", "" };
		} else if (field != null) {
			values = field.getValue();
		}
		if (values == null || values.length == 0)
			return;

		Connection con = null;
		Statement stmt = null;
		SQLProc sqlProg;
		String sqlStr = null;

		try {
			con = checkout();
			stmt = con.createStatement();

			sqlProg = SQLFileParser.make(isTextField ? decode("") : decode(""));

			for (int idx = 0; idx < values.length; idx++) {
				String value = values[idx];

				List disabled = fEdit.getDisabled(name, value);
				List hidden = fEdit.getHidden(name, value);
				List mandatory = fEdit.getMandatory(name, value);

				// Non-text values are always written. A text-field value is written only if at
				// least one of its three lists is non-null.
				if (!isTextField || disabled != null || hidden != null
						|| mandatory != null) {
					// Parameters are the three lists as strings, then the value, the field id and
					// the project id.
					sqlProg.setString(1, StringUtil.makeString(disabled));
					sqlProg.setString(2, StringUtil.makeString(hidden));
					sqlProg.setString(3, StringUtil.makeString(mandatory));
					sqlProg.setString(4, value);
					sqlProg.setInt(5, FieldID.getId(name));
					sqlProg.setString(6, projID);

					sqlStr = sqlProg.getSqlString();
					stmt.executeUpdate(sqlStr);

					Log.debug(sqlStr);
				}
			}

			commit(con);
		} catch (SQLException e) {
			checkDB(con, e);
			rollback(e, con, sqlStr, StringUtil.replace(MessageCode.get(decode("")),
										decode("")));
		} finally {
			close(stmt);
			checkin(con);
		}
	}

	/**
	 * Works for a field that has no Field object too: it is then handled as a non-text field.
	 */
	public static void delete(FieldEdit fEdit, String name) throws DBException {
		Project proj = fEdit.getProject();
		if (proj == null)
			return;
		String projID = proj.getId();
		if (projID == null)
			return;

		Field field = proj.getFieldNoCreate(name);
		boolean isTextField = field != null && field.isTextField();

		Connection con = null;
		Statement stmt = null;
		SQLProc sqlProg;
		String sqlStr = null;

		try {
			con = checkout();
			stmt = con.createStatement();

			sqlProg = SQLFileParser.make(isTextField ? decode("") : decode(""));

			sqlProg.setInt(1, FieldID.getId(name));
			sqlProg.setString(2, projID);

			sqlStr = sqlProg.getSqlString();
			stmt.executeUpdate(sqlStr);

			commit(con);

			Log.debug(sqlStr);
		} catch (SQLException e) {
			checkDB(con, e);
			rollback(e, con, sqlStr, StringUtil.replace(MessageCode.get(decode("")),
										decode("")));
		} finally {
			close(stmt);
			checkin(con);
		}
	}

	// Decodes an XOR-masked string literal with a repeating five-value key.
	private static String decode(String s) {
		// toCharArray gives a copy, so each character is XORed in place without changing the
		// argument, and the result has the same length.
		char[] chars = s.toCharArray();
		int length = chars.length;
		int idx = 0;
		while (idx < length) {
			int key;
			switch (idx % 5) {
			case 0:
				key = 13;
				break;
			case 1:
				key = 61;
				break;
			case 2:
				key = 11;
				break;
			case 3:
				key = 93;
				break;
			default:
				key = 67;
				break;
			}
			chars[idx] = (char) (chars[idx] ^ key);
			idx++;
		}
		return new String(chars);
	}
}

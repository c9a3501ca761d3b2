/*
 * Reads and writes trail rows of a given table. Each statement is a named SQL entry loaded through
 * SQLFileParser, and its placeholders are filled by StringUtil.replace, SQLProc parameters or
 * SQLExpr list expansion before it runs on a pooled Connection. getLastTrails reads trails into a
 * map, the update methods write rows and commit, and delete removes rows for a set of ids in
 * several statements inside one transaction. Each method checks out a connection and closes its
 * statement in finally, and every write rolls back on DBException or SQLException. Statement and
 * placeholder names come from decode.
 */
package com.normenix.persistence;

import com.normenix.bean.Issue;
import com.normenix.bean.Schema;
import com.normenix.bean.Trail;
import com.normenix.util.DateTime;
import com.normenix.util.InfoException;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class TrailEntity extends DatabaseEntity {
	/**
	 * Read once at class load; together with state it decides which path delete takes through its
	 * dependent-row block.
	 */
	private static final boolean cascadeDelete = DatabaseMap.getMap().cascade();
	/**
	 * Fixed at class load, unlike the per-call check in updateDetail; delete consults it only when
	 * state is 0 and cascade is off.
	 */
	private static final boolean databaseNameMatches = getPool().getDatabaseName().equals(decode(""));

	public static Map getLastTrails(String table, Object trailId) throws DBException, InfoException {
		Map trails = new HashMap();
		Connection c = null;
		Statement s = null;
		ResultSet r = null;
		String sql = null;
		try {
			c = checkout();
			String sqlname = decode("");
			sql = SQLFileParser.make(sqlname).getSqlString(sqlname, table);
			// A trailId of any other type leaves this placeholder in the SQL unchanged.
			if (trailId instanceof String)
				sql = StringUtil.replace(sql, decode(""), (String) trailId);
			else if (trailId instanceof Integer)
				sql = StringUtil.replace(
					sql, 
					decode(""), 
					((Integer) trailId).toString());
			else if (trailId instanceof Collection)
				sql = new SQLExpr(decode("")).make(sql, decode(""), (Collection) trailId);
			s = c.createStatement();
			r = s.executeQuery(sql);
			while (r.next()) {
				Trail trail = new Trail(new Issue(table));
				// Column 1 becomes the string map key and column 2 the trail id; columns 3 and 4
				// fill two trail fields.
				String id = String.valueOf(r.getInt(1));

				trail.setId(r.getInt(2));
				trail.set(decode(""), r.getString(3));
				trail.set(Schema.STATE, r.getString(4));

				// Only the highest trail id per key is kept, whatever the row order: rows (7, 3)
				// then (7, 5) leave key "7" mapped to the trail with id 5.
				Trail t = (Trail) trails.get(id);
				if (t != null) {
					if (trail.getId() > t.getId())
						trails.put(id, trail);
				} else
					trails.put(id, trail);
			}
			r.close();
			r = null;
			// The result set is already closed when the read-only transaction is committed.
			commitQuery(c);
			Log.debug(sql);
		} catch (SQLException e) {
			checkDB(c, e);
			// The map built so far is returned only if error does not throw.
			error(e, sql, MessageCode.get(decode("")));
		} finally {
			close(r);
			close(s);
			checkin(c);
		}
		return trails;
	}

	public static void update(
		String table,
		Collection ids, 
		String lookupName, 
		String value, 
		String userId, 
		long value2)
		throws DBException, InfoException {
		Connection c = null;
		Statement s = null;
		String sql = null;
		try {
			c = checkout();
			s = c.createStatement();
			String sqlname = decode("");
			// The statement name is the base name with lookupName appended, so each lookup field
			// selects its own SQL entry.
			SQLProc p = SQLFileParser.make(sqlname + lookupName);
			p.setString(1, value);
			// value2 holds epoch milliseconds, and 0 means none: parameter 2 stays unset and the
			// time text below uses the current time.
			if (value2 != 0) 
				p.setTimestamp(2, new Timestamp(value2));
			sql = p.getSqlString(sqlname, table);
			sql = new SQLExpr(decode("")).make(sql, decode(""), ids);
			// userId is escaped through DatabaseMap because it is spliced into the SQL text rather
			// than bound.
			sql = StringUtil.replace(sql, decode(""), DatabaseMap.getMap().escape(userId));
			// The suffix is the short daylight-time name of the JVM default zone, appended after
			// the local time text.
			String offset = 
				" " + 
				TimeZone.getDefault().getDisplayName(true, TimeZone.SHORT);
			if (value2 == 0)
				sql = 
					StringUtil.replace(
						sql, 
						decode(""), 
						new DateTime().localTime() + offset);
			else
				sql = 
					StringUtil.replace(
						sql, 
						decode(""), 
						new DateTime().localTime(value2) + offset);
			s.executeUpdate(sql);
			commit(c);
			Log.debug(sql);
		} catch (DBException e) {
			rollback(e, c, MessageCode.get(decode("")));
		} catch (SQLException e) {
			checkDB(c, e);
			rollback(e, c, sql, MessageCode.get(decode("")));
		} finally {
			close(s);
			push(c);
		}
	}

	public static void updateNotes(String table, int id, String value)
		throws DBException, InfoException {
		Connection c = null;
		Statement s = null;
		String sql = null;
		try {
			c = checkout();
			s = c.createStatement();
			String sqlname = decode("");
			SQLProc p = SQLFileParser.make(sqlname);
			p.setInt(1, id);
			sql = p.getSqlString(sqlname, table);
			// value is escaped because it is substituted into the SQL text rather than bound as a
			// parameter.
			sql = StringUtil.replace(sql, decode(""), DatabaseMap.getMap().escape(value));
			String offset = 
				" " + 
				TimeZone.getDefault().getDisplayName(true, TimeZone.SHORT);
			// Unlike update, this stamp is always the current local time.
			sql = 
				StringUtil.replace(
					sql, 
					decode(""), 
					new DateTime().localTime() + offset);
			s.executeUpdate(sql);
			commit(c);
			Log.debug(sql);
		} catch (DBException e) {
			rollback(e, c, MessageCode.get(decode("")));
		} catch (SQLException e) {
			checkDB(c, e);
			rollback(e, c, sql, MessageCode.get(decode("")));
		} finally {
			close(s);
			push(c);
		}
	}

	public static void updateDetail(String table, int id, String value)
		throws DBException, InfoException {
		Connection c = null;
		Statement s = null;
		String sql = null;
		try {
			c = checkout();
			s = c.createStatement();
			String sqlname = decode("");
			SQLProc p = SQLFileParser.make(sqlname);
			String remaining = null;
			boolean delete = false;
			int count = 0;
			// For one database name, text longer than 4000 is split off into detail rows. The
			// count is read before the update so that the later step knows whether detail rows
			// already exist.
			if (getPool().getDatabaseName().equals(decode(""))) {
				delete = true;
				count = 
					DetailEntity.getCount(
						c, 
						table, 
						id);
				// values[0] is the part that fits 4000, and a null values[1] is treated below as
				// nothing left over.
				String[] values = StringUtil.splitUTF8(value, 4000, decode(""), true);
				value = values[0];
				remaining = values[1];
			}
			p.setString(1, value);
			p.setInt(2, id);
			sql = p.getSqlString(sqlname, table);
			s.executeUpdate(sql);
			// The overflow is written with a flag for whether detail rows existed. With no
			// overflow, any existing detail rows are deleted.
			if (remaining != null)
				DetailEntity.set(
					c, 
					remaining, 
					table, 
					id, 
					count != 0);
			else if (delete && count != 0)
				DetailEntity.delete(
					c, 
					table, 
					id);
			commit(c);
			Log.debug(sql);
		} catch (DBException e) {
			rollback(e, c, MessageCode.get(decode("")));
		} catch (SQLException e) {
			checkDB(c, e);
			rollback(e, c, sql, MessageCode.get(decode("")));
		} finally {
			close(s);
			push(c);
		}
	}

	public static void delete(String table, Collection ids)
		throws DBException, InfoException {
		// mask is a snapshot of the inherited state. With state 0 and cascade on, the block is
		// skipped. With state 0 and cascade off, ids are selected only if databaseNameMatches.
		// With any other state, ids are selected only if cascade is on.
		int mask = state;
		Connection c = null;
		Statement s = null;
		ResultSet r = null;
		String sql = null;
		try {
			c = checkout();
			s = c.createStatement();
			ArrayList stringIds = null;
			boolean selectIds = cascadeDelete;
			// Dependent rows are removed here only when the database does not cascade deletes
			details: {
				if (mask == 0) {
					if (selectIds)
						break details;
					selectIds = databaseNameMatches;
				}
				if (selectIds) {
					String sqlname = decode("");
					sql = SQLFileParser.make(sqlname).getSqlString(sqlname, table);
					sql = new SQLExpr(decode("")).make(sql, decode(""), ids);
					r = s.executeQuery(sql);
					// With a nonzero mask the loop stops before collecting anything, so that
					// select only reaches the log.
					while (r.next() && mask == 0) {
						if (stringIds == null) 
							stringIds = new ArrayList();
						stringIds.add(new Integer(r.getInt(1)));	
					}
					r.close();
					r = null;
					Log.debug(sql);
					if (mask == 0) {
						// The second statement runs only on the ids the select returned, and not
						// at all when it returned none.
						if (stringIds != null) {
							sqlname = decode("");
							sql = SQLFileParser.make(sqlname).getSqlString(sqlname, table);
							sql = new SQLExpr(decode("")).make(sql, decode(""), stringIds);
							s.executeUpdate(sql);
							Log.debug(sql);
						}
					} else
						Log.debug(sql);
				} else {
					// Without the select, one statement acts directly on the given ids.
					String sqlname = decode("");
					sql = SQLFileParser.make(sqlname).getSqlString(sqlname, table);
					sql = new SQLExpr(decode("")).make(sql, decode(""), ids);
					s.executeUpdate(sql);
					Log.debug(sql);
				}
				// Runs on every path that enters the block, after the branch above.
				String sqlname = decode("");
				sql = SQLFileParser.make(sqlname).getSqlString(sqlname, table);
				sql = new SQLExpr(decode("")).make(sql, decode(""), ids);
				s.executeUpdate(sql);
				Log.debug(sql);
			}
			// These two statements run on every path after any dependent-row work, and the single
			// commit below covers everything executed on the statement.
			String sqlname = decode("");
			sql = SQLFileParser.make(sqlname).getSqlString(sqlname, table);
			sql = new SQLExpr(decode("")).make(sql, decode(""), ids);
			s.executeUpdate(sql);
			sqlname = decode("");
			sql = SQLFileParser.make(sqlname).getSqlString(sqlname, table);
			sql = new SQLExpr(decode("")).make(sql, decode(""), ids);
			s.executeUpdate(sql);
			commit(c);
			Log.debug(sql);
		} catch (DBException e) {
			rollback(e, c, MessageCode.get(decode("")));
		} catch (SQLException e) {
			checkDB(c, e);
			rollback(e, c, sql, MessageCode.get(decode("")));
		} finally {
			close(r);
			close(s);
			checkin(c);
		}
	}

	// XORs each character with a five-character repeating key
	private static String decode(String s) {
		char arr[] = s.toCharArray();
		boolean b;
		int i = 0;
		// Either start for b ends with every character XORed: b only alternates a bounds check
		// with one XOR step, and a one-character string starts at the XOR.
		if (arr.length == 1) b = false;
		else b = true;
		while (true) {
			if (b) {
				if (i >= arr.length) return new String(arr);
				b = false;
			} else {
			char c = arr[i];
			char key;
			// The key position is i % 5, so index 5 reuses the key of index 0.
			switch (i % 5) { case 0: key = '<'; break;
			 case 1: key = 'N'; break;
			 case 2: key = 'c'; break;
			 case 3: key = '#'; break;
			 default: key = '\030'; }
			arr[i] = (char) (c ^ key);
			i++ ; b = true;
		}
		}
	}
}

/*
 * Loads, saves, updates the status of and deletes mailbox records, moving them between the
 * database and MailBoxDaemon. Each method runs one statement from a named SQL file built through
 * SQLFileParser, with parameters bound by position. It then commits, closes its statement and
 * returns the connection in finally. Passwords are decrypted through SecureData on load and
 * encrypted on save. The status column gets null for an active mailbox and the false status string
 * otherwise.
 */
package com.normenix.persistence;

import com.normenix.bean.MailBoxDaemon;
import com.normenix.security.SecureData;
import com.normenix.util.BooleanUtil;
import com.normenix.util.InfoException;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class MailBoxEntity extends DatabaseEntity {

	public static void loadAll() throws DBException, InfoException {

		Connection con = null;
		Statement stmt = null;
		ResultSet rs = null;
		String sqlStr = null;
		try {
			con = checkout();
			stmt = con.createStatement();

			SQLProc sqlProc = SQLFileParser.make(decode(""));
			sqlStr = sqlProc.getSqlString();
			rs = stmt.executeQuery(sqlStr);
			// Columns are read by position, so the SQL file's select list must keep this
			// eight-column order.
			while (rs.next()) {
				int i = 1;
				String projectId = rs.getString(i++);
				String assignable = rs.getString(i++);
				String host = rs.getString(i++);
				String username = rs.getString(i++);
				int refreshTime = rs.getInt(i++);
				String password = rs.getString(i++);
				String assignableName = rs.getString(i++);
				String status = rs.getString(i++);

				if (status != null) {
					status = status.trim();
				}
				password = new SecureData(password).getDecrypted(decode(""));
				MailBoxDaemon.add(projectId, assignable, host, username,
						refreshTime, password, assignableName, status, true);
			}
			rs.close();
			rs = null;

			commitQuery(con);

			Log.debug(sqlStr);
		} catch (SQLException ex) {
			// checkDB runs before the error is reported, and the finally block still releases the
			// result set, the statement and then the connection.
			checkDB(con, ex);
			error(ex, sqlStr, StringUtil.replace(
					MessageCode.get(decode("")),
					decode("")));
		} finally {
			close(rs);
			close(stmt);
			checkin(con);
		}
	}

	public static void save(MailBoxDaemon mailBox) throws DBException,
			InfoException {

		Connection con = null;
		Statement stmt = null;
		String sqlStr = null;
		try {
			con = checkout();
			stmt = con.createStatement();

			SQLProc sqlProc = null;
			// A persisted mailbox gets the first template and a new one the second. Both must
			// accept the same eight parameters in the order bound below.
			if (mailBox.isPersisted()) {
				sqlProc = SQLFileParser.make(decode(""));
			} else {
				sqlProc = SQLFileParser.make(decode(""));
			}
			int i = 1;
			sqlProc.setString(i++, mailBox.getProjectId());
			sqlProc.setString(i++, mailBox.getAssignable());
			sqlProc.setInt(i++, mailBox.getRefreshTime());
			sqlProc
					.setString(i++,
							new SecureData(mailBox.getPassword())
									.getEncrypted());
			sqlProc.setString(i++, mailBox.getProperties());
			// Example: an active mailbox binds null here, and an inactive one binds BooleanUtil's
			// string for false.
			sqlProc.setString(i++, mailBox.isActive() ? null : BooleanUtil
					.getStatusAsString(false));
			sqlProc.setString(i++, mailBox.getHost());
			sqlProc.setString(i++, mailBox.getUsername());
			sqlStr = sqlProc.getSqlString();

			stmt.executeUpdate(sqlStr);

			commit(con);

			// This is set only after commit succeeds. If executeUpdate or commit throws, control
			// jumps to the catch, so the flag stays false and a retry picks the same template
			// again.
			mailBox.setPersisted(true);

			Log.debug(sqlStr);
		} catch (SQLException ex) {
			checkDB(con, ex);
			rollback(ex, con, sqlStr, StringUtil.replace(
					MessageCode.get(decode("")),
					decode("")));
		} finally {
			close(stmt);
			push(con);
		}
	}

	public static void updateStatus(MailBoxDaemon mailBox) throws DBException,
			InfoException {

		Connection con = null;
		Statement stmt = null;
		String sqlStr = null;
		try {
			con = checkout();
			stmt = con.createStatement();

			SQLProc sqlProc = SQLFileParser.make(decode(""));
			// Binds status, host and username in the same order as the last three parameters of
			// save.
			sqlProc.setString(1, mailBox.isActive() ? null : BooleanUtil
					.getStatusAsString(false));
			sqlProc.setString(2, mailBox.getHost());
			sqlProc.setString(3, mailBox.getUsername());
			sqlStr = sqlProc.getSqlString();

			stmt.executeUpdate(sqlStr);

			commit(con);

			Log.debug(sqlStr);
		} catch (SQLException ex) {
			checkDB(con, ex);
			rollback(ex, con, sqlStr, StringUtil.replace(
					MessageCode.get(decode("")),
					decode("")));
		} finally {
			close(stmt);
			push(con);
		}
	}

	public static void delete(MailBoxDaemon mailBox) throws DBException {

		Connection con = null;
		Statement stmt = null;
		String sqlStr = null;
		try {
			con = checkout();
			stmt = con.createStatement();

			SQLProc sqlProc = SQLFileParser.make(decode(""));
			sqlProc.setString(1, mailBox.getHost());
			sqlProc.setString(2, mailBox.getUsername());
			sqlStr = sqlProc.getSqlString();

			stmt.executeUpdate(sqlStr);

			commit(con);

			Log.debug(sqlStr);
		} catch (SQLException ex) {
			checkDB(con, ex);
			// Unlike the other writers, the message code's text is used here without placeholder
			// replacement.
			rollback(ex, con, sqlStr, MessageCode
					.get(decode("")));
		} finally {
			close(stmt);
			push(con);
		}
	}

	protected static void deleteProject(Connection con, String projectID)
			throws DBException, SQLException {

		// Runs on the caller's connection with no commit, rollback or close here, and SQLException
		// is passed up, so the caller owns the transaction.
		CommonEntity.deleteProject(con, decode(""), projectID);
	}

	// Decodes an obfuscated string literal.
	private static String decode(String s) {
		// Uses the same position-keyed XOR as the other entities, with this class's own five keys.
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 120;
				break;
			case 1:
				key = 87;
				break;
			case 2:
				key = 76;
				break;
			case 3:
				key = 89;
				break;
			default:
				key = 77;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars);
	}
}

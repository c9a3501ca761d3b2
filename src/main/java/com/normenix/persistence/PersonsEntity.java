/*
 * Reads every person row from one SQL file query and adds each to a Persons collection, skipping
 * members of the admin group. Blank values are normalized while reading. The read is then
 * committed, and the result set, statement and connection are released in finally.
 */
package com.normenix.persistence;

import com.normenix.bean.Group;
import com.normenix.bean.Persons;
import com.normenix.util.BooleanUtil;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class PersonsEntity extends DatabaseEntity {

	public static void load(Persons persons) throws DBException {

		Connection con = null;
		Statement stmt = null;
		ResultSet rs = null;
		String sqlStr = null;
		try {
			con = checkout();

			SQLProc sqlProc = SQLFileParser.make(decode(""));
			sqlStr = sqlProc.getSqlString();

			stmt = con.createStatement();
			rs = stmt.executeQuery(sqlStr);

			while (rs.next()) {
				String group = rs.getString(1);
				// members of the admin group are skipped
				if (group != null && group.trim().equalsIgnoreCase(
						Group.ADMIN)) {
					continue;
				}
				// The group is compared after trimming and ignoring case, so a padded or
				// differently cased value still matches Group.ADMIN. The role is read only for
				// rows that are kept.
				int role = rs.getInt(2);
				String login = rs.getString(3).trim();
				String email = rs.getString(4);
				// An all-blank email becomes null, but a non-blank one is kept untrimmed, so " a@b
				// " stays as it is.
				if (email != null && email.trim().length() == 0) {
					email = null;
				}
				String nickname = rs.getString(5);
				if (nickname != null) {
					nickname = nickname.trim();
				}

				String server = rs.getString(6);
				if (server != null) {
					server = server.trim();
				}
				// Mobile is trimmed before the blank check, so "  " becomes null while " 123 "
				// becomes "123".
				String mobile = rs.getString(7);
				if (mobile != null) {
					mobile = mobile.trim();
					if (mobile.length() == 0) {
						mobile = null;
					}
				}

				String live = rs.getString(8);

				// The server is passed before the nickname here, which is not the order in which
				// the columns are read.
				persons.add(role, login, server, nickname, group,
						BooleanUtil.getStatusAsBoolean(live, true), email);
			}
			rs.close();
			rs = null;

			commitQuery(con);

			Log.debug(sqlStr);
		} catch (SQLException ex) {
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

	// Decodes an obfuscated string literal.
	private static String decode(String s) {
		// Uses the same position-keyed XOR as the other entities, with this class's own five keys.
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 62;
				break;
			case 1:
				key = 39;
				break;
			case 2:
				key = 117;
				break;
			case 3:
				key = 27;
				break;
			default:
				key = 52;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars);
	}
}

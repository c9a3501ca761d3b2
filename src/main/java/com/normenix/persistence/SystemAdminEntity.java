/*
 * Fills a SystemAdmin with project entries read from the database. It takes a connection from the
 * inherited pool and builds the query through SQLFileParser. Each result row's first column is
 * added as a project, and the read is committed. The finally block always closes what was opened
 * and returns the connection.
 */
package com.normenix.persistence;

import com.normenix.bean.SystemAdmin;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * 
 * @desc 	从数据库加载项目列表
 */
public class SystemAdminEntity extends DatabaseEntity {
	public static void load(SystemAdmin systemAdmin) throws DBException {
		Connection connection = null;
		Statement statement = null;
		ResultSet resultSet = null;
		// Declared outside the try so the error handler can report the query; it is null if
		// failure came before it was built.
		String projectSqlString = null;
		try {
			connection = checkout();

			// Get projects
			String projectSql = xorString("");
			// The named command has no placeholders bound here, so getSqlString returns its text
			// with nothing spliced in.
			projectSqlString = SQLFileParser.make(projectSql).getSqlString();
			statement = connection.createStatement();
			resultSet = statement.executeQuery(projectSqlString);
			while (resultSet.next()) {
				systemAdmin.addProject(resultSet.getString(1));
			}
			resultSet.close();
			// Set to null after closing so the finally block is handed null rather than the
			// already closed result set.
			resultSet = null;
			commitQuery(connection);
			Log.debug(projectSqlString);
		} catch (SQLException sqlException) {
			// The connection is checked before the error is reported, with the SQL and a message
			// built from MessageCode.
			checkDB(connection, sqlException);
			error(sqlException, projectSqlString, StringUtil.replace(MessageCode.get(xorString("")), xorString("")));
		} finally {
			close(resultSet);
			close(statement);
			checkin(connection);
		}
	}
	
	// 解码经过异或处理的字符串常量
	private static String xorString(String in) {
		// XORs each character once with one of five keys, picked by its position modulo 5.
		char chars[] = in.toCharArray();
		int length = chars.length;
		boolean checkEnd = 1 != length;
		int index = 0;
		while (true) {
			if (!checkEnd) {
				char target[] = chars;
				int pos = index;
				while (true) {
					int key;
					switch (index % 5) {
						case 0:
							key = 0x43;
							break;
						case 1:
							key = 0x15;
							break;
						case 2:
							key = 0x24;
							break;
						case 3:
							key = 0x23;
							break;
						default:
							key = 0x7f;
							break;
					}
					target[pos] = (char) (target[pos] ^ key);
					index = index + 1;
					if (length != 0) {
						checkEnd = true;
						break;
					}
					target = chars;
					pos = length;
				}
			} else {
				if (index >= length) {
					return new String(chars);
				}
				checkEnd = false;
			}
		}
	}
}

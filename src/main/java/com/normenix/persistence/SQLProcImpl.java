/*
 * Holds one SQL command whose text has been passed through the shared DatabaseMap, plus one slot
 * per '?' placeholder. The setters fill slots by 1-based index, and dates, timestamps and nulls
 * are stored as strings. getSqlString then splices the slot values into the text, quoting strings
 * through DatabaseMap. getPreparedStatement instead prepares the converted text and binds the
 * slots with setObject. Both paths treat an empty first slot specially, so parameters should be
 * set from index 1 upward before either is called.
 */
package com.normenix.persistence;

import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

/**
 * @desc 调用getSqlString()返回替换参数后的sql；
 * 调用getPreparedStatement(Connection connection)返回设置好参数的PreparedStatement
 */

public class SQLProcImpl implements SQLProc {
	private static final String emptyString = "";
	/**
	 * One DatabaseMap shared by every instance; it rewrites the incoming SQL and quotes string
	 * values.
	 */
	private static final DatabaseMap databaseMap = DatabaseMap.getMap();
	private String sql;
	/**
	 * One slot per '?' in the converted SQL, or null when there are none; unset slots hold Java
	 * null.
	 */
	private Object[] parameters;

	/**
	 * 计算sql语句中参数的个数，用parameters来记录参数个数。
	 */
	protected SQLProcImpl(String sqlProc) {
		sql = databaseMap.convert(sqlProc);
		// Counts every '?' in the converted text, e.g. "a=? and b=?" gives 2 and so two slots.
		int paramCount = 0;
		int pos = sql.indexOf('?');
		while (pos != -1) {
			pos = sql.indexOf('?', ++pos);
			++paramCount;
		}
		parameters = (paramCount == 0) ? null : new Object[paramCount];
	}

	public String getRawString() {
		return sql;
	}

	public String getSqlString() throws  DBException {
		return getSqlString(null, null);
	}

	public String getSqlString(String searchFor, String replaceWith) throws DBException {
		String realSql = (searchFor == null) ? sql : replaceWith;
		realSql = (realSql == null) ? sql : StringUtil.replace(sql, searchFor, replaceWith);			
		Object parameters0 = this.parameters;
		if (parameters0 == null)
			return realSql;				
		// An empty first slot is taken to mean no parameters were set at all, and the call is
		// refused.
		if ((parameters0 = this.parameters[0]) == null) {
			throw new DBException(xorString(""));
		}
		int position = 0;
		StringBuffer getDebugSql = new StringBuffer();  //把？表示的各个参数替换为参数值，再拼接成一条完整的sql语句
		int end = realSql.indexOf('?');
		int bracketPosition = 0;
		// Copies the text between placeholders and appends the value for each '?', taking slots in
		// order.
		while (end != -1) {			
			getDebugSql.append(realSql.substring(bracketPosition, end));
			Object parameter = this.parameters[position++];
			if (parameter == null) {				
				Log.error(new StringBuffer(xorString("")).insert(25, position).
						  append(realSql).toString());
				throw new DBException(xorString(""));
			}
			// Strings are quoted through DatabaseMap unless they spell NULL in any case, which is
			// appended bare.
			if (parameter instanceof String) {
				if (!isNull((String) parameter)) {
					parameter = makeString((String) parameter);
				}
			}
			getDebugSql.append(parameter);
			bracketPosition = end + 1;			
			end = realSql.indexOf('?', bracketPosition);
		}
		getDebugSql.append(realSql.substring(bracketPosition));
		return getDebugSql.toString();
	}

	public void setString(int parameterIndex, String parameter) {
		if (parameter == null) {
			setNull(parameterIndex);
		}

		else {
			setParameter(parameterIndex, parameter);
		}
	}

	public void setLong(int parameterIndex, long parameter) {
		setParameter(parameterIndex, new Long(parameter));
	}

	public void setInt(int parameterIndex, int parameter) {
		setParameter(parameterIndex, new Integer(parameter));
	}

	/**
	 * Stores only the calendar day, as the java.sql.Date string form, so any time of day is
	 * dropped.
	 */
	public void setDate(int parameterIndex, Date parameter) {
		if (parameter == null) {
			setNull(parameterIndex);
		}

		else {
			setString(parameterIndex, new java.sql.Date(parameter.getTime())
					.toString());
		}

	}

	public void setTimestamp(int parameterIndex, Timestamp parameter) {
		if (parameter == null) {
			setNull(parameterIndex);
		}

		else {
			String timestampString = parameter.toString();
			// Timestamp.toString ends in a fractional-seconds part after '.', and cutting there
			// keeps whole seconds only.
			int index = timestampString.indexOf('.');
			setString(parameterIndex, (index > 0) ? timestampString.substring(0,
					index) : timestampString);
		}
	}

	public void setObject(int parameterIndex, Object parameter) {
		if (parameter == null) {
			setNull(parameterIndex);

		}
		else if (parameter instanceof Timestamp) {
			setTimestamp(parameterIndex, (Timestamp) parameter);
		}
		else if (parameter instanceof Date) {
			setDate(parameterIndex, (Date) parameter);
		}
		else {
			setParameter(parameterIndex, parameter);
		}
	}

	public void setNull(int parameterIndex) {
		// Stores a fixed non-null marker string rather than Java null, so the slot counts as set
		// for both output paths.
		setString(parameterIndex, xorString(""));
	}

	/**
	 * After this, getSqlString refuses to run because slot 1 is empty, and getPreparedStatement
	 * binds nothing.
	 */
	public void clearParameters() {
		if (parameters == null) {
			return;
		}

		for (int index = 0; index < parameters.length; index++) {
			parameters[index] = null;
		}

	}

	public int getParameterCount() {
		return (parameters != null) ? parameters.length : 0;
	}

	public PreparedStatement getPreparedStatement(Connection connection)
			throws SQLException {
		PreparedStatement statement = connection.prepareStatement(sql);
		// Returns an unbound statement when there are no slots or slot 1 was never set.
		if (parameters == null || parameters[0] == null) {
			return statement;
		}
		for (int index = 0; index < parameters.length; index++) {
			if (parameters[index] != null) {

				// JDBC indexes start at 1, so slot 0 binds to parameter 1; slots left null are
				// skipped.
				statement.setObject(index + 1, parameters[index]);
			}
		}
		return statement;
	}

	/**
	 * 判断字符串是否为NULL，忽略大小写
	 */
	protected static boolean isNull(String s) {

		// Only an exact four-character match counts; a null input returns false.
		if ((s == null) || (s.length() != 4)) {
			return false;
		}

		char c[] = s.toCharArray();
		return ((c[0] == 'N') || (c[0] == 'n'))
				&& ((c[1] == 'U') || (c[1] == 'u'))
				&& ((c[2] == 'L') || (c[2] == 'l'))
				&& ((c[3] == 'L') || (c[3] == 'l'));
	}

	private String makeString(String input) {
		return databaseMap.makeStr(input);
	}

	private void setParameter(int index, Object value) {
		// Indexes are 1-based. Above the slot count, this logs and throws; 0 or a negative index
		// fails on the array access itself.
		if (index > parameters.length) {
			Log.error(new StringBuffer(sql).append(xorString(""))
					.append(index).append(xorString(""))
					.append(value).toString());
			throw new ArrayIndexOutOfBoundsException(xorString(""));
		}
		else {
			parameters[index - 1] = value;
		}
	}

	// 解码经过异或处理的字符串常量
	private static String xorString(String in) {
		// XORs each character once with one of five keys, picked by its position modulo 5, and
		// returns the result.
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
							key = 0x20;
							break;
						case 1:
							key = 0x18;
							break;
						case 2:
							key = 0x24;
							break;
						case 3:
							key = 0x26;
							break;
						default:
							key = 0x0d;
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

/*
 * Describes a SQL command read from a SQL file, whose '?' placeholders are filled by position
 * before the command is run. SQLProcImpl either inlines the values into a finished SQL string or
 * binds them to a PreparedStatement on a caller-supplied connection.
 */
package com.normenix.persistence;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

/**
 * @desc 	获取sql文件中sql语句的命令对象
 */
public interface SQLProc {
	String getSqlString() throws DBException;
	String getSqlString(String paramName, String paramValue) throws DBException;
	String getRawString();
	void setString(int i, String s);
	void setLong(int i, long l);
	void setInt(int i, int k);
	void setDate(int i, Date date);
	void setTimestamp(int i, Timestamp timestamp);
	void setObject(int i, Object o);
	void setNull(int i);
	void clearParameters();
	int getParameterCount();
	PreparedStatement getPreparedStatement(Connection connection) throws SQLException;
}

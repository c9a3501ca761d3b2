/*
 * Gets connections from a DataSource found through JNDI, using settings that DBProperties holds
 * under the pool's name. The constructor does the lookup once and, instead of throwing, stores any
 * failure text in initError. checkout then rethrows that text on every call, so a misconfigured
 * pool fails only when a connection is requested. Returning a connection just closes it.
 */
package com.normenix.persistence;

import com.normenix.util.log.Log;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

public class JDBC2Pool implements JDBCPool {

	private String poolName = null;

	private String databaseName = null;

	private DataSource dataSource = null;

	private String initError = null;

	protected JDBC2Pool(String poolName) {

		this.poolName = poolName;
		databaseName = DBProperties.getDatabaseName(poolName);
		// Both failure kinds are caught, so the object is always built. A RuntimeException is
		// logged here because its own message is not kept in initError.
		try {
			loadConfig();
		} catch (DBException e) {
			initError = decode("") + e.getMessage();
		} catch (RuntimeException e) {
			Log.error(e);
			initError = decode("");
		}
	}

	public String getPoolName() {
		return poolName;
	}

	public String getDatabaseName() {
		return databaseName;
	}

	public Connection checkout() throws DBException {

		if (initError != null) {
			throw new DBException(initError);
		}

		Connection con = null;
		try {
			con = dataSource.getConnection();
		} catch (SQLException e) {
			throw new DBException(decode(""), e);
		}
		return con;
	}

	public void checkin(Connection con) {

		try {
			// A close failure is only logged, so a caller releasing the connection in a finally
			// block is not interrupted.
			con.close();
		} catch (SQLException ex) {
			Log.info(decode(""), ex);
		}
	}

	public void push(Connection con) {
		checkin(con);
	}

	public void setStaled(Connection con) {
	}

	/**
	 * This class tracks no pooled connections itself, so each counter reports -1.
	 */
	public int getPooledConnectionsAvailable() {
		return -1;
	}

	public int getPooledConnectionsUnavailable() {
		return -1;
	}

	public int getPooledConnectionsStaled() {
		return -1;
	}

	public void refresh() {
	}

	public void clearPool() {
	}

	public void shutdown() {
	}

	private void loadConfig() throws DBException {

		Properties props = DBProperties.getProperties();
		String url = props.getProperty(getPoolName() + decode(""));
		String dsUser = props.getProperty(decode(""));
		String dsPass = props
				.getProperty(decode(""));
		lookupDataSource(url, dsUser, dsPass);
	}

	private void lookupDataSource(String url, String user, String password)
			throws DBException {

		if (url == null || url.length() == 0) {
			throw new DBException(decode(""));
		}

		try {
			InitialContext ctx = null;
			// With both credentials empty the default JNDI environment is used. Otherwise only the
			// non-empty ones are added, so a user given without a password passes just the user.
			if ((user == null || user.length() == 0)
					&& (password == null || password.length() == 0)) {
				ctx = new InitialContext();
			} else {
				Properties props = new Properties();
				if (user != null && user.length() != 0) {
					props.put(decode(""), user);
				}
				if (password != null && password.length() != 0) {
					props.put(decode(""), password);
				}
				ctx = new InitialContext(props);
			}
			dataSource = (DataSource) ctx.lookup(url);
		} catch (NamingException e) {
			// The password appears in the log only as four asterisks, or as null when absent.
			Log.error(decode("") + url + decode("") + user + decode("")
					+ (password == null ? null : "****"), e);
			throw new DBException(decode(""));
		}

		if (dataSource == null) {
			String msg = decode("") + url + decode("");
			Log.error(msg);
			throw new DBException(msg);
		}

		Log.info(decode("") + getPoolName() + '.' + getDatabaseName()
				+ decode("") + url + decode(""));
	}

	// Decodes an obfuscated string literal.
	private static String decode(String s) {
		// Each character is XORed with one of five keys picked by its index mod 5, so index 7 uses
		// the key of index 2. toCharArray works on a copy, so s is left unchanged.
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 80;
				break;
			case 1:
				key = 10;
				break;
			case 2:
				key = 1;
				break;
			case 3:
				key = 13;
				break;
			default:
				key = 51;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars);
	}
}

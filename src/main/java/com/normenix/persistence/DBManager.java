/*
 * Builds plain-text reports on database settings, a test connection, JDBC metadata and pool
 * counters, and it also polls for readiness and lists tables. Most methods look up a
 * ConnectionPool by name, check out a connection, read its DatabaseMetaData and check it back in.
 * DatabaseEntity.state is shared: several branches test it for zero, and getConfiguration can
 * raise it. The main method prints three of the reports in sequence.
 */
package com.normenix.persistence;

import com.normenix.util.Reloadable;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Properties;

public class DBManager {

	public static String getConfiguration() {
		// The value is read first and written back one higher only when
		// Reloadable.reloadingEnabled is set. Each such call therefore raises DatabaseEntity.state
		// by one, which changes every branch here and in DatabaseEntity that tests for zero.
		int i = DatabaseEntity.state;
		
		String str;
		Properties prop = DBProperties.getProperties();
		String poolName = decryptString("");
		String type = DBProperties.getDatabaseName(poolName);
		// Keys are the pool name, a dot, and the type from DBProperties.getDatabaseName, plus a
		// suffix. An absent key gives null, which StringBuffer.append writes as the text "null".
		String key = poolName + '.' + type;
		String firstProperty = prop.getProperty(key + decryptString(""));
		String secondProperty = prop.getProperty(key + decryptString(""));
		String thirdProperty = prop.getProperty(key + decryptString(""));
		
		StringBuffer stringbuffer = new StringBuffer();
		// The values are appended in the order type, second, third, then first property.
		stringbuffer
			.append(decryptString(""))
			.append(decryptString(""))
			.append(type)
			
			.append(decryptString(""))
			.append(secondProperty)
			
			.append(decryptString(""))
			.append(thirdProperty)
			
			.append(decryptString(""))
			.append(firstProperty)
			;
		
		str = stringbuffer.toString();
		
		if (Reloadable.reloadingEnabled) {
			i++;
			DatabaseEntity.state=i;
		}
    
		return str;
	}
	
	public static String doConnect(String driverClassName, String url, String username, String password) throws DBException {
		Driver driver = null;
		try {
			// Class.forName plus newInstance needs a public no-argument constructor. Any failure,
			// such as an unknown class or an instantiation error, is wrapped in a DBException.
			driver = (Driver) Class.forName(driverClassName).newInstance();
		} catch (Exception e) {
			String errMessage = e.getMessage();

			// When state is zero and the cause has no message, the driver class name is put into
			// the text so the error still identifies the driver.
			if (DatabaseEntity.state == 0) {
				if (errMessage == null) {
					errMessage = decryptString("")+driverClassName;
				}
			}
			throw new DBException(decryptString("")+errMessage, e);
		}

		try {
			// The connection only proves that the URL and credentials work, so it is closed at
			// once. An SQLException from opening or from close goes to the catch below. Neither
			// message includes the password.
			Connection con = ConnectionManager.getConnection(driver, url, username, password);
			con.close();
			return new StringBuffer(decryptString(""))
				.append(url)
				.append(decryptString(""))
				.append(username).toString();
		} catch (SQLException e) {
			StringBuffer stringbuffer = new StringBuffer(decryptString(""))
					.append(decryptString(""))
					.append(url)
					.append(decryptString(""))
					.append(username)
					.append(decryptString(""))
					;
			throw new DBException(stringbuffer.toString(), e);
		}
	}

	public static String getMetaData() throws Exception {
		String str;
		ConnectionPool connectionPool = ConnectionPool.getPool(decryptString(""));
		Connection con = connectionPool.checkout();
		DatabaseMetaData metaData = con.getMetaData();
			StringBuffer stringbuffer = new StringBuffer();
			stringbuffer
				.append(decryptString(""))
				.append(decryptString(""))
				.append(decryptString(""))
				.append(metaData.getDatabaseProductName())
				
				.append(':').append(' ')
				
				.append(metaData.getDatabaseProductVersion())
				
				.append(decryptString(""))
				.append(metaData.getURL())
				
				.append(decryptString(""))
				.append(metaData.getUserName())
				
				.append(decryptString(""))
				.append(metaData.getDriverName())
				
				.append(':').append(' ')
				
				.append(metaData.getDriverVersion())
				.append(decryptString(""))
				;
			
			str = stringbuffer.toString();
		
			if (DatabaseEntity.state == 0) {
				if (con != null) {
					connectionPool.checkin(con);
				}
			}
		return str;
	}
	
	/**
	 * This calls checkout until one succeeds or timeout milliseconds pass, and it sleeps 2000 ms
	 * after every attempt, including a successful one. With a timeout of 5000, attempts start near
	 * 0, 2000 and 4000 ms. A timeout of zero or less skips the loop and returns false.
	 */
	public static boolean isDatabaseReady(long timeout) {
		boolean flag = false;

	    ConnectionPool connectionPool = ConnectionPool.getPool(decryptString(""));
	    Connection con=null;
	    
	    long startTime = System.currentTimeMillis();

	    while(!flag && ((System.currentTimeMillis() - startTime) < timeout)) {
	    	try {
		    	con = connectionPool.checkout();
		    	flag = (con != null);
	    	} catch(Exception e) {
	    		// not ready yet, retry
	    	} finally {
	    		// The connection is only a probe, so the finally block hands it back straight away
	    		// whether or not the checkout threw.
	    		if (con != null) {
	    			connectionPool.checkin(con);
	    		}
	    	}
	    	try {
		    	Thread.sleep(2000);
	    	} catch(Exception e) {
	    		// ignored
	    	}
	    }
	    
		return(flag);
	}
	
	public static String[] getAllTables() throws Exception {
		int i = DatabaseEntity.state;
		
		String tables[];
			ConnectionPool connectionPool = ConnectionPool.getPool(decryptString(""));
			Connection con = connectionPool.checkout();
			DatabaseMetaData metaData = con.getMetaData();
			
			
			String keys[] = {decryptString("")};
			// Null catalog, schema and name pattern match every table of the listed types. Column
			// 3 of the JDBC result is TABLE_NAME.
			ResultSet rs = metaData.getTables(null, null, null, keys);

			ArrayList<String> list = new ArrayList<>();
			
			// While state is zero the loop runs until next() returns false, then closes the result
			// set and breaks. Any other state lets the body run once, giving at most one name.
			do {
				boolean iTVal=rs.next();
				if (iTVal) {
					list.add(rs.getString(3));
				} else {
					rs.close();
					break;
				}
			} while(i==0);
			
			if (con != null) {
				connectionPool.checkin(con);
			}
			tables = new String[0];
			// Passing a zero-length array makes toArray allocate a String[] of the exact size, so
			// no tables yields an empty array rather than null.
			tables = (String[]) list.toArray(tables);
			
		return tables;
	}

	public static String getConnectionPoolInfo() throws Exception {
		String str;
		// No connection is checked out here; only the pool's counters are read.
		ConnectionPool connectionPool = ConnectionPool.getPool(decryptString(""));
		
			StringBuffer stringbuffer = new StringBuffer();
			stringbuffer
				.append(decryptString(""))
				.append(connectionPool.getPoolName())
				
				.append(decryptString(""))
				.append(connectionPool.getPooledConnectionsAvailable())
				
				.append(decryptString(""))
				.append(connectionPool.getPooledConnectionsUnavailable())
				
				.append(decryptString(""))
				.append(connectionPool.getPooledConnectionsStaled())
				;
			
			str = stringbuffer.toString();
			
		return str;
	}
    
	/**
	 * An exception from any report propagates and stops the prints after it.
	 */
	public static void main(String[] args) throws Exception {
		System.out.println(getConfiguration());
		System.out.println(getMetaData());
		System.out.println(getConnectionPoolInfo());
	}
	
	// XOR-decodes an obfuscated string literal with a five-value key
	private static String decryptString(String str) {
		char charAry[] = str.toCharArray();
		int len = charAry.length;
		int d = 0;
		while (d < len) {
			int key;
			// The key cycles with the position modulo 5, so position 7 uses the case 2 key.
			// Because XOR undoes itself, running the result through again restores the input.
			switch (d % 5) {
			case 0:
				key = 33;
				break;
			case 1:
				key = 19;
				break;
			case 2:
				key = 51;
				break;
			case 3:
				key = 104;
				break;
			default:
				key = 10;
				break;
			}
			charAry[d] = (char) (charAry[d] ^ key);
			d++;
		}
		return new String(charAry);
	}
}

/*
 * Holds one JDBC connection for the whole process, opened eagerly when the class is first used.
 * The constructor reads a properties resource for the driver class, URL, credentials, a file path
 * and a project id. It then loads the driver by reflection and connects through ConnectionManager.
 * The static accessors all read the single instance, and closeConnection closes that shared
 * connection for every caller.
 */
package com.normenix.persistence;

import com.normenix.util.PropertyLoader;
import com.normenix.util.log.Log;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Properties;

/**
 * @desc 单例模式的单一jdbc连接。
 */
public class SingleConnection {
	private Connection connection;
	private String svnInfoFile;
	private String projectId;
	/**
	 * Created during class initialisation, so the connection is opened by whichever static method
	 * is called first.
	 */
	private static SingleConnection instance = new SingleConnection();
	
	public static Connection getConnection(){
		return instance.connection;
	}
	
	public static String getFilePath(){
		return instance.svnInfoFile;
	}
	
	public static String getProjectId(){
		return instance.projectId;
	}
	
	public static void closeConnection(){
		try {
			// Any SQLException from closing is ignored.
			instance.connection.close();
		} catch (SQLException e) {
			return;
		}
    }
	
	private SingleConnection(){
		Properties properties = PropertyLoader.getProperties(xorString(""));        
		String driver = properties.getProperty(xorString(""));
		String driverUrl = properties.getProperty(xorString(""));
		String user = properties.getProperty(xorString(""));
		String password = properties.getProperty(xorString(""));
		// These two values are read before the driver is loaded, so they remain available even
		// when connecting fails.
		svnInfoFile = properties.getProperty(xorString(""));
		projectId = properties.getProperty(xorString(""));
		Driver connDriver = null;
		try {			
			// If the driver class cannot be loaded or instantiated, this logs and returns with
			// connection left null, so getConnection returns null.
			connDriver = (Driver) (Class.forName(driver).newInstance());
		} catch (Exception exception) {
			Log.error(new StringBuffer().append(xorString("")).append(driver).toString(), exception);
			return;
		}
		try {
			// With no user property, connects without credentials; otherwise it passes user and
			// password.
			connection = (user == null) ? ConnectionManager.getConnection(connDriver, driverUrl)
					                    : ConnectionManager.getConnection(connDriver, driverUrl, user, password);
			Log.info(new StringBuffer(xorString("")).append(driverUrl).append(xorString("")).toString());
		} catch (SQLException exception) {			
			Log.error(new StringBuffer().append(xorString("")).append(driverUrl).toString(), exception);
		}		
	}	
	
	// 解码经过异或处理的字符串常量
	private static String xorString(String in) {
		// XORs each character once with one of five keys, picked by its position modulo 5.
		char chars[] = in.toCharArray(); int length = chars.length;
		boolean checkEnd = 1 != length; int index = 0;
		while (true) { 
			if (!checkEnd) {
				char target[] = chars; int pos = index;				
				while (true) {
					int key;
					switch (index % 5) {
						case 0: key = 0x4d; break;
						case 1: key = 0x47; break;
						case 2: key = 0x6b; break;
						case 3: key = 0x6e; break;
						default: key = 0x0b; break;
					}
					target[pos] = (char) (target[pos] ^ key);							
					index = index + 1;
					if (length != 0) { 
						checkEnd = true; 
						break; 
					}
					target = chars; pos = length; 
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

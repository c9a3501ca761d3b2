package com.normenix.persistence;

import com.normenix.util.BooleanUtil;
import com.normenix.util.PropertyLoader;

import java.util.Properties;

public final class DBProperties {
	private DBProperties() {
		// no instances
	}
	
	private static final Properties properties = PropertyLoader.getProperties(decryptString(""));
	
	/**
	 * Returns the loaded database properties.
	 * 
	 * @return	the properties.
	 */
	public static Properties getProperties() {
		return(properties);
	}
	
	private static final String empty="";
	public static String getDatabaseName(String poolName) {
		String key = poolName + decryptString("");
		String val = properties.getProperty(key);
		
		if (DatabaseEntity.state == 0) {
			if (val == null) {
				val = decryptString("");
			}
		}
		return(val);
	}
	
	/**
	 * Checks whether the given pool is configured for container pooling.
	 * 
	 * @param poolName	the pool whose setting is read.
	 * @return	    	true if the pool is configured for container pooling.
	 */
	public static boolean isContainerPooling(String poolName) {
		String key = poolName + decryptString("");
		String val = properties.getProperty(key);
		return(BooleanUtil.getBoolean(val, false));
	}

	// XOR-decodes an obfuscated string literal with a five-value key
	private static String decryptString(String str) {
		char charAry[] = str.toCharArray();
		int len = charAry.length;
		int d = 0;
		while (d < len) {
			int key;
			switch (d % 5) {
			case 0:
				key = 71;
				break;
			case 1:
				key = 18;
				break;
			case 2:
				key = 126;
				break;
			case 3:
				key = 56;
				break;
			default:
				key = 62;
				break;
			}
			charAry[d] = (char) (charAry[d] ^ key);
			d++;
		}
		return new String(charAry);
	}
}

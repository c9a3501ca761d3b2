package com.normenix.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.MissingResourceException;
import java.util.Properties;

/**
 * Class <code>OrderedProperties</code> is an extension of java.util.Properties
 * which enumerates keys in the same order as they were added to the Properties.
 */
public class OrderedProperties extends Properties{

	private final LinkedHashSet orderedKeys = new LinkedHashSet();
	
	/**
	 * Returns an ordered enumeration of keys.
	 */
	public Enumeration propertyNames() {
		return Collections.enumeration(orderedKeys);
	}
	
	/**
	 * Inserts a value into the Properties. Adds the key to an 
	 * internal set so that keys can be returned in correct order.
	 */
	public Object put(Object key, Object value) {
		if(!orderedKeys.contains(key))
			orderedKeys.add(key);
		return super.put(key, value);
	}

	/**
	 * Removes the key from the properties map as well as from
	 * the internal set of keys.
	 */
	public Object remove(Object key) {
		orderedKeys.remove(key);
		return super.remove(key);
	}
	
    public void load(String name, String encoding) throws IOException {
    	InputStream is = null;
    	try {
    		is = ClassLoaderUtil.getClassLoader().getResourceAsStream(name + decode(""));
    		if (is == null)
    			throw new MissingResourceException(decode("") + name, null, null);
    		clear();
    		load(is);

			// Take the encoding from the first key that carries a byte order mark
			String bom = null;
    		for(Enumeration keys = propertyNames();keys.hasMoreElements();) {
    			String key = (String)keys.nextElement();
    			String encodingBOM = ByteOrderMark.getBOMEncoding(key);
    			if(encodingBOM != null) {
    				bom = key;
    				encoding = encodingBOM;
    				break;
    			}
    		}
    		
			// Remove first bom entry
    		if(bom != null)
    			remove(bom);

			// Fix national characters
	        for(Enumeration keys = propertyNames();keys.hasMoreElements();) {
	           	String key = (String)keys.nextElement();
	           	String value = getProperty(key);
	           	if(value != null) {
	           		value = value.trim();
	           		if(encoding != null) {
	        			try {
	        				// Due to byte to string contains unicode chars. Retrieve those bytes and convert
	        				// according to user encoding            			
	        				value = new String(value.getBytes(decode("")), encoding);
	        			}
	        			catch(Exception ex) {
	        			}
	           		}
	           		super.put(key, value);
	        	}
			}
    	}
    	catch(Throwable ex1) {
    		throw ex1;
    	}
    	finally {
    		try {
    			if (is != null)
    				is.close();
    		}
    		catch(IOException ex) {
    		}
		}
	}

    // Restores a string constant by XOR with a five-step key
    private static String decode(String s) {
    	char[] chars = s.toCharArray();
    	int i = 0;
    	while (i < chars.length) {
    		int key;
    		switch(i % 5) {
    			case 0:
    				key = 63;
    				break;
    			case 1:
    				key = 31;
    				break;
    			case 2:
    				key = 35;
    				break;
    			case 3:
    				key = 37;
    				break;
    			default:
    				key = 42;
    				break;
    		}
    		chars[i] = (char)(chars[i] ^ key);
    		i++;
    	}
    	return new String(chars);
    }
}

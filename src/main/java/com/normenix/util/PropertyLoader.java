/*
 * Loads a resource bundle through ResourceBundle and copies it into a plain Properties, trimming
 * each value and, when an encoding is known, re-decoding it from its raw bytes. A key carrying a
 * byte order mark overrides the encoding and is dropped. The bundle cache is cleared after each
 * load so that later calls reread the files, which main shows by printing a bundle twice, twenty
 * seconds apart.
 */
package com.normenix.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

public class PropertyLoader {

	public static ResourceBundle getBundle(String baseName) {
		return ResourceBundle.getBundle(baseName);
	}

	public static ResourceBundle getBundle(String baseName, Locale locale) {
		// A null locale falls back to ResourceBundle's default-locale lookup.
		return (locale == null ? ResourceBundle.getBundle(baseName) : ResourceBundle.getBundle(baseName, locale));
	}

	public static Properties getProperties(String baseName) {
		return getProperties(baseName, null, null);
	}

	public static Properties getProperties(String baseName, String encoding) {
		return getProperties(baseName, null, encoding);
	}

	public static Properties getProperties(String baseName, Locale locale) {
		return getProperties(baseName, locale, null);
	}

	public static Properties getProperties(String baseName, Locale locale, String encoding) {
	    Properties p = null;
		ResourceBundle rb = getBundle(baseName, locale);
		p = new Properties();
   		
		// Take the encoding from the first key that carries a byte order mark
		String bom = null;
    	// The first pass stops at the first key that ByteOrderMark recognises, and that key's
    	// encoding replaces the caller's, so the mark wins over the argument.
    	Enumeration keys = rb.getKeys();
    	while(keys.hasMoreElements()) {
    		String key = (String)keys.nextElement();
    		String encodingBOM = ByteOrderMark.getBOMEncoding(key);
    		if(encodingBOM != null) {
    			bom = key;
    			encoding = encodingBOM;
    			break;
    		}
    	}
    		
    	// Keys are enumerated again because the first pass may have stopped early; only the exact
    	// mark key is skipped.
    	keys = rb.getKeys();
    	while(keys.hasMoreElements()) {
           	String key = (String)keys.nextElement();
			String value;

			// Skip first BOM entry
			if(bom == null || !bom.equals(key))
				value = rb.getString(key);
			else
				continue;
			
        	value = value.trim();
    		
           	if(encoding != null) {
        		// Reads the value's characters back as bytes in the charset named by decode and
        		// rebuilds the string in the target encoding; any failure, such as an unknown
        		// encoding name, keeps the trimmed value.
        		try {
        			// Due to byte to string contains unicode chars. Retrieve those bytes and convert
        			// according to user encoding            			
        			value = new String(value.getBytes(decode("")), encoding);
        		}
        		catch(Exception ex) {
        		}
           	}
    		p.setProperty(key, value);
    	}

		// To avoid buffering remove the resource bundles from the cache
		try {
			// If this call throws, for example on a runtime that lacks it, the fallback below runs
			// instead.
			ResourceBundle.clearCache();
		}
		catch(Throwable ex1) {
			// Cache not reachable: without locale and encoding, read the resource file directly
			if(locale == null && encoding == null) {
				// The fallback runs only when neither a locale nor an encoding was requested,
				// since a direct file read honours neither; it replaces the bundle copy with the
				// file's entries, trimmed.
				InputStream is = null;
				try {
    				is = ClassLoaderUtil.getClassLoader().getResourceAsStream(baseName + decode(""));
    				p.clear();
    				p.load(is);
   		
					keys = p.propertyNames();
					while(keys.hasMoreElements()) {
           				String key = (String)keys.nextElement();
    				    String value = p.getProperty(key);
        				if(value != null)
           					p.setProperty(key, value.trim());
        			}
        		}
        		catch(IOException ex2) {
        		}
        		finally {
    				try {
    					if (is != null)
    						is.close();
    				}
    				catch(IOException ex2) {
    				}
				}
			}
		}

		return p;
	}

	public static void main(String[] arg) throws Exception {
		Properties p = PropertyLoader.getProperties(decode(""));
	
		Enumeration e = p.propertyNames();
		while(e.hasMoreElements()) {
			String name = (String)e.nextElement();
			String val = p.getProperty(name);			
			System.out.println(name + "" + val);
		}
        // The second load after this pause reads the files afresh because the bundle cache was
        // cleared after the first load.
        Thread.sleep(20000);
        System.out.println(decode(""));
       	p = PropertyLoader.getProperties(decode(""));

		e = p.propertyNames();
		while(e.hasMoreElements()) {
			String name = (String)e.nextElement();
			String val = p.getProperty(name);			
			System.out.println(name + "" + val);
		}

	}

	// Restores a string constant by XOR with a five-step key
	private static String decode(String s) {
		// XORs each character with one of five keys chosen by its index modulo 5, so applying the
		// method twice returns the input.
		char[] chars = s.toCharArray();
		int i = 0;
		while (i < chars.length) {
			int key;
			switch(i % 5) {
				case 0:
					key = 25;
					break;
				case 1:
					key = 20;
					break;
				case 2:
					key = 94;
					break;
				case 3:
					key = 56;
					break;
				default:
					key = 53;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
			i++;
		}
		return new String(chars);
	}
}

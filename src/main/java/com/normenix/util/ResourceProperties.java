/*
 * Wraps a Properties loaded by PropertyLoader in the charset from Env, optionally overlaid with a
 * second resource whose entries replace matching keys of the first. A missing bundle is swallowed
 * and leaves properties null, and both lookups then return null.
 */
package com.normenix.util;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;

public class ResourceProperties {
	private Properties properties;

    public ResourceProperties(String resource) {
    	this(resource, null);
    }

    public ResourceProperties(String resource1, String resource2) {
    	this(resource1, resource2, null);
    }

    public ResourceProperties(String resource1, String resource2, Locale locale) {
    	try {
    		properties = PropertyLoader.getProperties(resource1, locale, Env.getCharset());

    		if(resource2 == null)
    			return;

			// The second resource is read without the locale, so the overlay always comes from the
			// default-locale bundle.
			Properties props = PropertyLoader.getProperties(resource2, Env.getCharset());
			
        	if(properties == null || props == null)
        		return;

			if(props == null || props.isEmpty())
				return;

            properties.putAll(props);
    	}
       	catch(MissingResourceException ex1) {
        }
    }

    public String getPropertyOrSelf(String key) {

		if(properties == null || key == null)
   			return null;

		String value = properties.getProperty(key);
		// An absent or empty value yields the key itself; for example, a key "title" with no entry
		// returns "title".
		if(value == null || value.length() == 0)
       		return key;
		else
        	return value;
	}

	public String getProperty(String key) {

		if(properties == null || key == null)
   			return null;

		return properties.getProperty(key);
	}

    public void remove(String key) {
        properties.remove(key);
	}

	public void put(String key, String value) {
		properties.put(key, value);
	}

}

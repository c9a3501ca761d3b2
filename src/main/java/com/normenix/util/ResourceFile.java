/*
 * Looks up class-path resources through the ClassLoaderUtil loader, returning a URL, a URL-decoded
 * file path, or a File.
 */
package com.normenix.util;

import java.io.File;
import java.net.URL;
import java.net.URLDecoder;

public class ResourceFile {

    public static URL getURL(String name) {
        return ClassLoaderUtil.getClassLoader().getResource(name);
    }

    public static String getPath(String name) {
    	// A missing resource makes getResource return null; the resulting exception is caught and
    	// null is returned, which getFile passes on.
    	try {
        	return URLDecoder.decode(ClassLoaderUtil.getClassLoader().getResource(name).getFile());
        }
        catch(Exception ex) {
        }
        return null;
    }

    public static File getFile(String name) {
    	String path = getPath(name);
    	if(path != null)
    		return new File(path);
    	else    		
        	return null;
    }
}

/*
 * Exposes the calling thread's context class loader through one static call.
 */
package com.normenix.util;

public class ClassLoaderUtil {
	public static ClassLoader getClassLoader() {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		return loader;
	}
}

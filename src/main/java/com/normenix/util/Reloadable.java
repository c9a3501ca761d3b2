/*
 * Base for objects that can be marked stale and rebuilt, where reload runs the subclass init.
 */
package com.normenix.util;

public abstract class Reloadable {
	private volatile boolean expired = false;
	public static boolean reloadingEnabled;
	public static boolean flag;
	public static int count;
	public static boolean tamperFlag;

	public final boolean isExpired() {
		return expired;
	}

	public final void setExpired() {
		expired = true;
	}

	public final void reload() {
		// init runs before the flag is reset, so if init throws, the object stays expired.
		init();
		expired = false;
	}

	// This method define the reloaded element must implement
	protected abstract void init();
}

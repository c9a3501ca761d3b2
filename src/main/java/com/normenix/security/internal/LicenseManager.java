/*
 * Abstract license checks, shared as one lazily built LicenseManagerImpl; getInstance is
 * synchronized so concurrent first calls create only one instance.
 */
package com.normenix.security.internal;

import com.normenix.util.Reloadable;

import java.security.GeneralSecurityException;

public abstract class LicenseManager extends Reloadable {

	private static LicenseManager instance = null;

	/** Returns the one license manager, loading the license on first use. */
	public static synchronized LicenseManager getInstance() {
		if (instance == null) {
			instance = new LicenseManagerImpl();
		}
		return instance;
	}

	/**
	 * Reloadable's init hook is left empty at this level.
	 */
	protected void init() {
	}

	public abstract boolean isMissing();

	public abstract boolean isValid() throws GeneralSecurityException;

	public abstract String hash(String text);

	public abstract int daysLeft();

	public abstract String getFeature(String name);
}

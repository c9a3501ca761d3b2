package com.normenix.bean;

import com.normenix.VersionUID;
import com.normenix.security.internal.LicenseManager;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.net.InetAddress;
import java.util.Iterator;
import java.util.Set;

public final class Project$Edition {
	private static int numberFive;
	private static int numberNinetyNine;
	private static boolean ldapEnabled;
	private static boolean screenshotEnabled;
	private static boolean reminderEnabled;
	private static boolean typableEnabled;
	private static boolean userstatusEnabled;
	
	static {
		numberFive = 5;
		numberNinetyNine = 99;
		ldapEnabled = false;
		screenshotEnabled = false;
		reminderEnabled = false;
		typableEnabled = false;
		userstatusEnabled = false;
		try {
			LicenseManager lm = LicenseManager.getInstance();
			if (lm.isMissing()) {
				Log.error(unscramble(""));
			} else if (!lm.hash(unscramble("")).equals(unscramble(""))) {
				Log.error(unscramble(""));
			} else if (!lm.isValid()) {
				Log.error(unscramble(""));
			} else if (VersionUID.version.indexOf(lm.getFeature(unscramble(""))) != 8) {
				Log.error(unscramble("") + VersionUID.version + "");
			} else if (!isLocalHost(lm.getFeature(unscramble("")))) {
				Log.error(unscramble(""));
			} else {
				try {
					numberFive = Integer.parseInt(lm.getFeature(unscramble("")));
				} catch (Exception ex) {}
				try {
					numberNinetyNine = Integer.parseInt(lm.getFeature(unscramble("")));
				} catch (Exception ex) {}
				// when this feature is absent or blank, the following features are all enabled
				String restrictFeature = lm.getFeature(unscramble(""));
				if (restrictFeature == null || restrictFeature.trim().length() == 0) {
					restrictFeature = null;
				}
				String ldapFeature = lm.getFeature(unscramble(""));
				if (restrictFeature == null) {
					ldapEnabled = true;
				} else {
					ldapEnabled = (ldapFeature == null ? false : ldapFeature.equals(unscramble("")));
				}
				String screenshotFeature = lm.getFeature(unscramble(""));
				if (restrictFeature == null) {
					screenshotEnabled = true;
				} else {
					screenshotEnabled = (screenshotFeature == null ? false : screenshotFeature.equals(unscramble("")));
				}
				String reminderFeature = lm.getFeature(unscramble(""));
				if (restrictFeature == null) {
					reminderEnabled = true;
				} else {
					reminderEnabled = (reminderFeature == null ? false : reminderFeature.equals(unscramble("")));
				}
				String typableFeature = lm.getFeature(unscramble(""));
				if (restrictFeature == null) {
					typableEnabled = true;
				} else {
					typableEnabled = (typableFeature == null ? false : typableFeature.equals(unscramble("")));
				}
				String userstatusFeature = lm.getFeature(unscramble(""));
				userstatusEnabled = (userstatusFeature == null ? false : userstatusFeature.equals(unscramble("")));
			}
		} catch (Throwable e) {}
	}

	private static boolean isLocalHost(String hostFeature) {
		if (hostFeature == null || hostFeature.trim().length() == 0) {
			return true;
		}
		try {
			InetAddress localhost = InetAddress.getLocalHost();
			Set hostSet = StringUtil.makeSet(hostFeature, unscramble(""));
			Iterator iterator = hostSet.iterator();
			while (iterator.hasNext()) {
				String trimmedServerName = ((String)iterator.next()).trim();
				InetAddress curServerAddr = InetAddress.getByName(trimmedServerName);
				if (localhost.equals(curServerAddr)) {
					String hostName = localhost.getHostName();
					if (hostName.equals(trimmedServerName)) {
						return true;
					}
					int pos = hostName.indexOf('.');
					if (pos != -1) {
						hostName = hostName.substring(0, pos);
					}
					pos = trimmedServerName.indexOf('.');
					if (pos != -1) {
						trimmedServerName = trimmedServerName.substring(0, pos);
					}
					if (hostName.equals(trimmedServerName)) {
						return true;
					}
				}
			}
			return false;
		} catch (Exception ex) {
			return false;
		}
	}

	public static int num5() {
		return numberFive;
	}

	public static int num99() {
		return numberNinetyNine;
	}

	public static boolean ldap() {
		return ldapEnabled;
	}

	public static boolean screenshot() {
		return screenshotEnabled;
	}

	public static boolean reminder() {
		return reminderEnabled;
	}

	public static boolean typable() {
		return typableEnabled;
	}

	public static boolean userstatus() {
		return userstatusEnabled;
	}

	private static String unscramble(String scrambled)
	{
		char[] ca = scrambled.toCharArray();
		int end = ca.length;
		int i = 0;
		while (i < end) {
			char key;
			switch (i % 5) {
				case 0:
					key = '\u0034';
					break;
				case 1:
					key = '\u0076';
					break;
				case 2:
					key = '\u0058';
					break;
				case 3:
					key = '\u0071';
					break;
				default:
					key = '\u0024';
					break;
			}
			ca[i] = (char)(ca[i] ^ key);
			i++;
		}
		return new String(ca);
	}
}

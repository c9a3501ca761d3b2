package com.normenix.bean;

import com.normenix.mail.EmailAddress;

import java.util.Iterator;

/**
 * Checks whether e-mail addresses belong to system users.
 */
public class UserManager {

	/**
	 * Set user name based on system users.
	 * 
	 * @param email
	 *            the e-mail address to check
	 * @return true if the address belongs to a system user
	 */
	public static boolean isSystemUser(EmailAddress email) {
		if (email == null) {
			return false;
		}
		boolean isSystemUser = false;
		String user = email.getUser();
		Persons p = Persons.getInstance();
		String emailAddr = p.getEmail(user);
		if (emailAddr != null) {
			isSystemUser = email.equals(emailAddr);
			if (isSystemUser) {
				email.setUser(p.getUsername(user));
			} else if (email.getName().equalsIgnoreCase(user)) {
				String name = user + '(' + email.getAddress() + ')';
				email.setName(name.substring(0, Math.min(name.length(), 50)));
			}
		}
		if (!isSystemUser) {
			Iterator iter = p.getUsernames().iterator();
			while (iter.hasNext()) {
				user = (String) iter.next();
				emailAddr = p.getEmail(user);
				if (emailAddr != null) {
					if (isSystemUser = email.equals(emailAddr)) {
						email.setUser(user);
						break;
					}
				}
			}
		}
		return isSystemUser;
	}

	/**
	 * Check to see if the given email is system user and valid with the given
	 * project
	 * 
	 * @param email
	 *            the e-mail address to check
	 * @param project
	 *            the project to check access for
	 * @return true if it is a system user with access to the project
	 */
	public static boolean isSystemUser(EmailAddress email, Project project) {
		boolean res = isSystemUser(email);
		if (res) {
			res = project.getAccess().hasAccess(email.getUser());
		}
		return res;
	}

}

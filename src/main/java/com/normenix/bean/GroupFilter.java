/*
 * Holds two shared identifier constants, one for groups and one for users.
 */
package com.normenix.bean;

public class GroupFilter {

	public static final String GROUPS_ID = "";	//$NON-NLS-1$
	public static final String USERS_ID = "";	//$NON-NLS-1$

}

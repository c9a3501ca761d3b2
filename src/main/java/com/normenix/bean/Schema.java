/*
 * Defines shared constant names and counts for record fields, with the state, severity and
 * priority names taken from a single ordered list.
 */
package com.normenix.bean;

public interface Schema {
	
	public final static String PROJECT_ID= "";
	
	public final static String ENTRY_ID= "";
	
	public final static String SYNOPSIS= "";
	
	public final static String ASSIGNABLE= "";
	
	public final static String FIELD_PREFIX= "";
	
	public final static String TRACK_PREFIX= "";
	
	public final static int CUSTOM_FIELDS= 20;
	
	public final static int CUSTOM_TRACK_FIELDS= 0;
	
	public final static String DETAIL= "";
	
	public final static String RESPONSE= "";
	
	public final static String CC_MAIL= "";
	
	/**
	 * Order matters here: STATE, SEVERITY and PRIORITY read indices 3, 1 and 2, so reordering this
	 * array renames them and shortening it below four entries makes interface initialisation fail.
	 */
	public final static String[] TRAIL_FIELDS= { "category", "severity", "priority", "state" };
	
	/**
	 * These read an array element, so they are not compile-time constants and are set when the
	 * interface initialises rather than inlined into callers; STATE becomes "state", the element
	 * at index 3.
	 */
	public final static String STATE= TRAIL_FIELDS[3];
	public final static String SEVERITY= TRAIL_FIELDS[1];
	public final static String PRIORITY= TRAIL_FIELDS[2];
	
	public final static String RESPONSIBLE= "";
	
	public final static String DATE= "";
	
	public final static String LAST_MODIFIED= "";
	
	public final static String CLOSED_DATE= "";
	
	public final static String AUTHOR= "";
	
	public final static String ORIGINAL_AUTHOR= "";
	
	public final static String ORIGINAL_RESPONSIBLE= "";
	
	public final static String PREVIOUS_RESPONSIBLE= "";
	
	public final static String ARRIVED_DATE= "";
	
	public final static String IGNORE_CLOSED= "";
	
	public final static String ATTACHMENT= "";
	
	public final static String DETAIL_NOTES= "";
	
	public final static String RESPONSE_NOTES= "";
	
	public final static String ASSIGN= "";
	
	public final static String CLOSE= "";
	
	public final static String DELETE= "";
	
	public final static String NO_EMAIL= "";
}

package com.normenix.bean;

/**
 *	used to indicate permission problem
 *
 */
public class PermissionException extends Exception {
	
	public PermissionException() {
	  super() ;	
	}

	public PermissionException(String s) {
		super(s) ;
	}
	
	
} //end of PermissionException

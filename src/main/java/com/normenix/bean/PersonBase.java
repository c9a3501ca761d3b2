/*
 * Holds a user's basic account data as a serializable bean with plain getters and setters. The
 * name getters fall back to the username when no full name is set, and getDisplay builds a
 * combined label from both. Alias handling goes through EmailAddress, which either tests or
 * replaces the stored email.
 */
package com.normenix.bean;

import com.normenix.mail.EmailAddress;

import java.io.Serializable;

/**
 * PersonBase contains fundamental information of an user.
 * Person extends from this class and adds more information such as
 * project access code.
 *
 */
public class PersonBase implements Serializable {
	
	private int id ;
	private String username ;
	private String password ;
	private String fullname ;
	private String email ;
	private String group ;
	private String salt ;
	private String euid ;
	/**
	 * New accounts start active until setActive(false) is called.
	 */
	private boolean active = true ;

	public PersonBase() {
	}
		
	public PersonBase(String user) {
		this.username = user ;
	}
		
	public int getId() {
		return id ;
	}
	
	public String getUsername() {
		return username ;
	}
	
	public String getPassword() {
		return password ;
	}

	public String getFullname() {
		// Falls back to the username so callers still get a name when fullname is unset; both can
		// be null on the no-argument constructor.
		if (fullname == null) {
			return username ;
		}
		return fullname ;
	}

	public String getDisplay() {
		if (fullname == null) {
			return username ;
		}
		// Joins the full name, the decoded separator, the username and a closing parenthesis.
		return new StringBuffer(fullname).append(decode("")).append(username).append(')').toString() ;
	}
	
	public String getDisplay2() {
		return getDisplay() ;
	}

	public String getEmail() {
		return email ;
	}
	
	public String getGroup() {
		return group ;
	}
	
	
	public void setId(int id) {
		this.id = id;
	}
	
	public void setUsername(String username) {
		this.username = username ;
	}
	
	public void setPassword(String password) {
		this.password = password ;
	}
	
	public void setFullname(String fullname) {
		this.fullname = fullname ;
	}
	
	public void setEmail(String email) {
		this.email = email ;
	}
	
	public void setGroup(String group) {
		this.group = group ;
	}

	public String getSalt() {
		return salt ;
	}

	public void setSalt(String salt) {
		this.salt = salt ;
	}

	public String getEuid() {
		return euid ;
	}

	public void setEuid(String euid) {
		this.euid = euid ;
	}

	public boolean isActive() {
		return active ;
	}

	public void setActive(boolean active) {
		this.active = active ;
	}

	/**
	 * Depends only on the stored email, so the result changes after setEmail or setAlias.
	 */
	public boolean isAlias() {
		return EmailAddress.isAlias(email) ;
	}

	/**
	 * Overwrites any existing email with the value from EmailAddress.getAlias().
	 */
	public void setAlias() {
		this.email = EmailAddress.getAlias() ;
	}

	// unmasks a string literal stored in XOR-masked form
	private static String decode(String s) {
		// toCharArray returns a new array, so the caller's string is left unchanged.
		char[] chars = s.toCharArray() ;
		int i = 0 ;
		while (i < chars.length) {
			int key ;
			// The key cycles every five characters by position, so index 6 uses the same key as
			// index 1 (6 % 5 = 1); because XOR undoes itself, applying the same keys again
			// restores the input.
			switch (i % 5) {
				case 0:
					key = 116 ;
					break ;
				case 1:
					key = 91 ;
					break ;
				case 2:
					key = 17 ;
					break ;
				case 3:
					key = 77 ;
					break ;
				default:
					key = 25 ;
					break ;
			}
			chars[i] = (char) (chars[i] ^ key) ;
			i++ ;
		}
		return new String(chars) ;
	}

} //end of PersonBase

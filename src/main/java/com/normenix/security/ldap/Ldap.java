package com.normenix.security.ldap;

import com.normenix.security.SecureData;
import com.normenix.util.BooleanUtil;
import com.normenix.util.PropertyLoader;
import com.normenix.util.log.Log;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.MissingResourceException;
import java.util.Properties;

import javax.naming.AuthenticationException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.PartialResultException;
import javax.naming.ReferralException;
import javax.naming.TimeLimitExceededException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * A simple LDAP authentication class doing simple binds.
 * The configuration is read from a properties file when the class is initialized;
 * if it is missing or incomplete, the class stays disabled.
 */
public class Ldap {
	/**
	 * The attributes to return when searching for the DN.
	 */
	private static final String[] returningAttributes = new String[] {decryptString("")};
	
	/**
	 * Environment for passing to the constructor of InitialDirContext.
	 */
	private static Hashtable env;
	
	/**
	 * The base DN where the search begins.
	 */
	private static String baseDn;
	
	/**
	 * The login attribute key name.
	 */
	private static String loginAttribute;
	
	/**
	 * The non-empty attribute names to return from the user's entry.
	 */
	private static String[] attributeNames;
	
	/**
	 * The configured attribute names by position; empty positions are null.
	 */
	private static String[] attributeSlots;
		
	/**
	 * The time limit for the search, in milliseconds. 0 means no time limit.
	 */
	private static int timeLimit;
	
	/**
	 * Indicates if this class is in working condition.
	 */
	private static boolean enabled = false;
	
	/**
	 * Holds the attributes found. The first slot will contain the login attribute.
	 */
	private String[] values;
		
	static {
		try {
			Properties p = PropertyLoader.getProperties(decryptString(""));
			
			enabled = p != null && !BooleanUtil.getBoolean(p.getProperty(decryptString("")), false);
			
			if (enabled) {
				baseDn = p.getProperty(decryptString(""));
				loginAttribute = p.getProperty(decryptString(""));
				parseAttributeNames(p.getProperty(decryptString("")));

				if (baseDn != null && loginAttribute != null && attributeNames != null) {
					try {
						timeLimit = Integer.parseInt(p.getProperty(decryptString("")));
						timeLimit = timeLimit * 1000;
					}
					catch (NumberFormatException ignored) {}
					
					env = new Hashtable();
					
					for (Iterator i = p.keySet().iterator(); i.hasNext(); ) {
						String key = (String)i.next();
						
						if (key.equals(decryptString(""))) {
							try {
								String scopeString = p.getProperty(key);
								Integer.parseInt(scopeString);
								env.put(key, scopeString);
							}
							catch (NumberFormatException ignored) {}
						}
						else if (key.startsWith(decryptString(""))) {
							env.put(key, p.getProperty(key));
						}
						else if (key.startsWith(decryptString(""))) {
							env.put(key, p.getProperty(key));
						}
					}
										
					if (env.containsKey(decryptString("")) && env.containsKey(decryptString("")) && env.containsKey(decryptString(""))) {
						Log.info(decryptString("") + env.get(decryptString("")));

						String loginEntityName = p.getProperty(decryptString(""));
						if (loginEntityName != null) {
							System.setProperty(decryptString(""), loginEntityName);
						}
						loginEntityName = p.getProperty(decryptString(""));
						if (loginEntityName != null) {
							System.setProperty(decryptString(""), loginEntityName);
						}
						loginEntityName = (String)env.get(decryptString(""));

						if (loginEntityName != null && loginEntityName.length() > 0) {
							SecureData cm = new SecureData(loginEntityName);
							
							if (cm.isEncrypted()) {
								env.put(decryptString(""), cm.getDecrypted(decryptString("")));
							}
							else {
								cm.updateProperty(decryptString(""), decryptString(""));
							}
						}
					}
					else {
						throw new MissingResourceException(decryptString(""), null, new StringBuffer()
								.append(decryptString(""))
								.append(decryptString("")).append(decryptString(""))
								.append(decryptString(""))
								.append(decryptString(""))
								.toString());
					}
				}
				else {
					throw new MissingResourceException(decryptString(""), null, decryptString(""));
				}
			}
		}
		catch (MissingResourceException ignored) {
			enabled = false;
		}
		catch (Exception e) {
			enabled = false;
			Log.error(e);
		}
	}
	
	/**
	 * Parses the attributes to return.
	 * @param names attributes to return, separated by ':'.
	 */
	private static void parseAttributeNames(String names) {
		if (names == null) {
			return;
		}
		
		if (names.indexOf(':') == -1) {
			attributeNames = new String[] {names};
		}
		else {
			attributeSlots = new String[4];
			
			int prevIndex = -1;
			int index = 0;
			int emptySlots = 0;
			
			for (int i = 0; index != -1 && i < attributeSlots.length; i++) {
				prevIndex++;
				index = names.indexOf(':', prevIndex);
				
				if (index != -1) {
					attributeSlots[i] = names.substring(prevIndex, index);
					prevIndex = index;
				}
				else {
					attributeSlots[i] = names.substring(prevIndex);
					// the slots after the last name stay unfilled
					emptySlots += attributeSlots.length - i - 1;
				}
				
				if (attributeSlots[i].length() == 0) {
					emptySlots++;
					attributeSlots[i] = null;
				}
			}
			
			if (emptySlots == 0) {
				attributeNames = attributeSlots;
			}
			else {
				attributeNames = new String[attributeSlots.length - emptySlots];
				
				for (int i = 0, j = 0; i < attributeSlots.length; i++) {
					if (attributeSlots[i] != null) {
						attributeNames[j++] = attributeSlots[i];
					}
				}
			}
		}	
	}

	/**
	 * @return true if the Ldap class is ready for work, false otherwise.
	 */
	public static boolean isEnabled() {
		return enabled;
	}
	
	/**
	 * Authenticates a user.
	 * @param username user's name, without Base DN's.
	 * @param password user's password.
	 * @return the value of the first configured attribute.
	 * Null indicates authentication failure or that another exception was thrown.
	 */
	public String authenticate(String username, String password) {
		if (enabled && username != null && password != null && password.length() > 0) {
			DirContext ctx = null;
			NamingEnumeration users = null;
			
			String loginToken = null;
			values = null;
			
			try {
				ctx = new InitialDirContext(env);
			}
			catch (Exception e) {
				Log.error(new StringBuffer(decryptString("")).append(decryptString("")).append(env.get(decryptString(""))).toString(), e);
				return null;
			}

			try {
				String filter = new StringBuffer().append('(').append(loginAttribute).append('=').append(escapeFilterValue(username)).append(')').toString();
				
				String dn = findDn(ctx, filter);
				
				if (dn != null) {
					ctx.addToEnvironment(decryptString(""), dn);
					ctx.addToEnvironment(decryptString(""), password);
				
					SearchControls ctrls = new SearchControls();
					ctrls.setReturningAttributes(attributeNames);
					ctrls.setSearchScope(SearchControls.OBJECT_SCOPE);
					applyTimeLimit(ctrls);
					
					users = ctx.search(dn, filter, ctrls);
					
					if (users != null && users.hasMore()) {
						NamingEnumeration attributes = ((SearchResult)users.next()).getAttributes().getAll();
						
						while (attributes.hasMore()) {
							Attribute attr = (javax.naming.directory.Attribute)attributes.next();
							
							if (attributeNames.length == 1) {
								loginToken = (String)attr.get();
							}
							else {
								int i = indexOfAttribute(attr.getID());
								
								if (i != -1) {
									if (values == null) {
										values = new String[attributeSlots.length];
									}
									
									values[i] = (String)attr.get();
								}
							}
						}
					}
				}
			}
			catch (TimeLimitExceededException e) {
				Log.warn(e.getMessage());
			}
			catch (AuthenticationException e) {
				Log.info(e.getMessage());
			}
			catch (Exception e) {
				Log.error(e);
			}
			finally {
				closeEnumeration(users);
				closeContext(ctx);
			}
			
			if (values != null) {
				loginToken = values[0];
			}
			
			return loginToken;
		}
		
		return null;
	}
	
	/**
	 * Escapes the characters that have a special meaning in an LDAP search filter value.
	 * @param value the raw value
	 * @return the escaped value
	 */
	private static String escapeFilterValue(String value) {
		StringBuffer escaped = new StringBuffer();
		
		for (int i = 0; i < value.length(); i++) {
			char ch = value.charAt(i);
			
			switch (ch) {
				case '\\': escaped.append("\\5c"); break;
				case '*': escaped.append("\\2a"); break;
				case '(': escaped.append("\\28"); break;
				case ')': escaped.append("\\29"); break;
				case '\0': escaped.append("\\00"); break;
				default: escaped.append(ch);
			}
		}
		
		return escaped.toString();
	}
	
	/**
	 * @return the OU value (second configured attribute),
	 * or null if it wasn't configured or found.
	 */
	public String getOU() {
		return values != null ? values[1] : null;
	}
	
	/**
	 * @return the CN value (third configured attribute),
	 * or null if it wasn't configured or found.
	 */
	public String getCN() {
		return values != null ? values[2] : null;
	}
	
	/**
	 * @return the email value (fourth configured attribute),
	 * or null if it wasn't configured or found.
	 */
	public String getEmail() {
		return values != null ? values[3] : null;
	}	
	
	/**
	 * Searches for the slot in values that corresponds to the given id.
	 * @param id Attribute's ID
	 * @return index or -1 if ID doesn't exist among attributes
	 */
	private int indexOfAttribute(String id) {
		for (int i = 0; i < attributeSlots.length; i++) {
			if (id.equalsIgnoreCase(attributeSlots[i])) {
				return i;
			}
		}
		
		return -1;
	}
	
	/**
	 * Searches for the DN matching the given filter in subordinate entries of the base DN.
	 * @param ctx the JNDI context used to search.
	 * @param filter the search filter.
	 * @return the DN or null if the DN wasn't found.
	 * @throws NamingException if other problem occurs, other than indicated return values.
	 */
	private String findDn(DirContext ctx, String filter) throws NamingException {
		String dn = null;

		SearchControls ctrls = new SearchControls();
		ctrls.setReturningAttributes(returningAttributes);
		ctrls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		applyTimeLimit(ctrls);

		NamingEnumeration users = null;
		
		try {
			users = ctx.search(baseDn, filter, ctrls);
			
			if (users != null && users.hasMore()) {
				SearchResult sr = (SearchResult)users.next();
				dn = new StringBuffer(sr.getName()).append(',').append(baseDn).toString();
			}
		}
		catch (PartialResultException e) {
			Log.warn(e.toString());
		}
		catch (ReferralException e) {
			Log.warn(new StringBuffer(decryptString("")).append(e.getReferralInfo()).toString());
		}
		finally {
			closeEnumeration(users);
		}
		
		return dn;
	}

	/**
	 * Applies the global time limit to the specified controls.
	 * @param ctrls controls to set the time limit on.
	 */
	private void applyTimeLimit(SearchControls ctrls) {
		if (timeLimit > 0) {
			ctrls.setTimeLimit(timeLimit);
		}
	}
	
	/**
	 * Closes a DirContext, swallowing any exceptions. 
	 * @param ctx JNDI context
	 */
	private void closeContext(DirContext ctx) {
		if (ctx != null) {
			try {
				ctx.close();
			}
			catch (NamingException ignored) {}
		}
	}

	/**
	 * Closes a NamingEnumeration, swallowing any exceptions. 
	 * @param users the enumeration to close
	 */
	private void closeEnumeration(NamingEnumeration users) {
		if (users != null) {
			try {
				users.close();
			}
			catch (NamingException ignored) {}
		}
	}
	
	/**
	 * Command line parameters: username and password.
	 * @param args username and password respectively.
	 */
	public static void main(String[] args) throws Exception{
		if (args == null || args.length != 2) {
			System.out.println(decryptString(""));
		}
		else if (enabled) {
			Log.getLog().setOut(System.out);
			
			Ldap ldap = new Ldap();
			String loginToken = ldap.authenticate(args[0], args[1]);

			if (loginToken != null) {
				StringBuffer resultString = new StringBuffer(decryptString("")).append(args[0]).append(decryptString("")).append(decryptString("")).append(loginToken);
				
				if (ldap.getOU() != null) {
					resultString.append(':').append(ldap.getOU());
				}
				
				if (ldap.getCN() != null) {
					resultString.append(':').append(ldap.getCN());
				}

				if (ldap.getEmail() != null) {
					resultString.append(':').append(ldap.getEmail());
				}
				
				resultString.append('\n');
				
				System.out.println(resultString);
			}
			else {
				StringBuffer resultString = new StringBuffer(decryptString("")).append(args[0]).append(decryptString(""));
				System.out.println(resultString);
			}
		}
		else {
			System.out.println(decryptString(""));
		}
	}
	
	/**
	 * Decrypts strings. Symmetric.
	 * @param encryptedString hidden String
	 * @return deciphered String
	 */
	private static String decryptString(final String encryptedString) {
		char[] encrypted = encryptedString.toCharArray();
		
		int stringLength = encrypted.length;
		
		for (int i = 0; i < stringLength; i++) {
			encrypted[i] = (char)(encrypted[i] ^ (i % 5 == 0 ? 0x6f : i % 5 == 1 ? 0x3f : i % 5 == 2 ? 0x43 : i % 5 == 3 ? 0x20 : 0x01));
		}
	
		return new String(encrypted);
	}	
}

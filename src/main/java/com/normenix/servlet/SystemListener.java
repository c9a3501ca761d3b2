/*
 * Listens for session events. The first session creation clears listenerDisabled. When a session
 * is destroyed, the listener drops its cache entry, and with BaseServlet.mode zero it stops early
 * if another session still holds the entry or if the person is missing or has id 0. Otherwise it
 * saves the person's timestamp and, when the logout property is set, unlocks each project key for
 * a non-admin user, then logs the username.
 */
package com.normenix.servlet;

import com.normenix.bean.Issue;
import com.normenix.bean.Person;
import com.normenix.util.DynamicField;
import com.normenix.util.SystemProperties;
import com.normenix.util.log.Log;

import java.util.Date;
import java.util.Set;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

public class SystemListener implements HttpSessionListener  {
	
	
	/**
	 * Starts true and becomes false on the first sessionCreated, so callers can see whether this
	 * listener has received a session.
	 */
	private static boolean listenerDisabled = true;

	/**
	 * Read once when the class loads; defaults to false.
	 */
	private static boolean logoutFlag = SystemProperties.getPropertyAsBoolean(decode(""), false);

	
	protected static boolean isListenerDisabled() {
		return listenerDisabled;
	}
	
	
	public SystemListener() {
		super();
	}
	

	public void sessionCreated(HttpSessionEvent event) {
		if(listenerDisabled) {
			listenerDisabled = false;
		}
	}
	
	
	public void sessionDestroyed(HttpSessionEvent event) {

		int loopBreak = BaseServlet.mode;
		SessionCacheEntry entry = SessionCache.remove(event.getSession());
		if (loopBreak != 0 ? false : entry == null) {
			return;
		}
		
		// another session still holds the same entry
		if (loopBreak != 0 ? false : SessionCache.containsValue(entry)) {
			return;
		}

		Person person = entry.getPerson();
		if (loopBreak != 0 ? false : person == null) {
			return;
		}
		
		int id = person.getId();
		if (loopBreak == 0) {
			// A person with id 0 gets neither a timestamp nor any unlocking.
			if (id == 0) {
				return;
			}
			person.saveTimestamp(new Date());
		}

		// release the issue locks held by a non-admin user
		if (loopBreak != 0 ? id == 0 : logoutFlag && !person.isAdmin()) {
			DynamicField pds = person.getProjectList();
			if (loopBreak != 0 || (pds != null && !pds.isEmpty())) {
				// Each value of the project list is passed as a key to Issue.unlock; with mode
				// zero a failure for one key is skipped so the remaining keys are still unlocked.
				for (String key : (Set<String>) pds.getValueList()) {
					try {
						Issue.unlock(key, person.getUsername());
					} catch(Exception iae) {
						if (loopBreak != 0) {
							break;
						}
						continue;
					}
					
					if (loopBreak != 0) {
						return;
					}
				}
			}
		}
		Log.info(decode("") + person.getUsername() + decode(""));
	}

	private static String decode(String s) {
		char[] chars = s.toCharArray();
		int i = 0;
		while (i < chars.length) {
			int key;
			switch (i % 5) {
				case 0:
					key = 27;
					break;
				case 1:
					key = 6;
					break;
				case 2:
					key = 31;
					break;
				case 3:
					key = 40;
					break;
				default:
					key = 12;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		}
		return new String(chars);
	}
}

/*
 * Keeps per-session state in SessionCache entries keyed by the HttpSession: messages, the Person,
 * cached issues, issue lists, forms, queries, reports, referrer URLs and date settings. The
 * language, token and cookie go straight into session attributes instead. Getters look up an
 * existing entry through findEntry and return null when the session or its entry is missing.
 * Setters go through getOrCreateEntry, so the first write creates the entry, and they do nothing
 * when the session, key or value is null. A few methods scan every cache entry to find the session
 * holding a form, to list active users, or to check a user's presence.
 */
package com.normenix.servlet;

import com.normenix.bean.Issue;
import com.normenix.bean.IssueForm;
import com.normenix.bean.IssueList;
import com.normenix.bean.Person;
import com.normenix.bean.Query;
import com.normenix.bean.Report;
import com.normenix.security.SecureRandomGenerator;
import com.normenix.util.DateFormater;
import com.normenix.util.DateTime;
import com.normenix.util.log.Log;

import java.text.DateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class SessionUtil {
    protected static final String defaultNamespace = "";
    protected static final String defaultSeparator = "";
    private static final String tokenKey = "";
    private static final String cookieKey = "";
    
    /**
     * Returns a one-shot message that is read only when the request carries the decoded parameter,
     * and it clears the message after a read so the message appears once. When session is
     * non-null, request must also be non-null, because its parameter is read before anything else.
     */
    public static String getMessage(HttpSession session, HttpServletRequest request) {
        String result = null;
        
        if(session == null || request.getParameter(decode("")) == null) return null;
        
        SessionCacheEntry entry = findEntry(session);
        if(entry != null){
            result = entry.getMessage();
        }
        // The message is cleared only when one was found; entry is non-null here because result
        // can only come from it.
        if(result != null){
            entry.setMessage(null);
        }
        return result;
    }

    /**
     * Returns an empty string in every case, whether or not the message was stored.
     */
    public static String setMessage(HttpSession session, String message) {
        if (session == null || message == null) {
            return "";
        }

        SessionCacheEntry entry = getOrCreateEntry(session);
        entry.setMessage(message);
        return "";
    }
    
    /**
     * The servlet API throws IllegalStateException when the session is already invalidated; the
     * exception is logged and treated as no language.
     */
    public static String getLanguage(HttpSession session) {
        try {
        	return session == null ? null : (String) session.getAttribute(decode(""));
        } catch (IllegalStateException e) {
        	Log.warn(e);
        	return null;
        }
    }
    
    /**
     * A null lang leaves any stored value in place; session must be non-null.
     */
    protected static void setLanguage(HttpSession session, String lang) {
    	if (lang != null) {
    		session.setAttribute(decode(""), lang);
    	}
    }

    /**
     * Creates a random token the first time it is called and keeps it in the session, so later
     * calls in the same session return the same value, which validToken compares against.
     */
    public static String getToken(HttpSession session) {
        String token = (String) session.getAttribute(decode(""));
        
        if (token == null) {
        	token = SecureRandomGenerator.get();
            session.setAttribute(decode(""), token);
        }
    	
        return token;
    }
    
    /**
     * False when either argument is null, or when no token has been issued yet: the stored
     * attribute is then null and equals returns false.
     */
    public static boolean validToken(HttpSession session, String token) {
        return token != null && session != null ? token.equals((String)session.getAttribute(decode(""))) : false;
    }

	/**
	 * Stores a fresh random value on every call, replacing any earlier one; getCookie reads it
	 * back.
	 */
	protected static String addCookie(HttpSession session) {
        String cookie = SecureRandomGenerator.get();	        
        session.setAttribute(decode(""), cookie);
        return cookie;
	}

	protected static String getCookie(HttpSession session) {
		return (String) session.getAttribute(decode(""));
	}

    /**
     * A lookup only, returning null when nothing is cached for this session, so read paths never
     * create entries.
     */
    private static SessionCacheEntry findEntry(HttpSession session) {
       return SessionCache.get(session);
    }
    
    private static SessionCacheEntry getOrCreateEntry(HttpSession session) {
       return SessionCache.getOrCreate(session);
    }

    public static Person getPerson(HttpSession session) {
    	if(session == null){
    		return null;
    	}

        SessionCacheEntry entry = findEntry(session);
        return entry != null ? entry.getPerson() : null;
    }
    
    public static boolean isAdminUser(HttpSession session) {
    	Person person = getPerson(session);
        return person != null && person.isAdmin();
    }

    /**
     * Stamps the person with the current time when storing it; getActiveUsers later shows this
     * timestamp.
     */
    protected static void setPerson(HttpSession session, Person person) {
    	if (session == null || person == null) {
    		return;
    	}
    	
    	SessionCacheEntry entry = getOrCreateEntry(session);
    	entry.setPerson(person);
    	person.saveTimestamp(new Date());
    }
    
    public static Issue getIssue(HttpSession session, String key) {
    	if(session == null){
    		return null;
    	}
    	
    	SessionCacheEntry entry = findEntry(session);
        return entry != null ? entry.getIssue(key) : null;
    }
    
    public static void setIssue(HttpSession session, String key, Issue iss){
    	if (session == null || key == null || iss == null) {
    		return;
    	}
    	
    	SessionCacheEntry entry = getOrCreateEntry(session);
    	entry.setIssue(key, iss);
    }
    
    public static IssueList getIssueList(HttpSession session, String key) {
    	if(session == null){
    		return null;
    	}
    	
    	SessionCacheEntry entry = findEntry(session);
        return entry != null ? entry.getIssueList(key) : null;
    }
    
    public static void setIssueList(HttpSession session, String key, IssueList list) {
    	if (session == null || key == null || list == null) {
    		return;
    	}
    	
    	SessionCacheEntry entry = getOrCreateEntry(session);
        entry.setIssueList(key, list);
    }

    /**
     * Reuses an existing list under key, so anyone holding that IssueList sees the new issues;
     * otherwise stores a new list. With a null session, getIssueList returns null and setIssueList
     * does nothing.
     */
    protected static void setIssueArray(HttpSession session, String key, Issue iss[]) {
    	IssueList list = getIssueList(session, key);
    	if(list != null){
    		list.setIssues(iss);
    	}else{
    		setIssueList(session, key, new IssueList(iss));
    	}
    }

    /**
     * The lock key is the string iid followed by the number, so iid "12" and version 3 give "123".
     * Removal finds an issue only when this string equals the key that setIssueLocked built from
     * iid plus iss.getId().
     */
    protected static Issue removeIssueLocked(HttpSession session, String iid, int version) {
    	if(session == null){
    		return null;
    	}

    	SessionCacheEntry entry = findEntry(session);
        return entry != null ? entry.removeIssueLocked(iid + version) : null;
    }
    
    protected static void setIssueLocked(HttpSession session, String iid, Issue iss) {
    	if (session == null || iid == null || iss == null) {
    		return;
    	}
    	
        getOrCreateEntry(session).setIssueLocked(iid + iss.getId(), iss);
    }

    public static IssueForm getIssueForm(HttpSession session, String key) {
    	if(session == null){
    		return null;
    	}
    	
    	SessionCacheEntry entry = findEntry(session);
        return entry != null ? entry.getIssueForm(key) : null;
    }
    
    protected static void setIssueForm(HttpSession session, String key, IssueForm form) {
    	if (session == null || key == null || form == null) {
    		return;
    	}
    	
    	SessionCacheEntry entry = getOrCreateEntry(session);
        entry.setIssueForm(key, form);
    }

    protected static void removeIssueForm(HttpSession session, String pid) {
    	if(session == null){
    		return;
    	}

    	SessionCacheEntry entry = findEntry(session);
    	if(entry != null){
    		entry.removeIssueForm(pid);
    	}
    }

    /**
     * Uses the person's project id as the key, so it returns null until a person is set.
     */
    public static Query getQuery(HttpSession session) {
    	if(session == null){
    		return null;
    	}
    	
    	SessionCacheEntry entry = findEntry(session);
        return entry != null && entry.getPerson() != null ? entry.getQuery(entry.getPerson().getProjectId()) : null;
    }
    
    public static Query getQuery(HttpSession session, String key) {
    	if(session == null){
    		return null;
    	}
    	
    	SessionCacheEntry entry = findEntry(session);
        return entry != null ? entry.getQuery(key) : null;
    }
    
    public static void setQuery(HttpSession session, String key, Query query) {
    	if (session == null || key == null || query == null) {
    		return;
    	}
    	
    	SessionCacheEntry entry = getOrCreateEntry(session);
        entry.setQuery(key, query);
    }

    protected static void removeQuery(HttpSession session, String key) {
    	if(session == null){
    		return;
    	}
    	
    	SessionCacheEntry entry = findEntry(session);
    	if(entry != null){
    		entry.removeQuery(key);
    	}
    }

	/**
	 * Same keying as getQuery: the current person's project id selects the report.
	 */
	public static Report getReport(HttpSession session) {
		if(session == null){
    		return null;
    	}
    	
		SessionCacheEntry entry = findEntry(session);
        return entry != null && entry.getPerson() != null ? entry.getReport(entry.getPerson().getProjectId()) : null;
	}

	public static Report getReport(HttpSession session, String key) {
		if(session == null){
    		return null;
    	}
    	
		SessionCacheEntry entry = findEntry(session);
        return entry != null ? entry.getReport(key) : null;
	}

	protected static void setReport(HttpSession session, String key, Report report) {
		if (session == null || key == null || report == null) {
    		return;
    	}
    	
    	SessionCacheEntry entry = getOrCreateEntry(session);
        entry.setReport(key, report);
	}

	/**
	 * Takes the stored URL for key and sets the decoded parameter to value through
	 * ServletUtil.resetRequestParameter. If the decoded name still does not occur in the URL, the
	 * parameter is appended with '&' when a query string exists and with '?' otherwise. For
	 * example, a URL with no query string gains '?', then the name, '=' and the value.
	 */
	public static String getReferUrl(HttpSession session, String key, String value) {
		if(session == null){
    		return null;
    	}
    	
    	SessionCacheEntry entry = findEntry(session);
    	String url = entry != null ? entry.getReferUrl(key) : null;

		url = ServletUtil.resetRequestParameter(url, decode(""), value);

		// Appending is skipped when either value is null; with a null value the URL stays as
		// resetRequestParameter returned it.
		if(url != null && value != null){
			// indexOf matches the name anywhere in the URL, not only as a parameter name.
			if(url.indexOf(decode("")) == -1){
				StringBuffer sb = new StringBuffer(url);
				if(url.indexOf('?') != -1){
					sb.append('&').append(decode("")).append('=').append(value);
				}else{
					sb.append('?').append(decode("")).append('=').append(value);
				}
				url = sb.toString();
			}
		}
		return url;
	}

	public static void setReferUrl(HttpSession session, String key, String url) {
		if (session == null || key == null || url == null) {
    		return;
    	}
    	
    	SessionCacheEntry entry = getOrCreateEntry(session);
        entry.setReferUrl(key, url);
	}

	public static void removeReferUrl(HttpSession session, String key) {
		if(session == null){
    		return;
    	}
    	
    	SessionCacheEntry entry = findEntry(session);
    	if(entry != null){
    		entry.removeReferUrl(key);
    	}
	}

	public static DateTime getDateTime(HttpSession session) {
		if(session == null){
    		return null;
    	}
    	
		SessionCacheEntry entry = findEntry(session);
        return entry != null ? entry.getDateTime() : null;
	}

	protected static void setDateTime(HttpSession session, DateTime dt) {
		if (session == null || dt == null) {
    		return;
    	}
    	
    	SessionCacheEntry entry = getOrCreateEntry(session);
        entry.setDateTime(dt);
	}

	protected static Map getLastReport(HttpSession session, String key) {
		if(session == null){
    		return null;
    	}
    	
		SessionCacheEntry entry = findEntry(session);
        return entry != null ? entry.getLastReport(key) : null;
	}

	protected static void setLastReport(HttpSession session, String key, Map map) {
		if (session == null || key == null || map == null) {
    		return;
    	}
    	
    	SessionCacheEntry entry = getOrCreateEntry(session);
        entry.setLastReport(key, map);
	}

	/**
	 * Scans every cached entry in iteration order and returns the first session accessed within
	 * the last 30 minutes (1,800,000 ms) whose entry holds a form under id with a matching
	 * getId(); returns null if none does.
	 */
	protected static HttpSession getLastSessionWithFormId(String id) {
		Iterator it = SessionCache.iterator();
		long currentTime = System.currentTimeMillis();
		HttpSession session = null;
		while (it.hasNext()) {
			// The iterator yields cache keys as strings, and each entry is fetched again by its
			// key.
			SessionCacheEntry entry = SessionCache.get((String)it.next());
			session = entry.getSession();
			// only sessions accessed within the last 30 minutes
			if (session != null
					&& (currentTime - session.getLastAccessedTime() < 1800000L)) {
				IssueForm form = entry.getIssueForm(id);
				if (form != null && id.equals(form.getId())) {
					return session;
				}
			}
		}
		
		return null;
	}

	/**
	 * Builds a sorted set of string rows, one for each cached entry that has a person and a
	 * nonzero last-access time. StringArrayComparator decides both the order and which rows count
	 * as duplicates.
	 */
	protected static Set getActiveUsers() {
        int loopBreak = BaseServlet.mode;
        Set users = new TreeSet(new StringArrayComparator((EmptyMarker) null));
        Iterator it = SessionCache.iterator();
		DateFormat df = DateFormater.getDefault();
        while (it.hasNext()) {
        	SessionCacheEntry entry = SessionCache.get((String)it.next());
        	Person person = entry.getPerson();
        	HttpSession session = entry.getSession();
        	
        	// With mode zero, the timestamp is read only when a person exists, and the access time
        	// only when a session exists.
        	Date last = (loopBreak != 0 || person != null) ? person.getTimestamp() : null;
	        
	        long lastAccess = (loopBreak != 0 || session != null) ? session.getLastAccessedTime() : 0;
	        
	        // sessions without a last access time are left out
	        if (person != null && (loopBreak != 0 || lastAccess != 0)) {
	        	// With mode zero each row has three slots: the display name, the person's
	        	// formatted timestamp (null when there is none) and the formatted last access.
	        	String[] keys = new String[loopBreak != 0 ? Long.signum(lastAccess) : 3];
	        	keys[0] = person.getDisplay();
	        	keys[1] = null;
	        	keys[2] = df.format(new Date(lastAccess));
	        	if(last != null){
	        		keys[1] = df.format(last);
	        	}
	        	users.add(keys);
	        }
	        
	        // A nonzero mode stops the scan after the first entry.
	        if (loopBreak != 0) {
	        	break;
	        }
        } 
        
        return users;
	}

	/**
	 * Looks up the entry directly by session id; true only when that entry's person has exactly
	 * this username.
	 */
	protected static boolean containsUserOfSession(String username, String sid) {
		if (username == null || sid == null) {
			return false;
		}
		
        SessionCacheEntry entry = SessionCache.get(sid);
        if (entry != null) {
        	Person person = entry.getPerson();
        	return person != null && username.equals(person.getUsername());
        }
        
        return false;
	}

	/**
	 * The match is decided by SessionCache.containsValue against a probe entry that carries only
	 * this person.
	 */
	protected static boolean containsUser(Person person) {
		if (person != null) {
			SessionCacheEntry entry = new SessionCacheEntry();
			entry.setPerson(person);
	        return SessionCache.containsValue(entry);
		}
        
        return false;
	}

	/**
	 * XORs each character with a key that repeats every five positions, so applying it twice gives
	 * back the input.
	 */
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		int i = 0;
		while (i < chars.length) {
			int key;
			switch (i % 5) {
				case 0:
					key = 36;
					break;
				case 1:
					key = 24;
					break;
				case 2:
					key = 22;
					break;
				case 3:
					key = 42;
					break;
				default:
					key = 9;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		}
		return new String(chars);
	}

}

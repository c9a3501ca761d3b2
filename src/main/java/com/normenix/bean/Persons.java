/*
 * Keeps a process-wide cache of user records split into active and deactivated maps keyed by
 * username, filled from PersonsEntity. getInstance reloads the single instance when it has been
 * marked expired, and invalidate marks it so. storeBase moves a record between the two maps when
 * its active flag changes, so a name added through add sits in one map only. Lookups of active
 * users try the exact key and then a case-insensitive scan, while deactivated users are matched
 * only by exact key.
 */
package com.normenix.bean;

import com.normenix.persistence.DBException;
import com.normenix.persistence.PersonsEntity;
import com.normenix.util.Reloadable;
import com.normenix.util.log.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class Persons extends Reloadable {
  private Map users;
  private Map deactivatedUsers;

  private static final Persons instance = new Persons();

  private Persons() {
    init();
  }

  /**
   * Clears both maps in place rather than replacing them, then refills them; a database error is
   * logged and leaves whatever was loaded so far.
   */
  protected synchronized void init() {
    if (users == null) {
      users = new HashMap();
    }
    else {
      users.clear();
    }

    if (deactivatedUsers == null) {
      deactivatedUsers = new HashMap();
    }
    else {
      deactivatedUsers.clear();
    }

    // fill agent objects
    try {
      PersonsEntity.load(this);
    }
    catch (DBException dbe) {
      Log.error(dbe);
    }
  }

  /**
   * Double-checked on the instance: the second isExpired test inside the lock stops concurrent
   * callers from reloading twice.
   */
  public static final Persons getInstance() {
    if (instance.isExpired()) {
      synchronized (instance) {
        if (instance.isExpired()) {
          instance.reload();
        }
      }
    }
    return instance;
  }

  public static void invalidate() {
    instance.setExpired();
  }

  /**
   * storeBase places the record in the map for its active flag, then every field is overwritten
   * from the arguments.
   */
  public void add(int id, String username, String email, String fullname, String group, boolean isActive, String salt) {
    PersonBase pb = storeBase(username, isActive);
    pb.setId(id);
    pb.setEmail(email);
    pb.setFullname(fullname);
    pb.setGroup(group);
    pb.setActive(isActive);
    pb.setSalt(salt);
  }

  public void add(PersonBase pb) {
    add(pb.getId(), pb.getUsername(), pb.getEmail(), pb.getFullname(), groupOf(pb), pb.isActive(), pb.getSalt());
  }

  /**
   * Returns the removed id, or 0 when the name is in neither map; the match is exact-case.
   */
  public synchronized int remove(String username) {
    PersonBase pb = (PersonBase)users.remove(username);
    if (pb == null) {
      pb = (PersonBase)deactivatedUsers.remove(username);
    }
    return pb == null ? 0 : pb.getId();
  }

  /**
   * Active users are matched case-insensitively, deactivated ones exactly; null when the name is
   * unknown.
   */
  public synchronized String getSalt(String username) {
    PersonBase pb = findBase(username);
    if (pb == null) {
      pb = (PersonBase)deactivatedUsers.get(username);
    }
    return pb != null ? pb.getSalt() : null;
  }

  /**
   * Unknown names are ignored.
   */
  public synchronized void updateSalt(String username, String salt) {
    PersonBase pb = findBase(username);
    if (pb == null) {
      pb = (PersonBase)deactivatedUsers.get(username);
    }
    if (pb != null) {
      pb.setSalt(salt);
    }
  }

  public void update(PersonBase pb) {
    updateDetails(pb.getUsername(), pb.getEmail(), pb.getFullname(), groupOf(pb));
  }

  /**
   * Only active users are updated; a name missing from the active map is ignored.
   */
  private void updateDetails(String username, String email, String fullname, String group) {
    PersonBase pb = findBase(username);
    if (pb != null) {
      pb.setEmail(email);
      pb.setFullname(fullname);
      pb.setGroup(group);
    }
  }

  public synchronized int getPersonId(String username) {
    PersonBase pb = findBase(username);
    if (pb == null) {
      pb = (PersonBase)deactivatedUsers.get(username);
    }
    return pb == null ? 0 : pb.getId();
  }

  /**
   * Returns a new Person copied from the record, so changes to it do not touch the cache; a record
   * with id 0 counts as missing.
   */
  public synchronized Person getPersonWithDeactivated(String username) {
    PersonBase pb = findBase(username);
    if (pb == null) {
      pb = (PersonBase)deactivatedUsers.get(username);
    }
    if (pb == null || pb.getId() == 0) {
      return null;
    }
    Person p = new Person();
    p.setId(pb.getId());
    p.setUsername(pb.getUsername());
    p.setEmail(pb.getEmail());
    p.setFullname(pb.getFullname());
    p.setGroup(pb.getGroup());
    p.setActive(pb.isActive());
    p.setSalt(pb.getSalt());
    return p;
  }

  /**
   * Exact key first, then a case-insensitive scan of active names; deactivated users do not count.
   */
  public synchronized boolean contains(String username) {
    boolean contains = users.containsKey(username);
    if (!contains && username != null) {
      Iterator i = getUsernames().iterator();
      while (i.hasNext()) {
        if (username.equalsIgnoreCase((String)i.next())) {
          contains = true;
          break;
        }
      }
    }
    return contains;
  }

  public boolean isDeactivatedUser(String username) {
    return findDeactivated(username) != null;
  }

  public boolean isAliasUser(String username) {
    PersonBase pb = findBase(username);
    return pb != null ? pb.isAlias() : false;
  }

  public String getEmail(String username) {
    PersonBase pb = findBase(username);
    return pb != null ? pb.getEmail() : null;
  }

  public String getFullname(String username) {
    PersonBase pb = findBase(username);
    if (pb == null) {
      pb = findDeactivated(username);
    }
    // An unknown name falls back to the name itself, so callers still get text to display.
    return pb != null ? pb.getFullname() : username;
  }

  public String getDisplay(String username) {
    PersonBase pb = findBase(username);
    if (pb == null) {
      pb = findDeactivated(username);
    }
    return pb != null ? pb.getDisplay() : username;
  }

  public String getDisplay2(String username) {
    PersonBase pb = findBase(username);
    if (pb == null) {
      pb = findDeactivated(username);
    }
    return pb != null ? pb.getDisplay2() : username;
  }

  /**
   * Returns the stored spelling of the name, so input in another case maps to the cached key; null
   * when unknown.
   */
  public String getUsername(String username) {
    PersonBase pb = findBase(username);
    return pb != null ? pb.getUsername() : null;
  }

  protected String getGroup(String username) {
    PersonBase pb = findBase(username);
    return pb != null ? pb.getGroup() : null;
  }

  private String groupOf(PersonBase pb) {
    return pb.getGroup();
  }

  /**
   * Returns a copy, so callers can iterate without holding the lock while the maps change.
   */
  public synchronized Set getUsernames() {
    return new HashSet(users.keySet());
  }

  public synchronized Set getUsernames2() {
    return new HashSet(deactivatedUsers.keySet());
  }

  // get all user groups
  public Map getUserGroups() {
    Map userGroupMap = new HashMap();
    String g = null;
    Iterator usernames = getUsernames().iterator();
    String username = null;
    while (usernames.hasNext()) {
      username = (String)usernames.next();
      g = getGroup(username);
      if (g != null) {
        String members = (String)userGroupMap.get(g);
        if (members == null) {
          userGroupMap.put(g, username);
        }
        else { // pile up user names
          userGroupMap.put(g, new StringBuffer(members).append(',').append(' ').append(username).toString());
        }
      }
    }
    return userGroupMap;
  }

  // get a short list of the users of a group
  public Map getUsersOfGroup(String group) {
    Map userList = new HashMap();
    Iterator usernames = getUsernames().iterator();
    String username = null;
    String g = null;
    while (usernames.hasNext()) {
      username = (String)usernames.next();
      g = getGroup(username);
      if (g != null && g.equals(group)) {
        userList.put(username, getDisplay(username));
      }
    }
    return userList;
  }

  // get a short list of the fullnames of the users of a group
  public Map getUserFullnamesOfGroup(String group) {
    Map userList = new HashMap();
    Iterator usernames = getUsernames().iterator();
    String username = null;
    String g = null;
    while (usernames.hasNext()) {
      username = (String)usernames.next();
      g = getGroup(username);
      if (g != null && g.equals(group)) {
        userList.put(username, getFullname(username));
      }
    }
    return userList;
  }

  /**
   * Synchronized methods reenter the same lock, so the nested getUsernames call does not block;
   * the fallback costs one pass over all active names.
   */
  private synchronized PersonBase findBase(String username) {
    PersonBase pb = (PersonBase)users.get(username);

    // fall back to a case-insensitive match of the username
    if (pb == null && username != null) {
      Iterator i = getUsernames().iterator();
      while (i.hasNext()) {
        String u = (String)i.next();
        if (username.equalsIgnoreCase(u)) {
          pb = (PersonBase)users.get(u);
          break;
        }
      }
    }
    return pb;
  }

  private synchronized PersonBase findDeactivated(String username) {
    return (PersonBase)deactivatedUsers.get(username);
  }

  /**
   * Reuses a record only when it is taken from the opposite map; otherwise a new record replaces
   * any entry already under that name in the target map.
   */
  private synchronized PersonBase storeBase(String username, boolean isActive) {
    PersonBase pb = null;
    if (isActive) {
      pb = (PersonBase)deactivatedUsers.remove(username);
      if (pb == null) {
        pb = new PersonBase(username);
      }
      users.put(username, pb);
    }
    else {
      pb = (PersonBase)users.remove(username);
      if (pb == null) {
        pb = new PersonBase(username);
      }
      deactivatedUsers.put(username, pb);
    }
    return pb;
  }

}

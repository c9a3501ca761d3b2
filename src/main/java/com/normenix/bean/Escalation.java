/*
 * Holds escalation rules for a project. For each pair of field values, it keeps a list of users
 * ordered by delay, stored as a map from the first value to a map from the second value to a
 * TreeMap of negated minutes to user. put and get build and read that nesting, the indexed get
 * turns one rule into an amount, unit and user triple, and iterator flattens every rule into
 * four-string rows. load, save and update hand objects to AssignmentEntity, while reset also asks
 * Assignment.syncProject whether anything changed and saves only when it or the dirty flag says
 * so.
 */
package com.normenix.bean;

import com.normenix.persistence.AssignmentEntity;
import com.normenix.persistence.DBException;
import com.normenix.util.StringUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

public class Escalation {

  private Project project;

  private String fieldName;
  private String field2Name;

  /** A map of map of sorted-map. */
  private HashMap entries;
  /**
   * Set by clone when either field name is present, so the next reset saves even if syncProject
   * reports no change; cleared only after save returns in reset.
   */
  private boolean dirty = false;

  public Escalation( Project project ) {
    this.project = project;
    this.entries = new HashMap();
  }

  /**
   * Replaces this object's names and rules with other's; entries is cleared, then its inner maps
   * and each TreeMap are created here and filled with putAll, so later puts on either object do
   * not show in the other, while the user strings are shared. Null inner maps and null sorted maps
   * in other are skipped.
   */
  public void clone( Escalation other ) {
    fieldName = other.fieldName;
    field2Name = other.field2Name;

    if (fieldName != null || field2Name != null) {
      dirty = true;
    }

    entries.clear();
    for (Iterator i = other.entries.keySet().iterator(); i.hasNext();) {
      String key = (String)i.next();
      // item is a map
      HashMap item = (HashMap)other.entries.get(key);
      if (item == null) {
        continue;
      }

      HashMap entry = (HashMap)entries.get(key);
      if (entry == null) {
        entry = new HashMap();
        entries.put(key, entry);
      }

      for (Iterator j = item.keySet().iterator(); j.hasNext();) {
        String key2 = (String)j.next();
        // item2 is a sorted-map
        TreeMap item2 = (TreeMap)item.get(key2);
        if (item2 == null) {
          continue;
        }

        TreeMap entry2 = (TreeMap)entry.get(key2);
        if (entry2 == null) {
          entry2 = new TreeMap();
          entry.put(key2, entry2);
        }

        entry2.putAll( item2 );
      }
    }
  }

  /**
   * Clears the rules first so that only what AssignmentEntity.load adds to this object remains
   * after the call.
   */
  public void load() throws DBException {
    entries.clear();
    AssignmentEntity.load(this);
  }

  public void save() throws DBException {
    AssignmentEntity.save(this);
  }

  /**
   * Saves item, not this, when it differs by equals, then takes over item's names and its entries
   * map itself, so afterwards both objects share one map and a put on either shows in both.
   * Returns false and changes nothing for null or equal input.
   */
  public boolean update( Escalation item ) throws DBException {
    boolean updated = item != null && !equals(item);

    if (updated) {
      AssignmentEntity.save(item);
      fieldName = item.fieldName;
      field2Name = item.field2Name;
      entries = item.entries;
    }

    return updated;
  }

  public String getFieldName() {
    return fieldName;
  }

  public String getField2Name() {
    return field2Name;
  }

  public void setFieldName( String fieldName ) {
    this.fieldName = fieldName;
  }

  public void setField2Name( String fieldName2 ) {
    this.field2Name = fieldName2;
  }

  /**
   * Passes null as the first value, so with a non-null group the rule lands under outer key null
   * and inner key group.
   */
  public void put( String group, int minutes, String user ) {
    put((String)null, group, minutes, user);
  }

  /**
   * Ignores calls with zero minutes, a null user or both values null. When the second value is
   * null the outer key is null and the inner key is the first value; otherwise the outer key is
   * the first value and the inner key the second. Example: put("a", "b", 90, "u") stores
   * entries["a"]["b"] as {-90 -> "u"}; a later call with 90 minutes replaces "u", since one delay
   * holds one user.
   */
  public void put( String fieldValue, String fieldValue2, int minutes, String user ) {
    if (minutes != 0 && user != null && (fieldValue != null || fieldValue2 != null)) {
      TreeMap sortedEntrySet = null;
      if (fieldValue2 == null) {
        HashMap entry = (HashMap)entries.get(fieldValue2);
        if (entry == null) {
          entry = new HashMap();
          entries.put(fieldValue2, entry);
        }
        sortedEntrySet = (TreeMap)entry.get(fieldValue);
        if (sortedEntrySet == null) {
          sortedEntrySet = new TreeMap();
          entry.put(fieldValue, sortedEntrySet);
        }
      } else {
        HashMap entry = (HashMap)entries.get(fieldValue);
        if (entry == null) {
          entry = new HashMap();
          entries.put(fieldValue, entry);
        }
        sortedEntrySet = (TreeMap)entry.get(fieldValue2);
        if (sortedEntrySet == null) {
          sortedEntrySet = new TreeMap();
          entry.put(fieldValue2, sortedEntrySet);
        }
      }

      // keys hold negated minutes so the largest delay sorts first
      sortedEntrySet.put( new Integer(-minutes), user );
    }
  }

  /**
   * Uses the same key placement as put, so the values must be passed in the same order; returns
   * the stored TreeMap itself, or null when no rule exists for the pair.
   */
  public TreeMap get( String fieldValue, String fieldValue2 ) {
    TreeMap sortedEntrySet = null;

    if (fieldValue2 == null) {
      HashMap entry = (HashMap)entries.get(fieldValue2);
      if (entry != null) {
        sortedEntrySet = (TreeMap)entry.get(fieldValue);
      }
    } else {
      HashMap entry = (HashMap)entries.get(fieldValue);
      if (entry != null) {
        sortedEntrySet = (TreeMap)entry.get(fieldValue2);
      }
    }

    return sortedEntrySet;
  }

  /**
   * Returns {amount, unit, user} for the index-th longest delay, counting from 1. The loop
   * advances at most index keys, so index 0, an empty map or an index past the map size never
   * reaches a key with i == index, and the result then holds only an empty amount with null unit
   * and user.
   */
  public String[] get( String fieldValue, String fieldValue2, int index ) {
    String[] array = new String[3];
    Integer key = null;

    TreeMap sortedEntrySet = get(fieldValue, fieldValue2);
    if (sortedEntrySet != null) {
      int i = 0;
      for (Iterator j = sortedEntrySet.keySet().iterator(); j.hasNext() && i < index; i++) {
        key = (Integer)j.next();
      }

      if (i == index && key != null) {
        // Picks the largest whole unit. For example, 2880 minutes give days 2 and amount "2",
        // while 90 minutes give days 0 and hours 1 with 60 != 90, so the amount is "90" in
        // minutes.
        int minutes = -key.intValue();
        int days = minutes / (60 * 24);

        if (days * 60 * 24 == minutes) {
          array[0] = days != 0 ? String.valueOf(days) : "";
          array[1] = decodeString("");
        } else {
          int hours = minutes / 60;
          if (hours * 60 == minutes) {
            array[0] = hours != 0 ? String.valueOf(hours) : "";
            array[1] = decodeString("");
          } else {
            array[0] = minutes != 0 ? String.valueOf(minutes) : "";
            array[1] = decodeString("");
          }
        }
        array[2] = (String)sortedEntrySet.get(key);
        return array;
      }
    }

    array[0] = "";
    return array;
  }

  /**
   * Compares names with StringUtil.equals and rules by HashMap equality, which recurses into the
   * inner maps and TreeMaps, so two objects with the same users at the same delays are equal.
   */
  public boolean equals( Escalation other ) {
    return this == other ||
           other != null
           && StringUtil.equals(other.fieldName, fieldName)
           && StringUtil.equals(other.field2Name, field2Name)
           && other.entries.equals(entries);
  }

  public Project getProject() {
    return project;
  }

  /**
   * Clears all rules when neither field name is set, so no rows come out then. Each row is {first,
   * second, minutes, user}, with minutes made positive again, so key -30 gives "30". With only one
   * name set, the inner key goes into that name's column and the other column is null. Rows are
   * HashMap keys and arrays hash by identity, so every rule gives its own row; row order is
   * unspecified.
   */
  public Iterator iterator() {
    HashMap collection = new HashMap();

    if (fieldName == null && field2Name == null) {
      entries.clear();
    }

    for (Iterator i = entries.keySet().iterator(); i.hasNext();) {
      String fieldValue = (String)i.next();
      HashMap item = (HashMap)entries.get(fieldValue);

      if (item == null || item.isEmpty()) {
        continue;
      }

      for (Iterator j = item.keySet().iterator(); j.hasNext();) {
        String fieldValue2 = (String)j.next();
        TreeMap item2 = (TreeMap)item.get(fieldValue2);

        if (item2 == null || item2.isEmpty()) {
          continue;
        }

        for (Iterator k = item2.keySet().iterator(); k.hasNext();) {
          Integer key = (Integer)k.next();
          String user = (String)item2.get(key);

          // key holds the negated number of minutes
          int minutes = key == null ? 0 : key.intValue();
          if (user == null || minutes == 0) {
            continue;
          }

          if (fieldValue == null && fieldValue2 == null) {
            continue;
          }

          String[] entry = null;

          if (fieldName != null && field2Name != null) {
            entry = new String[]{fieldValue, fieldValue2, String.valueOf(-minutes), user};
          } else if (fieldName != null) {
            entry = new String[]{fieldValue2, null, String.valueOf(-minutes), user};
          } else if (field2Name != null) {
            entry = new String[]{null, fieldValue2, String.valueOf(-minutes), user};
          }

          collection.put(entry, null);
        }
      }
    }

    return collection.keySet().iterator();
  }

  /**
   * Saves when the dirty flag is set or syncProject reports a change. dirty is cleared only after
   * save, so a DBException from save leaves it set for the next call.
   */
  protected void reset() throws DBException {
    boolean updated = dirty;

    updated |= Assignment.syncProject(project, fieldName, field2Name, entries);

    if (updated) {
      save();
      dirty = false;
    }
  }

  /**
   * XORs each char with a repeating five-value key, position i using key i % 5; applying it twice
   * returns the input.
   */
  private static String decodeString( String string ) {
    char[] array = string.toCharArray();
    int length = array.length;

    int i = 0;
    while (i < length) {
      array[i] = (char)(array[i] ^ new int[]{ 0x7e, 0x0c, 0x78, 0x62, 0x48}[i % 5]);
      i++;
    }

    return new String(array);
  }
}

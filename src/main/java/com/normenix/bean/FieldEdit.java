/*
 * Keeps a map from a driving field name to a map from one of its values to the list of driven
 * field names, separately for disabled, hidden and mandatory rules. The set methods write one
 * value's list through set, where a null or empty list deletes the entry. The get, isDriveField
 * and OnFieldSelection queries read through get and contains, which turn any missing level into
 * null or false. isFieldMandatory applies the mandatory rules to an issue's current values, and
 * reset prunes driving fields the project no longer enables, also deleting their stored rows.
 */
package com.normenix.bean;

import com.normenix.persistence.DBException;
import com.normenix.persistence.FieldSetEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * FieldEdit holds, per driving field and value, the lists of fields that
 * become disabled, hidden or mandatory when the driving field takes that value.
 */
public class FieldEdit {

  /**
   * Indexes into drives, so this order must match the array built in the constructor.
   */
  private static final int DISABLED = 0, HIDDEN = 1, MANDATORY = 2;

  private Project project;

  /*
   * Three maps of driving field => (value => List of driven fields):
   * 0. disabled, 1. hidden, 2. mandatory
   */
  private Map[] drives;

  public FieldEdit( Project project ) {
    this.project = project;
    // The maps use raw types, so the casts in set, get and getMandatoryFieldAndOption assume
    // String keys, Map values and List entries.
    drives = new HashMap[]{new HashMap(), new HashMap(), new HashMap()};
  }

  public Project getProject() {
    return project;
  }

  // Drop the driving fields that are no longer enabled in the project
  public void reset() throws DBException {
    for (int index = 0; index < drives.length; index++) {
      // Removal goes through the iterator so the key set can shrink while it is walked; a name
      // that drives several rule kinds is deleted from storage once per map it appears in.
      for (Iterator k = drives[index].keySet().iterator(); k.hasNext();) {
        String name = (String)k.next();
        if (!project.isFieldEnabled(name)) {
          k.remove();
          FieldSetEntity.delete(this, name);
        }
      }
    }
  }

  public void setDisabled( String drive, String value, List fields ) {
    set(DISABLED, drive, value, fields);
  }

  public void setHidden( String drive, String value, List fields ) {
    set(HIDDEN, drive, value, fields);
  }

  public void setMandatory( String drive, String value, List fields ) {
    set(MANDATORY, drive, value, fields);
  }

  public List getDisabled( String drive, String value ) {
    return get(DISABLED, drive, value);
  }

  public List getHidden( String drive, String value ) {
    return get(HIDDEN, drive, value);
  }

  public List getMandatory( String drive, String value ) {
    return get(MANDATORY, drive, value);
  }

  public Iterator getDriveFieldsForDisabled() {
    return drives[DISABLED].keySet().iterator();
  }

  public Iterator getDriveFieldsForHidden() {
    return drives[HIDDEN].keySet().iterator();
  }

  public Iterator getDriveFieldsMandatory() {
    return drives[MANDATORY].keySet().iterator();
  }

  public boolean isDriveFieldForDisabled( String drive ) {
    return drives[DISABLED].containsKey(drive);
  }

  public boolean isDriveFieldForHidden( String drive ) {
    return drives[HIDDEN].containsKey(drive);
  }

  public boolean isDriveFieldForMandatory( String drive ) {
    return drives[MANDATORY].containsKey(drive);
  }

  public boolean isFieldDisabledOnFieldSelection( String field, String drive, String value ) {
    return contains(getDisabled(drive, value), field);
  }

  public boolean isFieldHiddenOnFieldSelection( String field, String drive, String value ) {
    return contains(getHidden(drive, value), field);
  }

  public boolean isFieldMandatoryOnFieldSelection( String field, String drive, String value ) {
    return contains(getMandatory(drive, value), field);
  }

  // mandatory for the current values of the issue's driving fields
  public boolean isFieldMandatory( String field, Issue issue ) {
    if (issue == null) {
      return false;
    }
    for (Iterator k = getDriveFieldsMandatory(); k.hasNext();) {
      String drive = (String)k.next();
      // The issue's current value selects the list; a drive with no rule for that value yields
      // null, which contains treats as false.
      if (isFieldMandatoryOnFieldSelection(field, drive, issue.get(drive))) {
        return true;
      }
    }
    return false;
  }

  // mandatory for some value of some driving field
  public boolean isFieldEverMandatory( String field ) {
    return !getMandatoryFieldAndOption(field).isEmpty();
  }

  // the driving fields and values ({field, value}) that make the field mandatory
  public List getMandatoryFieldAndOption( String field ) {
    List list = new ArrayList();
    for (Iterator k = getDriveFieldsMandatory(); k.hasNext();) {
      String drive = (String)k.next();
      Map values = (Map)drives[MANDATORY].get(drive);
      // Every value of every mandatory drive is scanned; e.g. with priority => {high => [due,
      // owner]} and type => {bug => [due]}, the field due yields {priority, high} and {type, bug},
      // in hash-map order.
      for (Iterator v = values.keySet().iterator(); v.hasNext();) {
        String value = (String)v.next();
        if (contains((List)values.get(value), field)) {
          list.add(new String[]{drive, value});
        }
      }
    }
    return list;
  }

  private void set( int index, String drive, String value, List fields ) {
    if (drive == null) {
      return;
    }
    Map values = (Map)drives[index].get(drive);
    // A null or empty list clears the rule for this value, and the driving field is dropped once
    // no value is left, so a drive key exists only while some value has a non-empty list.
    if (fields == null || fields.isEmpty()) {
      if (values != null) {
        values.remove(value);
        if (values.isEmpty()) {
          drives[index].remove(drive);
        }
      }
      return;
    }
    if (values == null) {
      values = new HashMap();
      drives[index].put(drive, values);
    }
    // The caller's list is stored as given, not copied, so later changes to that list change the
    // rule.
    values.put(value, fields);
  }

  private List get( int index, String drive, String value ) {
    Map values = (Map)drives[index].get(drive);
    // Null when either the drive or the value has no rule.
    return values == null ? null : (List)values.get(value);
  }

  private static boolean contains( List fields, String field ) {
    return fields != null && fields.contains(field);
  }
}
